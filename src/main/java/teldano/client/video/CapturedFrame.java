/*
 * Wraps one frame from a capture layer as either RGBA pixels or PNG bytes. The two static
 * factories are the only way to build one, and isValid is the check LayeredFrameCapturer applies
 * before accepting a frame.
 */
package teldano.client.video;

import java.util.Objects;

import teldano.networking.PngFrameValidator;

/** One frame from a specific tier in the capture stack. */
public final class CapturedFrame {
    public enum Encoding { RGBA, PNG }

    private final CaptureLayer layer;
    private final Encoding encoding;
    private final byte[] data;
    private final RgbaFrame rgba;

    private CapturedFrame(CaptureLayer layer, Encoding encoding, byte[] data, RgbaFrame rgba) {
        this.layer = Objects.requireNonNull(layer, "layer");
        this.encoding = Objects.requireNonNull(encoding, "encoding");
        // For RGBA frames, data holds rgba.pixels(), so both encodings carry a byte array here.
        this.data = Objects.requireNonNull(data, "data");
        this.rgba = rgba;
    }

    public static CapturedFrame rgba(CaptureLayer layer, int width, int height, byte[] pixels) {
        RgbaFrame rgba = new RgbaFrame(width, height, pixels);
        return new CapturedFrame(layer, Encoding.RGBA, rgba.pixels(), rgba);
    }

    public static CapturedFrame png(CaptureLayer layer, byte[] png) {
        return new CapturedFrame(layer, Encoding.PNG, png, null);
    }

    public CaptureLayer layer() {
        return layer;
    }

    public Encoding encoding() {
        return encoding;
    }

    public boolean isValid() {
        if (encoding == Encoding.PNG) {
            return PngFrameValidator.isSafeFramebuffer(data);
        }
        // The rgba factory always supplies an RgbaFrame, so this is true for every RGBA frame;
        // only PNG bytes get a content check.
        return rgba != null;
    }

    public byte[] png() {
        // Null for RGBA frames, just as rgba() is null for PNG frames.
        return encoding == Encoding.PNG ? data : null;
    }

    public RgbaFrame rgba() {
        return rgba;
    }
}
