package net.minecraft;

/** Stand-in for Minecraft's Mouse (class_312): the cursor position in window coordinates. */
public class class_312 {
    private volatile double x;
    private volatile double y;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    /** The stand-in game moves the cursor here (GLFW's cursor callback in the game). */
    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
