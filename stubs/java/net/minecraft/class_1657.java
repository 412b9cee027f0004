package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's PlayerEntity (class_1657). */
public abstract class class_1657 extends class_1297 {
    protected class_1657(UUID uuid) {
        super(uuid);
    }
}
