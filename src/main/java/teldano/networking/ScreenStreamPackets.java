/*
 * Defines the two screen-stream payloads and splits a frame's bytes into chunks. split cuts an
 * image of up to MAX_FRAME_BYTES into slices of at most MAX_CHUNK_BYTES, which
 * ScreenFrameAssembler rejoins. ScreenChunkPayload carries one slice from client to server, and
 * ScreenFramePayload carries a whole frame with its owner's UUID back to clients. Each payload
 * pairs an ID built from a PacketList entry with a codec whose decode reads fields in the order
 * encode writes them.
 */
package teldano.networking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ScreenStreamPackets {
    public static final int MAX_CHUNK_BYTES = 30_000;
    public static final int MAX_FRAME_BYTES = 980_000;
    /**
     * 33 chunks of 30,000 bytes cover 990,000 bytes, enough for the largest allowed frame, since
     * 980,000 / 30,000 rounds up to 33.
     */
    public static final int MAX_CHUNKS = 33;

    private ScreenStreamPackets() {
    }

    public static List<ScreenChunkPayload> split(long sequence, byte[] png) {
        // An empty or oversized input yields no chunks, so the caller has nothing to send.
        if (png.length == 0 || png.length > MAX_FRAME_BYTES) return List.of();
        // Ceiling division: 65,000 bytes gives (65,000 + 29,999) / 30,000 = 3 chunks, the last
        // holding bytes 60,000 to 65,000.
        int chunkCount = (png.length + MAX_CHUNK_BYTES - 1) / MAX_CHUNK_BYTES;
        List<ScreenChunkPayload> result = new ArrayList<>(chunkCount);
        for (int index = 0; index < chunkCount; index++) {
            int from = index * MAX_CHUNK_BYTES;
            int to = Math.min(png.length, from + MAX_CHUNK_BYTES);
            // Every chunk repeats the full length and count, so the assembler can size its slots
            // from whichever chunk arrives first. copyOfRange gives each chunk its own array.
            result.add(new ScreenChunkPayload(sequence, png.length, index, chunkCount,
                    Arrays.copyOfRange(png, from, to)));
        }
        return result;
    }

    public record ScreenChunkPayload(long sequence, int totalLength, int chunkIndex, int chunkCount, byte[] data)
            implements class_8710 {
        public static final class_9154<ScreenChunkPayload> ID = new class_9154<ScreenChunkPayload>(PacketList.C2S_SCREEN);
        public static final class_9139<class_9129, ScreenChunkPayload> CODEC =
                new class_9139<class_9129, ScreenChunkPayload>() {
                    @Override
                    public void encode(class_9129 buf, ScreenChunkPayload payload) {
                        buf.method_10791(payload.sequence);
                        buf.method_10804(payload.totalLength);
                        buf.method_10804(payload.chunkIndex);
                        buf.method_10804(payload.chunkCount);
                        buf.method_10813(payload.data);
                    }

                    @Override
                    public ScreenChunkPayload decode(class_9129 buf) {
                        // Java evaluates constructor arguments left to right, so these reads
                        // follow encode's write order. Reordering either side would shift every
                        // field.
                        return new ScreenChunkPayload(buf.method_10792(), buf.method_10816(), buf.method_10816(),
                                buf.method_10816(), buf.method_10803(MAX_CHUNK_BYTES));
                    }
                };

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record ScreenFramePayload(UUID owner, long sequence, byte[] png) implements class_8710 {
        public static final class_9154<ScreenFramePayload> ID = new class_9154<ScreenFramePayload>(PacketList.S2C_SCREEN);
        public static final class_9139<class_9129, ScreenFramePayload> CODEC =
                new class_9139<class_9129, ScreenFramePayload>() {
                    @Override
                    public void encode(class_9129 buf, ScreenFramePayload payload) {
                        buf.method_10797(payload.owner);
                        buf.method_10791(payload.sequence);
                        buf.method_10813(payload.png);
                    }

                    @Override
                    public ScreenFramePayload decode(class_9129 buf) {
                        // Reads mirror encode's order (UUID, sequence, then image bytes) and pass
                        // MAX_FRAME_BYTES here rather than the chunk limit.
                        return new ScreenFramePayload(buf.method_10790(), buf.method_10792(),
                                buf.method_10803(MAX_FRAME_BYTES));
                    }
                };

        @Override
        public class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
