package teldano.client.video;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import teldano.client.utils.BackendErrorReporter;
import teldano.client.utils.VMwareManage;

import net.minecraft.class_1011;

/**
 * Captures VM frames on a background thread through the layered capturer and keeps only the newest one
 * for the render thread; PNG frames are decoded here, off the render thread.
 */
public final class VmVideoPipeline implements AutoCloseable {
    private static final long IDLE_WAIT_MILLIS = 100L;

    private final LayeredFrameCapturer capturer;
    private final Runnable frameReady;
    private final AtomicReference<VmFrame> latest = new AtomicReference<>();
    private final Thread thread = new Thread(this::run, "VM Video Pipeline");
    private volatile boolean closed;
    private long sequence;

    public VmVideoPipeline(VMwareManage vmware, String vmName, Runnable frameReady) {
        this.capturer = new LayeredFrameCapturer(vmware, vmName);
        this.frameReady = frameReady;
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    /** Transfers ownership of the newest frame to the caller, or returns null when there is none. */
    public VmFrame takeFrame() {
        return latest.getAndSet(null);
    }

    private void run() {
        try {
            while (!closed) {
                CapturedFrame captured = capturer.capture();
                if (captured == null) {
                    // Every layer failed or is cooling down.
                    Thread.sleep(IDLE_WAIT_MILLIS);
                    continue;
                }
                VmFrame frame = toFrame(captured);
                if (frame == null) {
                    continue;
                }
                VmFrame replaced = latest.getAndSet(frame);
                if (replaced != null) {
                    replaced.close();
                }
                if (!closed) {
                    frameReady.run();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The capture in progress ends on its own, so closing never cancels it mid-read.
            capturer.close();
            closeLatest();
        }
    }

    private VmFrame toFrame(CapturedFrame captured) {
        sequence++;
        if (captured.encoding() == CapturedFrame.Encoding.RGBA) {
            return VmFrame.rgba(sequence, captured.rgba());
        }
        try {
            return VmFrame.png(sequence, captured.png(), class_1011.method_4309(new ByteArrayInputStream(captured.png())));
        } catch (IOException e) {
            BackendErrorReporter.reportRateLimited("VMware video", "decoding a PNG frame", e);
            return null;
        }
    }

    private void closeLatest() {
        VmFrame frame = latest.getAndSet(null);
        if (frame != null) {
            frame.close();
        }
    }

    /** Stops the thread after its current capture; it then closes the capturer and any frame left. */
    @Override
    public void close() {
        closed = true;
        closeLatest();
    }
}
