/*
 * Carries one finished capture with a sequence number and either PNG bytes plus their decoded
 * image or an RgbaFrame. The frame owns the decoded image until takeImage hands it over, and close
 * frees it only if it was not taken.
 */
package teldano.client.video;

import net.minecraft.class_1011;

/**
 * One completed capture.
 */
public final class VmFrame implements AutoCloseable {
    private final long sequence;
    private final byte[] png;
    private final RgbaFrame rgba;
    /**
     * Non-final so that takeImage and close can clear it; it is always null for RGBA frames.
     */
    private class_1011 image;

    private VmFrame(long sequence, byte[] png, RgbaFrame rgba, class_1011 image) {
        this.sequence = sequence;
        this.png = png;
        this.rgba = rgba;
        this.image = image;
    }

    static VmFrame png(long sequence, byte[] png, class_1011 image) {
        return new VmFrame(sequence, png, null, image);
    }

    static VmFrame rgba(long sequence, RgbaFrame rgba) {
        return new VmFrame(sequence, null, rgba, null);
    }

    public long sequence() {
        return sequence;
    }

    public byte[] png() {
        return png;
    }

    public RgbaFrame rgba() {
        return rgba;
    }

    /** Transfers ownership of an already-decoded PNG frame to the caller. */
    public class_1011 takeImage() {
        // Later calls return null, and close then has nothing to free.
        class_1011 result = image;
        image = null;
        return result;
    }

    @Override
    public void close() {
        // Clearing the field afterwards makes a second close a no-op.
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
