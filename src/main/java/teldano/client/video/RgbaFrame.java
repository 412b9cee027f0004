package teldano.client.video;

import java.util.Objects;

/** R,G,B,A bytes in row-major order. */
public record RgbaFrame(int width, int height, byte[] pixels) {
    public RgbaFrame {
        Objects.requireNonNull(pixels, "pixels");
        long expectedLength = (long) width * height * 4L;
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096
                || (long) width * height > 9_000_000L
                || expectedLength != pixels.length) {
            throw new IllegalArgumentException("Invalid RGBA framebuffer dimensions");
        }
    }
}
