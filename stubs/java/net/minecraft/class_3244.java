package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a player's connection on the server.
 * For a player other than the local one it keeps what the server sent, as that player's client would get it.
 */
public class class_3244 {
    public final class_3222 field_14140;
    public final List<class_8710> received = new CopyOnWriteArrayList<>();

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }
}
