/*
 * Produces one frame per call by walking the policy's candidate layers in order and returning the
 * first valid frame. Each attempt runs on its own virtual thread, and the caller waits at most
 * that layer's timeout for it. A failed or invalid attempt feeds CaptureFailoverPolicy.failed,
 * asks VMwareManage to reset that layer and reports the error, after which the next layer is
 * tried. Candidates are re-read on every call, so a higher layer is tried again as soon as its
 * cooldown ends.
 */
package teldano.client.video;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import teldano.client.utils.BackendErrorReporter;
import teldano.client.utils.VMwareManage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Owns the active tier and performs time-limited capture attempts on separate threads. */
final class LayeredFrameCapturer implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(LayeredFrameCapturer.class);

    private final VMwareManage vmware;
    private final String vmName;
    private final CaptureFailoverPolicy policy = new CaptureFailoverPolicy();
    private final ExecutorService attempts = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("VM Capture Attempt-", 0).factory());

    LayeredFrameCapturer(VMwareManage vmware, String vmName) {
        this.vmware = vmware;
        this.vmName = vmName;
    }

    CapturedFrame capture() {
        // One timestamp filters the candidates. Failures below take a fresh reading, so each
        // cooldown starts from when its attempt ended.
        long now = System.nanoTime();
        List<CaptureLayer> candidates = policy.candidates(now);
        for (CaptureLayer layer : candidates) {
            CapturedFrame frame = capture(layer);
            if (frame != null && frame.isValid()) {
                // This is read before succeeded overwrites it, so the info log fires only on an
                // actual switch of layer.
                CaptureLayer previous = policy.activeLayer();
                policy.succeeded(layer);
                if (previous != layer) {
                    LOGGER.info("VM video layer is now {}", layer.displayName());
                }
                return frame;
            }

            // This is captured before failed runs, because failed clears the active layer when it
            // matches.
            boolean activeLayerFailed = policy.activeLayer() == layer;
            policy.failed(layer, System.nanoTime());
            vmware.resetVideoLayer(vmName, layer);
            BackendErrorReporter.reportRateLimited("VMware video",
                    "capturing a frame with " + layer.displayName(),
                    new IllegalStateException("The capture layer returned no valid frame"));
            if (activeLayerFailed) {
                LOGGER.warn("Active VM video layer {} failed; degrading to a fallback", layer.displayName());
            } else {
                LOGGER.debug("VM video layer {} failed; trying the next layer", layer.displayName());
            }
        }
        // Returns null when every candidate failed or every layer is still cooling down.
        return null;
    }

    CaptureLayer activeLayer() {
        return policy.activeLayer();
    }

    private CapturedFrame capture(CaptureLayer layer) {
        Future<CapturedFrame> attempt = attempts.submit(() -> vmware.captureFrame(vmName, layer));
        try {
            // Waits at most the layer's timeout, for example 1200 ms for VNC_DIRECT. Every
            // exception path falls through to null, which the caller treats as a failed layer.
            return attempt.get(layer.timeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the worker thread so the VMware call can stop.
            attempt.cancel(true);
            BackendErrorReporter.reportRateLimited("VMware video", "watchdog for " + layer.displayName(), e);
            LOGGER.warn("VM video layer {} exceeded its {} ms watchdog", layer.displayName(), layer.timeoutMillis());
        } catch (InterruptedException e) {
            attempt.cancel(true);
            // Restores the interrupt flag on the calling thread.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            BackendErrorReporter.reportRateLimited("VMware video",
                    "capturing a frame with " + layer.displayName(), e.getCause());
            LOGGER.debug("VM video layer {} threw an exception", layer.displayName(), e.getCause());
        }
        return null;
    }

    @Override
    public void close() {
        // Interrupts capture attempts that are still running.
        attempts.shutdownNow();
    }
}
