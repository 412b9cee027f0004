/*
 * Streams VM screen frames both ways over the play connection. Outgoing frames, as PNG or raw
 * RGBA, go into a single pending slot guarded by senderLock; a daemon sender thread waits for that
 * slot, throttles to the configured network FPS, encodes RGBA to PNG, validates the result and
 * sends it as chunks. Incoming frames from other players are validated, kept newest-per-owner in
 * pendingFrames, decoded on one daemon worker, then applied to the texture store on the client
 * thread. Per-owner generations discard decodes that finish after remove, and close stops both
 * threads.
 */
package teldano.client.video;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import teldano.networking.PngFrameValidator;
import teldano.networking.ScreenStreamPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScreenStreamClient implements AutoCloseable {
    /**
     * TOO_LARGE also covers frames that fail PNG validation or RGBA encoding, not only oversized
     * ones.
     */
    public enum SendResult {
        SENT,
        TOO_LARGE
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ScreenStreamClient.class);
    private static final int DEFAULT_NETWORK_FPS = 20;
    private final ScreenTextureStore textures;
    /**
     * Latest undecoded frame per remote owner; an older sequence never replaces a newer one
     * waiting here.
     */
    private final Map<UUID, RemoteFrame> pendingFrames = new ConcurrentHashMap<>();
    /**
     * Last sequence shown per owner, so a late decode of an older frame cannot overwrite a newer
     * texture.
     */
    private final Map<UUID, Long> appliedSequences = new ConcurrentHashMap<>();
    /**
     * Bumped by remove; frames captured under an older generation are dropped in apply, and a
     * missing owner counts as generation 0.
     */
    private final Map<UUID, Long> streamGenerations = new ConcurrentHashMap<>();
    /**
     * Keeps at most one decodePendingFrames task queued or running at a time.
     */
    private final AtomicBoolean decoderScheduled = new AtomicBoolean();
    /**
     * Guards pendingLocalFrame and localStreamPaused and is the monitor the sender thread waits
     * on; nextSendAt is touched only by the sender thread.
     */
    private final Object senderLock = new Object();
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Remote VM Frame Decoder");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "VM Screen Network Sender");
        thread.setDaemon(true);
        return thread;
    });
    private final long minimumSendIntervalNanos;
    private volatile boolean closed;
    /**
     * Written by validation in send and by the sender thread; sendRgba returns it because its own
     * frame is encoded later.
     */
    private volatile SendResult lastSendResult = SendResult.SENT;

    /**
     * Single-slot mailbox: a newer frame overwrites an unsent one, so only the latest queued frame
     * goes out.
     */
    private LocalFrame pendingLocalFrame;
    private long nextSendAt;
    private boolean localStreamPaused;

    public ScreenStreamClient(ScreenTextureStore textures) {
        this.textures = textures;
        // Clamped to 0..120 from the teldano.screen.networkFps property; 20 fps gives 50,000,000
        // ns between sends, and 0 removes the wait.
        int configuredFps = Math.max(0, Math.min(120,
                Integer.getInteger("teldano.screen.networkFps", DEFAULT_NETWORK_FPS)));
        this.minimumSendIntervalNanos = configuredFps == 0 ? 0L : 1_000_000_000L / configuredFps;
        // The sender thread starts at once and blocks until a frame is queued.
        sender.execute(this::sendLoop);
    }

    public void registerReceiver() {
        ClientPlayNetworking.registerGlobalReceiver(ScreenStreamPackets.ScreenFramePayload.ID, (payload, context) -> {
            class_310 client = context.client();
            // Drops packets while field_1724 is null and frames whose owner equals its method_5667
            // id, so the local stream is not drawn from incoming packets.
            if (client.field_1724 == null || payload.owner().equals(client.field_1724.method_5667())) {
                return;
            }
            // Accept and immediately release each packet; PNG decoding belongs to
            // the remote-frame worker, not to the client's network handling path.
            submit(payload);
        });
    }

    /** Queues an already-encoded PNG frame for the sender thread. */
    public SendResult send(long sequence, byte[] png) {
        if (png.length == 0 || png.length > ScreenStreamPackets.MAX_FRAME_BYTES
                || !PngFrameValidator.isSafeFramebuffer(png)) {
            // Recording the failure makes later sendRgba calls report TOO_LARGE until the sender
            // thread succeeds.
            lastSendResult = SendResult.TOO_LARGE;
            return SendResult.TOO_LARGE;
        }
        synchronized (senderLock) {
            // Queuing a frame resumes a paused stream.
            localStreamPaused = false;
            pendingLocalFrame = new LocalFrame(sequence, png, null);
            senderLock.notifyAll();
        }
        return SendResult.SENT;
    }

    /** Queues already-captured RGBA; multiplayer encoding stays off the render thread. */
    public SendResult sendRgba(long sequence, RgbaFrame rgba) {
        synchronized (senderLock) {
            localStreamPaused = false;
            pendingLocalFrame = new LocalFrame(sequence, null, rgba);
            senderLock.notifyAll();
        }
        // Reports the previous frame's outcome, since this one is not encoded yet; before any
        // failure this is SENT.
        return lastSendResult;
    }

    /** Stops outgoing frame uploads without closing the receive path. */
    public void pauseLocalStream() {
        synchronized (senderLock) {
            localStreamPaused = true;
            // Dropping the pending frame keeps a frame queued before the pause from going out.
            pendingLocalFrame = null;
            senderLock.notifyAll();
        }
    }

    public void remove(UUID owner) {
        // Bumping the generation first makes decodes already in flight for this owner fail the
        // check in apply.
        streamGenerations.merge(owner, 1L, Long::sum);
        pendingFrames.remove(owner);
        appliedSequences.remove(owner);
        textures.remove(owner);
    }

    private void submit(ScreenStreamPackets.ScreenFramePayload payload) {
        if (closed || !PngFrameValidator.isSafeFramebuffer(payload.png())) {
            return;
        }
        long generation = streamGenerations.getOrDefault(payload.owner(), 0L);
        RemoteFrame incoming = new RemoteFrame(payload.sequence(), payload.png(), generation);
        // Unsigned compare keeps the newer frame: sequence 5 replaces 4 but 3 is ignored, and -1
        // counts as larger than any positive sequence.
        pendingFrames.compute(payload.owner(), (owner, current) -> current == null
                || Long.compareUnsigned(incoming.sequence(), current.sequence()) > 0 ? incoming : current);
        scheduleDecoder();
    }

    private void scheduleDecoder() {
        if (decoderScheduled.compareAndSet(false, true)) {
            decoder.execute(this::decodePendingFrames);
        }
    }

    private void decodePendingFrames() {
        try {
            // Loops until the map is empty, because frames can arrive while a snapshot is decoded.
            while (!closed) {
                ArrayList<Map.Entry<UUID, RemoteFrame>> snapshot = new ArrayList<>(pendingFrames.entrySet());
                if (snapshot.isEmpty()) {
                    return;
                }
                for (Map.Entry<UUID, RemoteFrame> entry : snapshot) {
                    // The conditional remove skips an entry replaced after the snapshot; the
                    // replacement is taken on the next pass.
                    if (pendingFrames.remove(entry.getKey(), entry.getValue())) {
                        decode(entry.getKey(), entry.getValue());
                    }
                }
            }
        } finally {
            // Clearing the flag and rechecking catches a frame submitted after the loop saw an
            // empty map but while the flag was still set, which scheduleDecoder would have
            // ignored.
            decoderScheduled.set(false);
            if (!closed && !pendingFrames.isEmpty()) {
                scheduleDecoder();
            }
        }
    }

    private void decode(UUID owner, RemoteFrame frame) {
        class_1011 image;
        try {
            // Decoding runs on the worker thread; on IOException the frame is dropped after a
            // debug log.
            image = class_1011.method_4309(new ByteArrayInputStream(frame.png()));
        } catch (IOException e) {
            LOGGER.debug("Could not decode remote VM frame", e);
            return;
        }
        // Texture updates run on the client's executor, where the image is either handed to
        // textures or closed.
        class_310.method_1551().execute(() -> apply(owner, frame.sequence(), frame.generation(), image));
    }

    private void apply(UUID owner, long sequence, long generation, class_1011 image) {
        // Each rejection closes the image because it is not handed to textures.
        if (closed || generation != streamGenerations.getOrDefault(owner, 0L)) {
            image.close();
            return;
        }
        Long previous = appliedSequences.get(owner);
        // Equal or older sequences are dropped, using the same unsigned order as submit.
        if (previous != null && Long.compareUnsigned(sequence, previous) <= 0) {
            image.close();
            return;
        }
        textures.update(owner, image);
        appliedSequences.put(owner, sequence);
    }

    private void sendLoop() {
        try {
            while (!closed && !Thread.currentThread().isInterrupted()) {
                LocalFrame frame = awaitLocalFrame();
                if (frame == null) {
                    return;
                }

                // A PNG frame is sent as is; RGBA is encoded here, off the render thread.
                byte[] png = frame.png() != null ? frame.png() : encode(frame.rgba());
                if (png == null || png.length > ScreenStreamPackets.MAX_FRAME_BYTES
                        || !PngFrameValidator.isSafeFramebuffer(png)) {
                    lastSendResult = SendResult.TOO_LARGE;
                    // Failed frames still wait out the interval before the next attempt.
                    nextSendAt = System.nanoTime() + minimumSendIntervalNanos;
                    continue;
                }

                synchronized (senderLock) {
                    // Pause is rechecked under the lock because pauseLocalStream may run during
                    // encoding; continue drops the frame and skips the nextSendAt update.
                    if (localStreamPaused) {
                        continue;
                    }
                    try {
                        for (ScreenStreamPackets.ScreenChunkPayload chunk : ScreenStreamPackets.split(frame.sequence(),
                                png)) {
                            // An IllegalStateException here is caught below, leaving
                            // lastSendResult unchanged.
                            ClientPlayNetworking.send(chunk);
                        }
                        lastSendResult = SendResult.SENT;
                    } catch (IllegalStateException disconnected) {
                        // The play connection disappeared between frames.
                        LOGGER.debug("VM screen frame was dropped because the client disconnected");
                    }
                }
                nextSendAt = System.nanoTime() + minimumSendIntervalNanos;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; shutdownNow interrupts the wait and the loop ends.
            Thread.currentThread().interrupt();
        }
    }

    private byte[] encode(RgbaFrame rgba) {
        if (rgba == null) {
            return null;
        }
        try (class_1011 image = NativeImagePixels.create(rgba)) {
            return image.method_24036();
        } catch (IOException e) {
            LOGGER.debug("Could not encode local VM frame for multiplayer", e);
            return null;
        }
    }

    private LocalFrame awaitLocalFrame() throws InterruptedException {
        synchronized (senderLock) {
            while (!closed) {
                if (pendingLocalFrame == null) {
                    senderLock.wait();
                    continue;
                }
                // Waits out the remaining throttle, and a frame replaced during the wait is the
                // one returned; a delay of 2,500,000 ns becomes wait(2, 500000).
                long delay = nextSendAt - System.nanoTime();
                if (delay <= 0) {
                    LocalFrame frame = pendingLocalFrame;
                    pendingLocalFrame = null;
                    return frame;
                }
                long millis = delay / 1_000_000L;
                int nanos = (int) (delay % 1_000_000L);
                senderLock.wait(millis, nanos);
            }
            // Returns null only once closed, which ends sendLoop.
            return null;
        }
    }

    @Override
    public void close() {
        // Set before waking the sender so awaitLocalFrame sees it and returns null.
        closed = true;
        pendingFrames.clear();
        appliedSequences.clear();
        streamGenerations.clear();
        synchronized (senderLock) {
            pendingLocalFrame = null;
            senderLock.notifyAll();
        }
        // shutdownNow interrupts both workers and discards queued decode tasks.
        decoder.shutdownNow();
        sender.shutdownNow();
    }

    private record LocalFrame(long sequence, byte[] png, RgbaFrame rgba) {}

    private record RemoteFrame(long sequence, byte[] png, long generation) {}
}
