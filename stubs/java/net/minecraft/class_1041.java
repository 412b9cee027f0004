package net.minecraft;

/** Stand-in for Minecraft's Window (class_1041): its size in window coordinates and its GUI scale. */
public class class_1041 {
    private final int width;
    private final int height;
    private final double scaleFactor;

    public class_1041(int width, int height, double scaleFactor) {
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public double method_4495() {
        return scaleFactor;
    }

    public int method_4486() {
        return (int) Math.ceil(width / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(height / scaleFactor);
    }
}
