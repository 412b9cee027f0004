package teldano.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import teldano.networking.ScreenStreamPackets.ScreenChunkPayload;

class ScreenStreamRulesTest {
    private static final byte[] FRAME = new byte[70_000];

    static {
        Arrays.fill(FRAME, (byte) 7);
        FRAME[0] = 1;
    }

    @Test
    void framesSplitIntoChunksOfAtMost30000Bytes() {
        List<ScreenChunkPayload> chunks = ScreenStreamPackets.split(4, FRAME);
        assertEquals(List.of(30_000, 30_000, 10_000), chunks.stream().map(chunk -> chunk.data().length).toList());
        assertEquals(List.of(), ScreenStreamPackets.split(4, new byte[0]));
        assertEquals(List.of(), ScreenStreamPackets.split(4, new byte[ScreenStreamPackets.MAX_FRAME_BYTES + 1]));
    }

    @Test
    void chunksOutOfOrderAndDuplicatedMakeOneFrame() {
        ScreenFrameAssembler assembler = new ScreenFrameAssembler();
        List<ScreenChunkPayload> chunks = ScreenStreamPackets.split(4, FRAME);
        assertFalse(assembler.accept(chunks.get(2)).isPresent());
        assertFalse(assembler.accept(chunks.get(2)).isPresent());
        assertFalse(assembler.accept(chunks.get(0)).isPresent());
        Optional<ScreenFrameAssembler.CompleteFrame> frame = assembler.accept(chunks.get(1));
        assertArrayEquals(FRAME, frame.orElseThrow().png());
        assertEquals(4, frame.get().sequence());
    }

    @Test
    void staleSequencesAreDroppedInUnsignedOrder() {
        ScreenFrameAssembler assembler = new ScreenFrameAssembler();
        assertTrue(assembler.accept(ScreenStreamPackets.split(-1, new byte[10]).get(0)).isPresent());
        assertFalse(assembler.accept(ScreenStreamPackets.split(5, new byte[10]).get(0)).isPresent());
        assertFalse(assembler.accept(ScreenStreamPackets.split(-1, new byte[10]).get(0)).isPresent());
    }

    @Test
    void aChunkThatDisagreesWithItsFrameResetsIt() {
        ScreenFrameAssembler assembler = new ScreenFrameAssembler();
        List<ScreenChunkPayload> chunks = ScreenStreamPackets.split(4, FRAME);
        assembler.accept(chunks.get(0));
        ScreenChunkPayload otherTotal = chunks.get(1);
        assertFalse(assembler.accept(new ScreenChunkPayload(4, 69_999, 1, 3, otherTotal.data())).isPresent());
        // The frame started over: the two remaining chunks no longer complete it.
        assertFalse(assembler.accept(chunks.get(1)).isPresent());
        assertFalse(assembler.accept(chunks.get(2)).isPresent());
    }

    @Test
    void pngHeadersBeyondTheLimitsAreRefused() {
        assertTrue(PngFrameValidator.isSafeFramebuffer(header(3000, 3000)));
        assertFalse(PngFrameValidator.isSafeFramebuffer(header(3001, 3000)));
        assertFalse(PngFrameValidator.isSafeFramebuffer(header(4097, 1)));
        assertFalse(PngFrameValidator.isSafeFramebuffer(header(1, 4097)));
        byte[] notPng = header(1, 1);
        notPng[1] = 'X';
        assertFalse(PngFrameValidator.isSafeFramebuffer(notPng));
    }

    private static byte[] header(int width, int height) {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 0, 0, 0, 0, 0};
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        return png;
    }
}
