package teldano.client.utils;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class KeyConverter {
    /**
     * Converts a GLFW key event into Set 1 scancodes. Break codes set the high bit of every
     * byte except the 0xE0 prefix.
     */
    public static List<Integer> toSet1Scancodes(int key, int action) {
        List<Integer> ints = new ArrayList<>();
        int[] sck = set1ScancodesFromGlfwKey(key);
        if (action == GLFW.GLFW_PRESS) {
            for (int s : sck) {
                ints.add(s);
            }
        } else if (action == GLFW.GLFW_RELEASE) {
            for (int s : sck) {
                int ts = s;
                if (ts != 0xE0) {
                    ts += 0x80;
                }
                ints.add(ts);
            }
        } else if (action == GLFW.GLFW_REPEAT) {
            // A repeat resends the make sequence.
            for (int s : sck) {
                ints.add(s);
            }
        } else {
            return new ArrayList<>();
        }
        return ints;
    }

    public static int[] set1ScancodesFromGlfwKey(int key) {
        switch(key) {
            //printable keys
            case GLFW.GLFW_KEY_A: return new int[]{0x1e}; //A
            case GLFW.GLFW_KEY_B: return new int[]{0x30}; //B
            case GLFW.GLFW_KEY_C: return new int[]{0x2e}; //C
            case GLFW.GLFW_KEY_D: return new int[]{0x20}; //D
            case GLFW.GLFW_KEY_E: return new int[]{0x12}; //E
            case GLFW.GLFW_KEY_F: return new int[]{0x21}; //F
            case GLFW.GLFW_KEY_G: return new int[]{0x22}; //G
            case GLFW.GLFW_KEY_H: return new int[]{0x23}; //H
            case GLFW.GLFW_KEY_I: return new int[]{0x17}; //I
            case GLFW.GLFW_KEY_J: return new int[]{0x24}; //J
            case GLFW.GLFW_KEY_K: return new int[]{0x25}; //K
            case GLFW.GLFW_KEY_L: return new int[]{0x26}; //L
            case GLFW.GLFW_KEY_M: return new int[]{0x32}; //M
            case GLFW.GLFW_KEY_N: return new int[]{0x31}; //N
            case GLFW.GLFW_KEY_O: return new int[]{0x18}; //O
            case GLFW.GLFW_KEY_P: return new int[]{0x19}; //P
            case GLFW.GLFW_KEY_Q: return new int[]{0x10}; //Q
            case GLFW.GLFW_KEY_R: return new int[]{0x13}; //R
            case GLFW.GLFW_KEY_S: return new int[]{0x1f}; //S
            case GLFW.GLFW_KEY_T: return new int[]{0x14}; //T
            case GLFW.GLFW_KEY_U: return new int[]{0x16}; //U
            case GLFW.GLFW_KEY_V: return new int[]{0x2f}; //V
            case GLFW.GLFW_KEY_W: return new int[]{0x11}; //W
            case GLFW.GLFW_KEY_X: return new int[]{0x2d}; //X
            case GLFW.GLFW_KEY_Y: return new int[]{0x15}; //Y
            case GLFW.GLFW_KEY_Z: return new int[]{0x2c}; //Z
            case GLFW.GLFW_KEY_0: return new int[]{0x0b}; //0
            case GLFW.GLFW_KEY_1: return new int[]{0x02}; //1
            case GLFW.GLFW_KEY_2: return new int[]{0x03}; //2
            case GLFW.GLFW_KEY_3: return new int[]{0x04}; //3
            case GLFW.GLFW_KEY_4: return new int[]{0x05}; //4
            case GLFW.GLFW_KEY_5: return new int[]{0x06}; //5
            case GLFW.GLFW_KEY_6: return new int[]{0x07}; //6
            case GLFW.GLFW_KEY_7: return new int[]{0x08}; //7
            case GLFW.GLFW_KEY_8: return new int[]{0x09}; //8
            case GLFW.GLFW_KEY_9: return new int[]{0x0a}; //9
            case GLFW.GLFW_KEY_SEMICOLON: return new int[]{0x27}; //SEMICOLON
            case GLFW.GLFW_KEY_APOSTROPHE: return new int[]{0x28}; //APOSTROPHE
            case GLFW.GLFW_KEY_COMMA: return new int[]{0x33}; //COMMA
            case GLFW.GLFW_KEY_MINUS: return new int[]{0x0c}; //MINUS
            case GLFW.GLFW_KEY_PERIOD: return new int[]{0x34}; //PERIOD
            case GLFW.GLFW_KEY_SLASH: return new int[]{0x35}; //SLASH
            case GLFW.GLFW_KEY_BACKSLASH: return new int[]{0x2b}; //BACKSLASH
            case GLFW.GLFW_KEY_EQUAL: return new int[]{0x0d}; //EQUAL
            case GLFW.GLFW_KEY_SPACE: return new int[]{0x39}; //SPACE
            case GLFW.GLFW_KEY_LEFT_BRACKET: return new int[]{0x1a}; //LBRACKET
            case GLFW.GLFW_KEY_RIGHT_BRACKET: return new int[]{0x1b}; //RBRACKET
            case GLFW.GLFW_KEY_GRAVE_ACCENT: return new int[]{0x29}; //GRAVE
            //control keys
            case GLFW.GLFW_KEY_ENTER: return new int[]{0x1c}; //ENTER
            case GLFW.GLFW_KEY_TAB: return new int[]{0x0f}; //TAB
            case GLFW.GLFW_KEY_BACKSPACE: return new int[]{0x0e}; //BACK
            case GLFW.GLFW_KEY_ESCAPE: return new int[]{0x01}; //ESCAPE
            case GLFW.GLFW_KEY_LEFT_SHIFT: return new int[]{0x2a}; //LeftShift
            case GLFW.GLFW_KEY_RIGHT_SHIFT: return new int[]{0x36}; //RightShift
            case GLFW.GLFW_KEY_LEFT_CONTROL: return new int[]{0x1d}; //LeftControl
            case GLFW.GLFW_KEY_RIGHT_CONTROL: return new int[]{0xe0, 0x1d}; //RightControl
            case GLFW.GLFW_KEY_LEFT_ALT: return new int[]{0x38}; //LeftAlt
            case GLFW.GLFW_KEY_RIGHT_ALT: return new int[]{0xe0, 0x38}; //RightAlt
            case GLFW.GLFW_KEY_CAPS_LOCK: return new int[]{0x3a}; //CapsLock
            case GLFW.GLFW_KEY_NUM_LOCK: return new int[]{0x45}; //NumLock
            case GLFW.GLFW_KEY_SCROLL_LOCK: return new int[]{0x46}; //ScrollLock
            case GLFW.GLFW_KEY_MENU: return new int[]{0xe0, 0x5d}; //ContextMenu
            //navigation(inc. numpad)
            case GLFW.GLFW_KEY_INSERT: return new int[]{0xe0, 0x52}; //Insert
            case GLFW.GLFW_KEY_DELETE: return new int[]{0xe0, 0x53}; //Delete
            case GLFW.GLFW_KEY_END: return new int[]{0xe0, 0x4f}; //End
            case GLFW.GLFW_KEY_PAGE_DOWN: return new int[]{0xe0, 0x51}; //PageDown
            case GLFW.GLFW_KEY_HOME: return new int[]{0xe0, 0x47}; //Home
            case GLFW.GLFW_KEY_PAGE_UP: return new int[]{0xe0, 0x49}; //PageUp
            case GLFW.GLFW_KEY_RIGHT: return new int[]{0xe0, 0x4d}; //Right
            case GLFW.GLFW_KEY_LEFT: return new int[]{0xe0, 0x4b}; //Left
            case GLFW.GLFW_KEY_DOWN: return new int[]{0xe0, 0x50}; //Down
            case GLFW.GLFW_KEY_UP: return new int[]{0xe0, 0x48}; //Up
            case GLFW.GLFW_KEY_KP_0: return new int[]{0x52}; //Numpad0
            case GLFW.GLFW_KEY_KP_1: return new int[]{0x4f}; //Numpad1
            case GLFW.GLFW_KEY_KP_2: return new int[]{0x50}; //Numpad2
            case GLFW.GLFW_KEY_KP_3: return new int[]{0x51}; //Numpad3
            case GLFW.GLFW_KEY_KP_4: return new int[]{0x4b}; //Numpad4
            case GLFW.GLFW_KEY_KP_5: return new int[]{0x4c}; //Numpad5
            case GLFW.GLFW_KEY_KP_6: return new int[]{0x4d}; //Numpad6
            case GLFW.GLFW_KEY_KP_7: return new int[]{0x47}; //Numpad7
            case GLFW.GLFW_KEY_KP_8: return new int[]{0x48}; //Numpad8
            case GLFW.GLFW_KEY_KP_9: return new int[]{0x49}; //Numpad9
            case GLFW.GLFW_KEY_KP_DECIMAL: return new int[]{0x53}; //NumpadDecimal
            case GLFW.GLFW_KEY_KP_DIVIDE: return new int[]{0xe0,0x35}; //NumpadDivide
            case GLFW.GLFW_KEY_KP_MULTIPLY: return new int[]{0x37}; //NumpadMultiply
            case GLFW.GLFW_KEY_KP_SUBTRACT: return new int[]{0x4a}; //NumpadMinus
            case GLFW.GLFW_KEY_KP_ADD: return new int[]{0x4e}; //NumpadPlus
            case GLFW.GLFW_KEY_KP_ENTER: return new int[]{0xe0,0x1c}; //NumpadEnter
            //function keys
            case GLFW.GLFW_KEY_F1: return new int[]{0x3b}; //F1
            case GLFW.GLFW_KEY_F2: return new int[]{0x3c}; //F2
            case GLFW.GLFW_KEY_F3: return new int[]{0x3d}; //F3
            case GLFW.GLFW_KEY_F4: return new int[]{0x3e}; //F4
            case GLFW.GLFW_KEY_F5: return new int[]{0x3f}; //F5
            case GLFW.GLFW_KEY_F6: return new int[]{0x40}; //F6
            case GLFW.GLFW_KEY_F7: return new int[]{0x41}; //F7
            case GLFW.GLFW_KEY_F8: return new int[]{0x42}; //F8
            case GLFW.GLFW_KEY_F9: return new int[]{0x43}; //F9
            case GLFW.GLFW_KEY_F10: return new int[]{0x44}; //F10
            case GLFW.GLFW_KEY_F11: return new int[]{0x57}; //F11
            case GLFW.GLFW_KEY_F12: return new int[]{0x58}; //F12
            // Unsupported keys produce no scancodes.
            default: return new int[]{};
        }
    }
}
