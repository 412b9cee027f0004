/*
 * Decides which capture layers may be tried and backs off layers that fail. candidates filters
 * layers in enum order against a per-layer re-enable time. failed pushes that time forward by an
 * exponentially growing cooldown, and succeeded clears the layer's state and marks it active.
 * Times come from whatever nanosecond clock the caller passes; LayeredFrameCapturer passes
 * System.nanoTime.
 */
package teldano.client.video;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class CaptureFailoverPolicy {
    private static final long MAX_RETRY_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(60);

    /**
     * Every layer starts at zero, so any non-negative clock reading makes all layers candidates.
     */
    private final EnumMap<CaptureLayer, Long> disabledUntil = new EnumMap<>(CaptureLayer.class);
    private final EnumMap<CaptureLayer, Integer> consecutiveFailures = new EnumMap<>(CaptureLayer.class);
    private CaptureLayer activeLayer;

    CaptureFailoverPolicy() {
        for (CaptureLayer layer : CaptureLayer.values()) {
            disabledUntil.put(layer, 0L);
            consecutiveFailures.put(layer, 0);
        }
    }

    List<CaptureLayer> candidates(long now) {
        List<CaptureLayer> result = new ArrayList<>(CaptureLayer.values().length);
        for (CaptureLayer layer : CaptureLayer.values()) {
            if (now >= disabledUntil.get(layer)) {
                result.add(layer);
            }
        }
        return result;
    }

    void failed(CaptureLayer layer, long now) {
        // The counter stops at 7, so the multiplier tops out at 64. For VNC_DIRECT's 2 s base,
        // successive failures give 2, 4, 8, 16 and 32 s, then 60 s from the cap.
        int failures = Math.min(7, consecutiveFailures.get(layer) + 1);
        consecutiveFailures.put(layer, failures);
        long multiplier = 1L << (failures - 1);
        long cooldown = Math.min(MAX_RETRY_COOLDOWN_NANOS, layer.retryCooldownNanos() * multiplier);
        disabledUntil.put(layer, now + cooldown);
        if (activeLayer == layer) {
            activeLayer = null;
        }
    }

    void succeeded(CaptureLayer layer) {
        disabledUntil.put(layer, 0L);
        consecutiveFailures.put(layer, 0);
        activeLayer = layer;
    }

    CaptureLayer activeLayer() {
        return activeLayer;
    }
}
