package net.minecraft;

/** Stand-in for Minecraft's AbstractSoundInstance (class_1102): a sound event and the sound picked for it. */
public abstract class class_1102 implements class_1113 {
    protected class_1111 field_5444;
    protected final class_5819 field_38800;
    protected final class_2960 field_5448;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.field_5448 = sound.method_14833();
        this.field_38800 = random;
    }

    @Override
    public class_1146 method_4783(class_1144 soundManager) {
        class_1146 sounds = soundManager.get(field_5448);
        field_5444 = sounds.sound();
        return sounds;
    }
}
