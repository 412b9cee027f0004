package teldano.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import teldano.TestGame;
import teldano.client.input.VmInputBuffer;
import teldano.client.utils.BackendErrorReporter;
import teldano.client.utils.VMwareManage;
import teldano.client.video.CaptureLayer;
import teldano.client.video.CapturedFrame;
import teldano.networking.ScreenStreamPackets.ScreenFramePayload;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.client.main.Main;

/** The VM console as the game joins it: the key, the PC screen, VMRunnable, the pipeline and the stand-in VM. */
class ConsoleTest {
    @AfterAll
    static void stopVm() throws Exception {
        TestGame.stopVm(TestGame.VM);
    }

    @Test
    void theKeyOpensTheConsoleWhichStartsTheVmShowsItTypesIntoItAndSharesIt() throws Exception {
        class_310 client = TestGame.start();
        Main.command("join Watcher");
        List<class_8710> watcherReceived = Main.serverPlayer("Watcher").field_13987.received;
        UUID local = client.field_1724.method_5667();
        Main.command("press V");
        TestGame.await(() -> TestGame.onRenderThread(() -> ClientMod.screenTextures.get(local)) != null);
        assertTrue(client.field_1755 instanceof PCScreen);
        assertEquals("running", ClientMod.vmware.getVmState(TestGame.VM));
        class_2960 texture = TestGame.onRenderThread(() -> ClientMod.screenTextures.get(local));
        assertEquals(1024, client.method_1531().textures.get(texture).uploaded().getWidth());

        Main.command("type touch console");
        Main.command("press ENTER");
        TestGame.await(() -> Files.exists(Path.of("vmcomputers", TestGame.VM, "console")));
        // The watcher tracks the local player, so the server sends it the local screen.
        TestGame.await(() -> watcherReceived.stream().anyMatch(
                payload -> payload instanceof ScreenFramePayload frame && frame.owner().equals(local)));

        Main.command("mouse left press");
        Thread console = ClientMod.vmUpdateThread;
        Main.command("press ESCAPE");
        console.join(5_000);
        assertFalse(console.isAlive());
        assertNull(client.field_1755);
        assertNull(ClientMod.vmVideoPipeline);
        VmInputBuffer.Batch released = ClientMod.VM_INPUT.drain();
        assertTrue(released.releaseAll());
        assertEquals(0, released.finalButtonState());
        assertEquals("running", ClientMod.vmware.getVmState(TestGame.VM));

        Main.command("press V");
        TestGame.await(() -> ClientMod.vmVideoPipeline != null);
        Main.command("press ESCAPE");
        Main.command("leave Watcher");
    }

    @Test
    void withoutABackendTheScreenReportsAndItsInputReachesTheBuffer() throws Exception {
        class_310 client = TestGame.start();
        VMwareManage vmware = ClientMod.vmware;
        ClientMod.vmware = null;
        try {
            Main.command("press V");
            TestGame.await(() -> client.field_1755 instanceof PCScreen && ClientMod.vmUpdateThread == null);
            assertTrue(Files.readString(BackendErrorReporter.logDirectory().resolve("backend-latest.log"))
                    .contains("VMware Workstation has not been configured"));
            ClientMod.VM_INPUT.drain();
            for (String line : List.of("move 100 100", "move 110 90", "mouse left press", "mouse right press",
                    "mouse middle press", "scroll 2", "press A")) {
                Main.command(line);
            }
            VmInputBuffer.Batch batch = ClientMod.VM_INPUT.drain();
            assertEquals(List.of(10, -10, 2), List.of(batch.deltaX(), batch.deltaY(), batch.wheel()));
            assertEquals(List.of(1, 3, 7), batch.buttonStates());
            assertEquals(List.of(0x1E), batch.scancodes());
            Main.command("press ESCAPE");
            assertNull(client.field_1755);
        } finally {
            ClientMod.vmware = vmware;
        }
    }

    @Test
    void aSavedVmIsDiscardedThenStartedAndARunningVmIsUsedAsItIs() throws Exception {
        TestGame.start();
        List<String> calls = new CopyOnWriteArrayList<>();
        String[] state = {"saved"};
        VMwareManage vmware = ClientMod.vmware;
        ClientMod.vmware = new VMwareManage("vmrun", Path.of("vmcomputers")) {
            @Override
            public String getVmState(String vmName) {
                calls.add("state");
                return state[0];
            }

            @Override
            public void discardSavedState(String vmName) {
                calls.add("discard");
            }

            @Override
            public void startVm(String vmName) {
                calls.add("start");
            }

            @Override
            public CapturedFrame captureFrame(String vmName, CaptureLayer layer) {
                calls.add("capture");
                return null;
            }

            @Override
            public void resetVideoLayer(String vmName, CaptureLayer layer) {
            }

            @Override
            public void releaseKeys(String vmName) {
            }
        };
        try {
            for (List<String> expected : List.of(List.of("state", "discard", "start", "capture"),
                    List.of("state", "capture"))) {
                calls.clear();
                ClientMod.turnOnVm();
                Thread console = ClientMod.vmUpdateThread;
                TestGame.await(() -> calls.contains("capture"));
                ClientMod.turnOffVm();
                console.join();
                assertEquals(expected, calls.subList(0, expected.size()));
                state[0] = "running";
            }
        } finally {
            ClientMod.vmware = vmware;
        }
    }
}
