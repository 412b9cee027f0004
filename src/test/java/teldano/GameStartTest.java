package teldano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import teldano.client.ClientMod;
import teldano.networking.ScreenStreamPackets;
import teldano.networking.ScreenStreamPackets.ScreenChunkPayload;
import teldano.networking.ScreenStreamPackets.ScreenFramePayload;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

class GameStartTest {
    @Test
    void entrypointsRegisterPayloadsReceiversBackendAndKeyBinding() throws Exception {
        TestGame.start();
        // Fabric refuses a second registration of a payload type or a receiver.
        assertThrows(IllegalArgumentException.class,
                () -> PayloadTypeRegistry.playC2S().register(ScreenChunkPayload.ID, ScreenChunkPayload.CODEC));
        assertThrows(IllegalArgumentException.class,
                () -> PayloadTypeRegistry.playS2C().register(ScreenFramePayload.ID, ScreenFramePayload.CODEC));
        assertFalse(ServerPlayNetworking.registerGlobalReceiver(ScreenChunkPayload.ID, (payload, context) -> { }));
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(ScreenFramePayload.ID, (payload, context) -> { }));
        assertEquals(1, KeyBindingHelper.BINDINGS.size());
        assertNotNull(ClientMod.vmware);
    }

    @Test
    void payloadsSurviveTheirCodecs() throws Exception {
        TestGame.start();
        ScreenChunkPayload chunk = new ScreenChunkPayload(-2L, 70_000, 2, 3, new byte[] {1, 2, 3});
        ScreenChunkPayload chunkBack = ((PayloadTypeRegistry.Registry) PayloadTypeRegistry.playC2S()).transfer(chunk);
        assertEquals(chunk.sequence(), chunkBack.sequence());
        assertEquals(chunk.totalLength(), chunkBack.totalLength());
        assertEquals(chunk.chunkIndex(), chunkBack.chunkIndex());
        assertEquals(chunk.chunkCount(), chunkBack.chunkCount());
        assertArrayEquals(chunk.data(), chunkBack.data());

        ScreenFramePayload frame = new ScreenFramePayload(UUID.randomUUID(), 1L << 40, new byte[] {9, 8});
        ScreenFramePayload frameBack = ((PayloadTypeRegistry.Registry) PayloadTypeRegistry.playS2C()).transfer(frame);
        assertEquals(frame.owner(), frameBack.owner());
        assertEquals(frame.sequence(), frameBack.sequence());
        assertArrayEquals(frame.png(), frameBack.png());
        // A chunk larger than the codec allows does not decode.
        assertThrows(IllegalStateException.class, () -> ((PayloadTypeRegistry.Registry) PayloadTypeRegistry.playC2S())
                .transfer(new ScreenChunkPayload(1, 1, 0, 1, new byte[ScreenStreamPackets.MAX_CHUNK_BYTES + 1])));
    }
}
