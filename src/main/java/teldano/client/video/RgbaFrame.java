/*
 * Immutable RGBA framebuffer whose constructor rejects non-positive or oversized dimensions and
 * any pixel array not exactly width × height × 4 bytes long.
 */
package teldano.client.video;

import java.util.Objects;

import teldano.networking.PngFrameValidator;

/** R,G,B,A bytes in row-major order. */
public record RgbaFrame(int width, int height, byte[] pixels) {
    public RgbaFrame {
        Objects.requireNonNull(pixels, "pixels");
        // Long math keeps width × height × 4 from overflowing int.
        long expectedLength = (long) width * height * 4L;
        if (width <= 0 || height <= 0 || width > PngFrameValidator.MAX_WIDTH || height > PngFrameValidator.MAX_HEIGHT
                || (long) width * height > PngFrameValidator.MAX_PIXELS
                || expectedLength != pixels.length) {
            throw new IllegalArgumentException("Invalid RGBA framebuffer dimensions");
        }
    }
}
