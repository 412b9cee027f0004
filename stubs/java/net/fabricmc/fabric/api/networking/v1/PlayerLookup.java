package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Stand-in for Fabric API's PlayerLookup: in the stand-in world every other player tracks an entity. */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<class_3222> tracking(class_1297 entity) {
        if (!(entity instanceof class_3222 player)) {
            throw new IllegalArgumentException("Only supported on server worlds!");
        }
        return player.field_13995.players.stream().filter(other -> other != player).toList();
    }
}
