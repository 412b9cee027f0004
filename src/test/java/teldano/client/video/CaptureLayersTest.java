package teldano.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static teldano.client.video.CaptureLayer.VMRUN;
import static teldano.client.video.CaptureLayer.VNC_DIRECT;
import static teldano.client.video.CaptureLayer.VNC_RECOVERY;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import teldano.TestGame;
import teldano.client.utils.VMwareManage;

class CaptureLayersTest {
    private static final long SECOND = 1_000_000_000L;

    @Test
    void aFailedLayerCoolsDownLongerEachTimeUpToAMinute() {
        CaptureFailoverPolicy policy = new CaptureFailoverPolicy();
        assertEquals(List.of(VNC_DIRECT, VNC_RECOVERY, VMRUN), policy.candidates(0));
        policy.failed(VNC_DIRECT, 0);
        assertEquals(List.of(VNC_RECOVERY, VMRUN), policy.candidates(2 * SECOND - 1));
        assertTrue(policy.candidates(2 * SECOND).contains(VNC_DIRECT));
        policy.failed(VNC_DIRECT, 0);
        assertFalse(policy.candidates(4 * SECOND - 1).contains(VNC_DIRECT));
        for (int failure = 0; failure < 10; failure++) {
            policy.failed(VNC_DIRECT, 0);
        }
        assertFalse(policy.candidates(60 * SECOND - 1).contains(VNC_DIRECT));
        assertTrue(policy.candidates(60 * SECOND).contains(VNC_DIRECT));
        policy.succeeded(VNC_DIRECT);
        assertEquals(VNC_DIRECT, policy.activeLayer());
        policy.failed(VNC_DIRECT, 0);
        assertNull(policy.activeLayer());
        assertTrue(policy.candidates(2 * SECOND).contains(VNC_DIRECT));
    }

    @Test
    void theWatchdogCancelsAHangingLayerAndTheNextLayerServes() throws Exception {
        byte[] png = TestGame.png(4, 3, 0xFF000000);
        CountDownLatch cancelled = new CountDownLatch(1);
        VMwareManage vmware = new VMwareManage("vmrun", Path.of("vmcomputers")) {
            @Override
            public CapturedFrame captureFrame(String vmName, CaptureLayer layer) throws InterruptedException {
                if (layer == VNC_DIRECT) {
                    try {
                        Thread.sleep(10_000);
                    } catch (InterruptedException e) {
                        cancelled.countDown();
                        throw e;
                    }
                }
                return layer == VMRUN ? CapturedFrame.png(layer, png) : null;
            }

            @Override
            public void resetVideoLayer(String vmName, CaptureLayer layer) {
            }
        };
        try (LayeredFrameCapturer capturer = new LayeredFrameCapturer(vmware, "Vm")) {
            assertEquals(VMRUN, capturer.capture().layer());
            assertTrue(cancelled.await(1, TimeUnit.SECONDS));
            assertEquals(VMRUN, capturer.activeLayer());
        }
    }

    @Test
    void thePipelineKeepsOnlyTheNewestFrame() throws Exception {
        AtomicInteger captures = new AtomicInteger();
        Semaphore ready = new Semaphore(0);
        VMwareManage vmware = new VMwareManage("vmrun", Path.of("vmcomputers")) {
            @Override
            public CapturedFrame captureFrame(String vmName, CaptureLayer layer) {
                return captures.incrementAndGet() <= 3 ? CapturedFrame.rgba(layer, 1, 1, new byte[4]) : null;
            }

            @Override
            public void resetVideoLayer(String vmName, CaptureLayer layer) {
            }
        };
        try (VmVideoPipeline pipeline = new VmVideoPipeline(vmware, "Vm", ready::release)) {
            pipeline.start();
            assertTrue(ready.tryAcquire(3, 5, TimeUnit.SECONDS));
            assertEquals(3, pipeline.takeFrame().sequence());
            assertNull(pipeline.takeFrame());
        }
    }
}
