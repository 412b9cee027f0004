package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's PayloadTypeRegistry: the codec of each play payload type, by direction. */
public interface PayloadTypeRegistry<B extends class_2540> {
    static PayloadTypeRegistry<class_9129> playC2S() {
        return Registry.C2S;
    }

    static PayloadTypeRegistry<class_9129> playS2C() {
        return Registry.S2C;
    }

    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id,
            class_9139<? super B, T> codec);

    /** One direction's types. Like Fabric, it refuses a type registered twice, and payloads of unknown types. */
    final class Registry implements PayloadTypeRegistry<class_9129> {
        static final Registry C2S = new Registry();
        static final Registry S2C = new Registry();
        private final Map<class_2960, class_9139<? super class_9129, ?>> codecs = new ConcurrentHashMap<>();

        @Override
        public <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(
                class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
            if (codecs.putIfAbsent(id.comp_2242(), codec) != null) {
                throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered!");
            }
            return new class_8710.class_9155<>(id, codec);
        }

        public void require(class_8710.class_9154<?> id) {
            if (!codecs.containsKey(id.comp_2242())) {
                throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                        + id.comp_2242() + "\"");
            }
        }

        /** Writes the payload with its type's codec and reads it back, as the connection does. */
        @SuppressWarnings("unchecked")
        public <T extends class_8710> T transfer(T payload) {
            require(payload.method_56479());
            class_9139<class_9129, T> codec = (class_9139<class_9129, T>) codecs.get(payload.method_56479().comp_2242());
            class_9129 buf = new class_9129();
            codec.encode(buf, payload);
            return codec.decode(buf);
        }
    }
}
