package net.minecraft;

import java.awt.image.BufferedImage;

/**
 * Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture with its image. Uploading copies
 * the image to the "GPU", which is what draws show; the constructor uploads, as the game's does.
 */
public class class_1043 implements AutoCloseable {
    private class_1011 image;
    private volatile BufferedImage uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    public void method_4526(class_1011 image) {
        if (this.image != null) {
            this.image.close();
        }
        this.image = image;
    }

    public void method_4524() {
        uploaded = image.toBufferedImage();
    }

    public class_1011 method_4525() {
        return image;
    }

    /** What was uploaded last. */
    public BufferedImage uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
