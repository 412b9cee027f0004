package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player on the client. */
public class class_746 extends class_1657 {
    public class_746(UUID uuid) {
        super(uuid);
    }
}
