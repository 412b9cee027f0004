package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's TextureManager (class_1060): the registered textures by identifier. */
public class class_1060 {
    public final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int number = dynamicIds.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_60656("dynamic/" + prefix + "_" + number);
        textures.put(id, texture);
        return id;
    }

    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
