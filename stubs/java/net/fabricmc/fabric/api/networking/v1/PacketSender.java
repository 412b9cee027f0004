package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender (handed to join listeners; nothing here sends through it). */
public interface PacketSender {
}
