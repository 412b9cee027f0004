package net.minecraft;

/** Stand-in for Minecraft's Sound (class_1111): one sound file with its volume. */
public class class_1111 {
    private final class_7373 volume;

    public class_1111(class_2960 id, class_7373 volume, class_7373 pitch, int weight, class_1112 registrationType,
            boolean stream, boolean preload, int attenuation) {
        this.volume = volume;
    }

    public class_7373 method_4771() {
        return volume;
    }

    /** Sound.RegistrationType */
    public enum class_1112 {
        field_5474,
        field_5473
    }
}
