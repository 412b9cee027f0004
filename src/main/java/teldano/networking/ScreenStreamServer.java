/*
 * Receives screen chunks from clients, rebuilds frames per sending player and forwards the newest
 * frame to players tracking the object that MainMod.computers maps the owner to. register must run
 * first so the payload types and receiver exist. receive feeds the sender's assembler. A finished
 * frame that passes PngFrameValidator is stored as that owner's latest, and at most one broadcast
 * per owner is handed to server.execute, so a burst of frames collapses to the last one. remove
 * and clear drop the per-owner state.
 */
package teldano.networking;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import teldano.MainMod;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ScreenStreamServer {
    /**
     * Holds one assembler per sending player, created lazily in receive; its synchronized accept
     * serializes that sender's chunks.
     */
    private static final Map<UUID, ScreenFrameAssembler> ASSEMBLERS = new ConcurrentHashMap<>();
    /**
     * Keeps only the newest finished frame per owner; a frame stored before the pending broadcast
     * runs replaces the older one.
     */
    private static final Map<UUID, ScreenFrameAssembler.CompleteFrame> LATEST_FRAMES = new ConcurrentHashMap<>();
    /**
     * Holds owners with a broadcast already handed to server.execute; add returning false keeps a
     * second one from being queued.
     */
    private static final Set<UUID> BROADCAST_SCHEDULED = ConcurrentHashMap.newKeySet();

    private ScreenStreamServer() {
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(ScreenStreamPackets.ScreenChunkPayload.ID,
                ScreenStreamPackets.ScreenChunkPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ScreenStreamPackets.ScreenFramePayload.ID,
                ScreenStreamPackets.ScreenFramePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ScreenStreamPackets.ScreenChunkPayload.ID,
                ScreenStreamServer::receive);
    }

    public static void remove(UUID owner) {
        ASSEMBLERS.remove(owner);
        LATEST_FRAMES.remove(owner);
        BROADCAST_SCHEDULED.remove(owner);
    }

    public static void clear() {
        ASSEMBLERS.clear();
        LATEST_FRAMES.clear();
        BROADCAST_SCHEDULED.clear();
    }

    private static void receive(ScreenStreamPackets.ScreenChunkPayload payload, ServerPlayNetworking.Context context) {
        UUID owner = context.player().method_5667();
        ASSEMBLERS.computeIfAbsent(owner, ignored -> new ScreenFrameAssembler())
                .accept(payload)
                .ifPresent(frame -> queueBroadcast(owner, frame, context.server()));
    }

    private static void queueBroadcast(UUID owner, ScreenFrameAssembler.CompleteFrame frame, MinecraftServer server) {
        // A frame that fails the PNG check is dropped and leaves any stored frame in place.
        if (!PngFrameValidator.isSafeFramebuffer(frame.png())) return;
        LATEST_FRAMES.put(owner, frame);
        if (BROADCAST_SCHEDULED.add(owner)) server.execute(() -> broadcast(owner, server));
    }

    private static void broadcast(UUID owner, MinecraftServer server) {
        // Removing rather than reading claims the frame, so a frame put later is seen as new by
        // the check in finally.
        ScreenFrameAssembler.CompleteFrame frame = LATEST_FRAMES.remove(owner);
        try {
            // Nothing is sent if the owner has no entry in MainMod.computers, but the finally
            // block still clears the scheduled flag.
            if (frame == null || !MainMod.computers.containsKey(owner)) return;

            ScreenStreamPackets.ScreenFramePayload packet =
                    new ScreenStreamPackets.ScreenFramePayload(owner, frame.sequence(), frame.png());
            for (class_3222 player : PlayerLookup.tracking(MainMod.computers.get(owner))) {
                ServerPlayNetworking.send(player, packet);
            }
        } finally {
            // Re-schedule if a newer frame arrived while this broadcast was running
            BROADCAST_SCHEDULED.remove(owner);
            // The flag is cleared before this check, so a frame put in between is queued either by
            // queueBroadcast or here. add stops both paths from scheduling it.
            if (LATEST_FRAMES.containsKey(owner) && BROADCAST_SCHEDULED.add(owner)) {
                server.execute(() -> broadcast(owner, server));
            }
        }
    }
}
