package teldano.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

import teldano.TestGame;
import teldano.client.video.CaptureLayer;
import teldano.client.video.CapturedFrame;

import net.minecraft.class_1011;

/** VMwareManage against the stand-in VM (stubs/vmrun). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VMwareManageTest {
    private static final String VM = "BackendVm";
    private static final VMwareManage VMWARE = new VMwareManage(System.getProperty("teldano.vmrun"), Path.of("vmcomputers"));

    @AfterAll
    static void stopVm() throws Exception {
        TestGame.stopVm(VM);
    }

    @Test
    @Order(1)
    void savedStateIsDiscardedAndAPoweredOffVmStarts() throws Exception {
        Path folder = TestGame.writeVmx(VM, 5932);
        assertEquals("poweroff", VMWARE.getVmState(VM));
        Files.createFile(folder.resolve(VM + ".vmss"));
        assertEquals("saved", VMWARE.getVmState(VM));
        VMWARE.discardSavedState(VM);
        assertEquals("poweroff", VMWARE.getVmState(VM));
        VMWARE.startVm(VM);
        assertEquals("running", VMWARE.getVmState(VM));
    }

    @Test
    @Order(2)
    void everyLayerCapturesTheWholeVmScreen() throws Exception {
        for (CaptureLayer layer : CaptureLayer.values()) {
            CapturedFrame frame = VMWARE.captureFrame(VM, layer);
            assertTrue(frame.isValid(), layer.displayName());
            if (frame.encoding() == CapturedFrame.Encoding.RGBA) {
                assertEquals(List.of(1024, 768), List.of(frame.rgba().width(), frame.rgba().height()));
            } else {
                try (class_1011 image = class_1011.method_4309(new ByteArrayInputStream(frame.png()))) {
                    assertEquals(List.of(1024, 768), List.of(image.method_4307(), image.method_4323()));
                }
            }
        }
    }

    @Test
    @Order(3)
    void typedScancodesRunAShellCommand() throws Exception {
        List<Integer> scancodes = new ArrayList<>();
        for (char character : "touch Typed\n".toCharArray()) {
            int key = character == '\n' ? GLFW.GLFW_KEY_ENTER : Character.toUpperCase(character);
            boolean shift = Character.isUpperCase(character);
            if (shift) {
                scancodes.addAll(KeyConverter.toSet1Scancodes(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_PRESS));
            }
            scancodes.addAll(KeyConverter.toSet1Scancodes(key, GLFW.GLFW_PRESS));
            scancodes.addAll(KeyConverter.toSet1Scancodes(key, GLFW.GLFW_RELEASE));
            if (shift) {
                scancodes.addAll(KeyConverter.toSet1Scancodes(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_RELEASE));
            }
        }
        Path typed = Path.of("vmcomputers", VM, "Typed");
        Files.deleteIfExists(typed);
        VMWARE.putScancodes(VM, scancodes);
        TestGame.await(() -> Files.exists(typed));
    }

    @Test
    void startingAMissingVmFailsWithVmrunsMessage() {
        IOException failure = assertThrows(IOException.class, () -> VMWARE.startVm("MissingVm"));
        assertTrue(failure.getMessage().startsWith("Error: Cannot open VM"), failure.getMessage());
    }
}
