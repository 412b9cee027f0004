package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

import teldano.mixins.NativeImageAccessor;

/**
 * Stand-in for Minecraft's NativeImage (class_1011): RGBA pixels in native memory (R, G, B, A bytes, row by row),
 * read from and written to real PNG. It implements the mod's accessor mixin, which is the part Fabric's mixin
 * transformer plays in the game.
 */
public final class class_1011 implements AutoCloseable, NativeImageAccessor {
    private final class_1012 format;
    private final int width;
    private final int height;
    private long field_4988;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.field_4988 = MemoryUtil.nmemCalloc(1, (long) width * height * 4);
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage source = ImageIO.read(stream);
        if (source == null) {
            throw new IOException("Bad PNG file");
        }
        class_1011 image = new class_1011(class_1012.field_4997, source.getWidth(), source.getHeight(), false);
        ByteBuffer pixels = image.pixels();
        for (int argb : source.getRGB(0, 0, image.width, image.height, null, 0, image.width)) {
            pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        return image;
    }

    public byte[] method_24036() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(toBufferedImage(), "png", png);
        return png.toByteArray();
    }

    /** The pixels as an ARGB image (what the stand-in uploads and saves). */
    public BufferedImage toBufferedImage() {
        ByteBuffer pixels = pixels();
        int[] argb = new int[width * height];
        for (int index = 0; index < argb.length; index++) {
            int red = pixels.get() & 0xFF;
            int green = pixels.get() & 0xFF;
            int blue = pixels.get() & 0xFF;
            argb[index] = (pixels.get() & 0xFF) << 24 | red << 16 | green << 8 | blue;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }

    public class_1012 method_4318() {
        return format;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    @Override
    public long vmcomputers$getPointer() {
        return field_4988;
    }

    @Override
    public void close() {
        if (field_4988 != 0) {
            MemoryUtil.nmemFree(field_4988);
            field_4988 = 0;
        }
    }

    private ByteBuffer pixels() {
        if (field_4988 == 0) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return MemoryUtil.memByteBuffer(field_4988, width * height * 4);
    }

    /** NativeImage.Format */
    public enum class_1012 {
        field_4997
    }
}
