/*
 * Lists the capture paths, each with a display name, a watchdog timeout and a base retry cooldown.
 * Declaration order is the order in which candidates offers them on every capture.
 */
package teldano.client.video;

import java.util.concurrent.TimeUnit;

/** Keep this ordered from the highest-quality path to the reliable fallback. */
public enum CaptureLayer {
    VNC_DIRECT("VMware VNC/RGBA", 1_200, 2_000),
    VNC_RECOVERY("VMware VNC recovery/RGBA", 1_800, 5_000),
    VMRUN("vmrun captureScreen/PNG", 2_500, 750);

    private final String displayName;
    private final long timeoutMillis;
    private final long retryCooldownNanos;

    /**
     * The cooldown is stored in nanoseconds so that CaptureFailoverPolicy can add it straight to
     * the clock it compares against.
     */
    CaptureLayer(String displayName, long timeoutMillis, long retryCooldownMillis) {
        this.displayName = displayName;
        this.timeoutMillis = timeoutMillis;
        this.retryCooldownNanos = TimeUnit.MILLISECONDS.toNanos(retryCooldownMillis);
    }

    public String displayName() {
        return displayName;
    }

    long timeoutMillis() {
        return timeoutMillis;
    }

    long retryCooldownNanos() {
        return retryCooldownNanos;
    }
}
