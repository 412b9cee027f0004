package net.fabricmc.fabric.api.networking.v1;

import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's ServerPlayNetworking and the server side of the connection. Receivers run on the
 * server thread with the sending player. What the server sends the local player reaches the local client's
 * receivers; for any other player it prints one line and keeps the payload on that player's connection.
 */
public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.Registry.C2S.require(type);
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.Registry.S2C.transfer(payload);
        class_746 local = class_310.method_1551().field_1724;
        if (local != null && local.method_5667().equals(player.method_5667())) {
            ClientPlayNetworking.receive(received);
            return;
        }
        player.field_13987.received.add(received);
        System.out.println("[server] to " + player.name + ": " + describe(received));
    }

    /** A payload from the client of {@code sender} arrives at the server. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 sender, class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.Registry.C2S.transfer(payload);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(
                payload.method_56479().comp_2242());
        if (handler != null) {
            sender.field_13995.execute(() -> handler.receive(received, new ServerContext(sender.field_13995, sender)));
        }
    }

    private static String describe(class_8710 payload) {
        StringBuilder line = new StringBuilder(payload.method_56479().comp_2242().toString());
        for (RecordComponent component : payload.getClass().getRecordComponents()) {
            try {
                Object value = component.getAccessor().invoke(payload);
                line.append(' ').append(component.getName()).append('=')
                        .append(value instanceof byte[] bytes ? bytes.length + " bytes" : value);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return line.toString();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        class_3222 player();
    }

    private record ServerContext(MinecraftServer server, class_3222 player) implements Context {
    }
}
