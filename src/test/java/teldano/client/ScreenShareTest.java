package teldano.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import teldano.MainMod;
import teldano.TestGame;
import teldano.client.video.ScreenStreamClient;
import teldano.networking.ScreenStreamPackets;
import teldano.networking.ScreenStreamPackets.ScreenFramePayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

/** Screen sharing as the game joins it: a client's chunks, the server's broadcast, the receiving client. */
class ScreenShareTest {
    private static final int BLUE = 0xFF3366CC;
    private static final int RED = 0xFFFF0000;

    @Test
    void aRemotePlayersFrameBecomesItsTextureAndOlderOrOwnFramesAreIgnored() throws Exception {
        class_310 client = TestGame.start();
        Main.command("join Remote");
        UUID remote = Main.serverPlayer("Remote").method_5667();
        UUID local = client.field_1724.method_5667();
        Path blue = Files.write(Path.of("blue.png"), TestGame.png(64, 48, BLUE));
        Main.command("remote-frame Remote " + blue);
        TestGame.await(() -> texture(remote) != null);
        assertEquals(BLUE, texture(remote).getRGB(10, 10));

        class_3222 localPlayer = Main.serverPlayer("Player");
        ServerPlayNetworking.send(localPlayer, new ScreenFramePayload(remote, 0, TestGame.png(8, 8, RED)));
        ServerPlayNetworking.send(localPlayer, new ScreenFramePayload(local, 99, TestGame.png(8, 8, RED)));
        // Frames are decoded in order, so once a later owner's frame shows, those before it were dealt with.
        showFrameOfNewOwner(localPlayer);
        assertEquals(BLUE, texture(remote).getRGB(0, 0));
        assertNotEquals(8, texture(local) == null ? 0 : texture(local).getWidth());

        // Removing an owner drops its frame in flight.
        byte[] red = TestGame.png(8, 8, RED);
        CompletableFuture.runAsync(() -> {
            ServerPlayNetworking.send(localPlayer, new ScreenFramePayload(remote, 5, red));
            client.execute(() -> ClientMod.screenStream.remove(remote));
        }, client).join();
        showFrameOfNewOwner(localPlayer);
        assertNull(texture(remote));
        Main.command("leave Remote");
        TestGame.await(() -> !MainMod.computers.containsKey(remote));
    }

    @Test
    void theServerSendsOnlyTheNewestValidFrameOfAKnownOwnerToTheOthers() throws Exception {
        TestGame.start();
        Main.command("join Owner");
        Main.command("join Viewer");
        class_3222 owner = Main.serverPlayer("Owner");
        List<class_8710> viewer = Main.serverPlayer("Viewer").field_13987.received;
        MinecraftServer server = owner.field_13995;
        byte[] tooWide = TestGame.png(8, 8, RED);
        tooWide[17] = 0x10;
        receiveAll(owner, server, TestGame.png(8, 8, RED), TestGame.png(9, 9, RED), tooWide);
        assertEquals(1, viewer.size());
        assertEquals(List.of(owner.method_5667(), 2L), List.of(((ScreenFramePayload) viewer.get(0)).owner(),
                ((ScreenFramePayload) viewer.get(0)).sequence()));
        assertEquals(List.of(), owner.field_13987.received);

        MainMod.computers.remove(owner.method_5667());
        receiveAll(owner, server, TestGame.png(8, 8, RED));
        assertEquals(1, viewer.size());
        Main.command("leave Owner");
        Main.command("leave Viewer");
    }

    @Test
    void aFrameTooLargeToSendIsRefused() throws Exception {
        TestGame.start();
        ScreenStreamClient stream = ClientMod.screenStream;
        byte[] huge = new byte[ScreenStreamPackets.MAX_FRAME_BYTES + 1];
        System.arraycopy(TestGame.png(8, 8, RED), 0, huge, 0, 33);
        assertEquals(ScreenStreamClient.SendResult.TOO_LARGE, stream.send(2, huge));
    }

    private static int sequence;

    /** The chunks of frames from the owner's client, all arriving before the server runs its broadcast. */
    private static void receiveAll(class_3222 owner, MinecraftServer server, byte[]... frames) {
        CompletableFuture.runAsync(() -> {
            for (byte[] png : frames) {
                for (ScreenStreamPackets.ScreenChunkPayload chunk : ScreenStreamPackets.split(++sequence, png)) {
                    ServerPlayNetworking.receive(owner, chunk);
                }
            }
        }, server).join();
        CompletableFuture.runAsync(() -> { }, server).join();
        CompletableFuture.runAsync(() -> { }, server).join();
    }

    private static void showFrameOfNewOwner(class_3222 localPlayer) throws Exception {
        UUID marker = UUID.randomUUID();
        ServerPlayNetworking.send(localPlayer, new ScreenFramePayload(marker, 1, TestGame.png(2, 2, RED)));
        TestGame.await(() -> texture(marker) != null);
    }

    private static java.awt.image.BufferedImage texture(UUID owner) {
        return TestGame.onRenderThread(() -> {
            class_2960 id = ClientMod.screenTextures.get(owner);
            class_1043 texture = id == null ? null : class_310.method_1551().method_1531().textures.get(id);
            return texture == null ? null : texture.uploaded();
        });
    }
}
