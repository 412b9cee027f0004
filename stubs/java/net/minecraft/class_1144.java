package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's SoundManager (class_1144): the loaded sound sets by sound id. */
public class class_1144 {
    private final Map<class_2960, class_1146> sounds = new HashMap<>();

    /** What the game reads from sounds.json. */
    public void register(class_2960 id, class_1146 sounds) {
        this.sounds.put(id, sounds);
    }

    class_1146 get(class_2960 id) {
        return sounds.get(id);
    }
}
