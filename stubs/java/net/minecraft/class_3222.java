package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player in the server's world, with its connection. */
public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public final class_3244 field_13987;
    public final String name;

    public class_3222(MinecraftServer server, String name, UUID uuid) {
        super(uuid);
        this.field_13995 = server;
        this.name = name;
        this.field_13987 = new class_3244(this);
    }
}
