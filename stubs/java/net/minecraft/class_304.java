package net.minecraft;

/** Stand-in for Minecraft's KeyBinding (class_304): a GLFW key whose presses are counted until they are read. */
public class class_304 {
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.code = code;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** The game's key callback: a press of the bound key counts. */
    public void onKeyPressed(int keyCode) {
        if (keyCode == code) {
            timesPressed++;
        }
    }
}
