package teldano.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import teldano.TestGame;

import net.minecraft.class_1060;
import net.minecraft.class_2960;

class ScreenTextureStoreTest {
    @Test
    void theSameSizeReusesTheTextureAnotherSizeReplacesIt() throws Exception {
        class_1060 textures = TestGame.start().method_1531();
        ScreenTextureStore store = new ScreenTextureStore();
        UUID owner = UUID.randomUUID();
        store.updateRgba(owner, new RgbaFrame(2, 1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        class_2960 first = store.get(owner);
        store.updateRgba(owner, new RgbaFrame(2, 1, new byte[] {9, 10, 11, 12, 13, 14, 15, 16}));
        assertEquals(first, store.get(owner));
        assertEquals(0x0C090A0B, textures.textures.get(first).uploaded().getRGB(0, 0));

        store.updateRgba(owner, new RgbaFrame(1, 1, new byte[] {1, 2, 3, 4}));
        assertNotEquals(first, store.get(owner));
        assertFalse(textures.textures.containsKey(first));
        store.close();
    }
}
