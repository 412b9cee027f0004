package net.minecraft;

/** Stand-in for Minecraft's FloatSupplier (class_7373). */
public interface class_7373 {
    float method_33920(class_5819 random);
}
