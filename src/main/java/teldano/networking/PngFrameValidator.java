/*
 * Checks a PNG header before decoding: the signature, then IHDR as the first chunk with length 13,
 * then width and height against fixed caps.
 */
package teldano.networking;

public final class PngFrameValidator {
    public static final int MAX_WIDTH = 4096;
    public static final int MAX_HEIGHT = 4096;
    public static final long MAX_PIXELS = 9_000_000L;
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private PngFrameValidator() {
    }

    public static boolean isSafeFramebuffer(byte[] png) {
        // Twenty-four bytes reach the end of the height field, so every later index stays in
        // bounds.
        if (png == null || png.length < 24) return false;
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (png[i] != SIGNATURE[i]) return false;
        }
        if (readInt(png, 8) != 13 || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            return false;
        }

        int width = readInt(png, 16);
        int height = readInt(png, 20);
        // Widening to long stops overflow; 4096 by 4096 passes both side limits, but its
        // 16,777,216 pixels exceed MAX_PIXELS.
        return width > 0 && height > 0
                && width <= MAX_WIDTH
                && height <= MAX_HEIGHT
                && (long) width * height <= MAX_PIXELS;
    }

    private static int readInt(byte[] bytes, int offset) {
        // Big-endian; masking stops sign extension, and top-bit values come out negative and fail
        // the checks above.
        return (bytes[offset] & 0xff) << 24
                | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8
                | (bytes[offset + 3] & 0xff);
    }
}
