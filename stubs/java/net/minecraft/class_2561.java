package net.minecraft;

/** Stand-in for Minecraft's Text (class_2561). */
public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
