package teldano.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import teldano.client.utils.KeyConverter;

class InputRulesTest {
    @Test
    void theFirstPositionSetsTheOriginAndRemaindersCarryOver() {
        VmInputBuffer buffer = new VmInputBuffer();
        buffer.offerPointerPosition(100, 100);
        buffer.offerPointerPosition(101.4, 99.8);
        VmInputBuffer.Batch batch = buffer.drain();
        assertEquals(List.of(1, 0), List.of(batch.deltaX(), batch.deltaY()));
        buffer.offerPointerPosition(101.8, 99.8);
        assertEquals(1, buffer.drain().deltaX());
    }

    @Test
    void overflowAndReleaseAllLetGoOfKeysAndButtons() {
        VmInputBuffer buffer = new VmInputBuffer();
        buffer.offerScancodes(Collections.nCopies(1000, 0x1E));
        buffer.offerScancodes(Collections.nCopies(100, 0x30));
        VmInputBuffer.Batch batch = buffer.drain();
        assertTrue(batch.releaseAll());
        assertEquals(Collections.nCopies(100, 0x30), batch.scancodes());

        buffer.offerButtonMask(1);
        buffer.requestReleaseAll();
        batch = buffer.drain();
        assertEquals(List.of(1, 0), batch.buttonStates());
        assertEquals(0, batch.finalButtonState());
        assertTrue(batch.releaseAll());
    }

    @Test
    void breakCodesKeepTheExtendedPrefixAndUnknownKeysGiveNothing() {
        assertEquals(List.of(0xE0, 0x9D), KeyConverter.toSet1Scancodes(GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_RELEASE));
        assertEquals(List.of(0x9E), KeyConverter.toSet1Scancodes(GLFW.GLFW_KEY_A, GLFW.GLFW_RELEASE));
        assertEquals(List.of(), KeyConverter.toSet1Scancodes(GLFW.GLFW_KEY_F13, GLFW.GLFW_PRESS));
    }
}
