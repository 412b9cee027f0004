package net.minecraft;

/** Stand-in for Minecraft's PacketCodec (class_9139): encodes a value into a buffer and decodes it back. */
public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {
}
