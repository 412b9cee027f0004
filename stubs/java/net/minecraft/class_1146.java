package net.minecraft;

/** Stand-in for Minecraft's WeightedSoundSet (class_1146): here, the one sound a sound event plays. */
public record class_1146(class_1111 sound) {
}
