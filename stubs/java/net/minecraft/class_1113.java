package net.minecraft;

/** Stand-in for Minecraft's SoundInstance (class_1113): what the sound system asks of a playing sound. */
public interface class_1113 {
    /** Picks the sound to play from the sound manager; the sound system calls it before reading the volume. */
    class_1146 method_4783(class_1144 soundManager);

    boolean method_4786();

    default boolean method_4785() {
        return false;
    }

    float method_4781();
}
