/*
 * A sound instance built from a given sound event with a fixed category and a new random source;
 * both boolean methods return true, and method_4781 scales a value read through field_5444 by
 * 0.15.
 */
package teldano.sound;

import net.minecraft.class_1102;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public class TabletSoundInstance extends class_1102 {
	public TabletSoundInstance(class_3414 soundEvent) {
		super(soundEvent, class_3419.field_15250, class_5819.method_43047());
	}

	public boolean method_4786() {
		return true;
	}

	public boolean method_4785() {
		return true;
	}

	public float method_4781() {
		return 0.15f * field_5444.method_4771().method_33920(field_38800);
	}
}
