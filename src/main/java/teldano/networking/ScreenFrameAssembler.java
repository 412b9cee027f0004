/*
 * Rebuilds a whole frame from one sender's chunks: accept stores each valid chunk under its index
 * and, once every slot of the current sequence is filled and the byte total matches, joins them
 * and returns the frame. The fields carry the partial frame between calls. begin opens a sequence
 * and reset drops it. accept is synchronized, so concurrent callers cannot interleave on that
 * state.
 */
package teldano.networking;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

public final class ScreenFrameAssembler {
    private long sequence;
    private int totalLength;
    private byte[][] chunks;
    private int receivedChunks;
    private int receivedBytes;
    private boolean active;
    private boolean hasSequence;

    public synchronized Optional<CompleteFrame> accept(ScreenStreamPackets.ScreenChunkPayload payload) {
        if (!valid(payload)) return Optional.empty();
        // A different sequence, whether the assembler is idle or mid-frame, starts over. Sequences
        // at or below the last one begun are dropped, compared unsigned: after sequence 5
        // completes, late chunks of 5 or any chunk of 4 return empty instead of reopening a frame.
        if (!active || payload.sequence() != sequence) {
            if (hasSequence && Long.compareUnsigned(payload.sequence(), sequence) <= 0) return Optional.empty();
            begin(payload);
        }
        // Chunks of one sequence must agree on length and count; any disagreement abandons the
        // whole frame.
        if (payload.totalLength() != totalLength || payload.chunkCount() != chunks.length) {
            reset();
            return Optional.empty();
        }

        int index = payload.chunkIndex();
        // A repeated index is ignored so its bytes are not counted twice.
        if (chunks[index] == null) {
            chunks[index] = payload.data();
            receivedChunks++;
            receivedBytes += payload.data().length;
        }
        if (receivedChunks != chunks.length) return Optional.empty();
        // A full count does not prove the declared length. For example, 3 chunks totalling 61,000
        // bytes against a header of 65,000 are discarded.
        if (receivedBytes != totalLength) {
            reset();
            return Optional.empty();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream(totalLength);
        for (byte[] chunk : chunks) output.writeBytes(chunk);
        CompleteFrame frame = new CompleteFrame(sequence, output.toByteArray());
        // reset leaves hasSequence and sequence untouched, so the emitted sequence stays the floor
        // for later chunks.
        reset();
        return Optional.of(frame);
    }

    private static boolean valid(ScreenStreamPackets.ScreenChunkPayload payload) {
        return payload.totalLength() > 0
                && payload.totalLength() <= ScreenStreamPackets.MAX_FRAME_BYTES
                && payload.chunkCount() > 0
                && payload.chunkCount() <= ScreenStreamPackets.MAX_CHUNKS
                && payload.chunkIndex() >= 0
                && payload.chunkIndex() < payload.chunkCount()
                && payload.data().length > 0
                && payload.data().length <= ScreenStreamPackets.MAX_CHUNK_BYTES;
    }

    private void begin(ScreenStreamPackets.ScreenChunkPayload payload) {
        active = true;
        hasSequence = true;
        sequence = payload.sequence();
        totalLength = payload.totalLength();
        chunks = new byte[payload.chunkCount()][];
        receivedChunks = 0;
        receivedBytes = 0;
    }

    private void reset() {
        active = false;
        totalLength = 0;
        chunks = null;
        receivedChunks = 0;
        receivedBytes = 0;
    }

    public record CompleteFrame(long sequence, byte[] png) {
    }
}
