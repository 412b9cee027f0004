package teldano.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1111;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_3414;

class TabletSoundInstanceTest {
    @Test
    void repeatsAlwaysPlaysAtFifteenPercentOfItsSound() {
        class_2960 id = class_2960.method_60655("vmcomputers", "tablet");
        class_1144 soundManager = new class_1144();
        soundManager.register(id, new class_1146(new class_1111(id, random -> 0.8f, random -> 1.0f, 1,
                class_1111.class_1112.field_5474, false, false, 16)));
        TabletSoundInstance sound = new TabletSoundInstance(class_3414.method_47908(id));
        sound.method_4783(soundManager);
        assertTrue(sound.method_4786());
        assertTrue(sound.method_4785());
        assertEquals(0.12f, sound.method_4781(), 1e-6f);
    }
}
