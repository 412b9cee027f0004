package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;

/**
 * Stand-in for Fabric API's ClientPlayNetworking and the client side of the connection: what the local client
 * sends reaches the integrated server as the local player's; receivers run on the render thread.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        ((PayloadTypeRegistry.Registry) PayloadTypeRegistry.<class_9129>playS2C()).require(type);
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static void send(class_8710 payload) {
        class_310 client = class_310.method_1551();
        class_746 local = client.field_1724;
        if (local == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        for (class_3222 player : client.method_1576().players) {
            if (player.method_5667().equals(local.method_5667())) {
                ServerPlayNetworking.receive(player, payload);
            }
        }
    }

    /** A payload from the server arrives at the local client. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(
                payload.method_56479().comp_2242());
        class_310 client = class_310.method_1551();
        if (handler != null) {
            client.execute(() -> handler.receive(payload, new ClientContext(client, client.field_1724)));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();
    }

    private record ClientContext(class_310 client, class_746 player) implements Context {
    }
}
