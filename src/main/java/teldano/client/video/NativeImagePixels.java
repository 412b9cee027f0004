/*
 * Fills a class_1011 image from an RgbaFrame by writing the frame's bytes straight into the
 * image's native memory. It writes either into a new image or into one that ScreenTextureStore
 * already holds.
 */
package teldano.client.video;

import java.nio.ByteBuffer;

import teldano.mixins.NativeImageAccessor;

import net.minecraft.class_1011;

import org.lwjgl.system.MemoryUtil;

/**
 * Copies validated RGBA bytes into a NativeImage's pixel memory with one bulk copy.
 */
final class NativeImagePixels {
    private NativeImagePixels() {
    }

    static class_1011 create(RgbaFrame frame) {
        class_1011 image = new class_1011(class_1011.class_1012.field_4997, frame.width(), frame.height(), false);
        copy(image, frame);
        return image;
    }

    static void copy(class_1011 image, RgbaFrame frame) {
        // The put below writes frame.pixels().length bytes into raw memory that has no bounds of
        // its own. The image's format, width and height must therefore match the frame before the
        // copy.
        if (image.method_4318() != class_1011.class_1012.field_4997
                || image.method_4307() != frame.width()
                || image.method_4323() != frame.height()) {
            throw new IllegalArgumentException("Native image and RGBA frame do not match");
        }
        long pointer = ((NativeImageAccessor) (Object) image).vmcomputers$getPointer();
        ByteBuffer target = MemoryUtil.memByteBuffer(pointer, frame.pixels().length);
        target.put(frame.pixels());
    }
}
