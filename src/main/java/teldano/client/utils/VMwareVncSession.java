/*
 * Keeps one RFB (VNC) client connection to a no-authentication server. It turns that connection
 * into captured RGBA frames and into keyboard and pointer input. captureFrame asks for an update
 * and reads server messages until a framebuffer update arrives. It decodes raw and copy rectangles
 * into a locally kept RGBA buffer and returns a copy of it. The input methods convert set-1 scan
 * codes and relative mouse motion into key and pointer events, tracking pressed keys and the
 * pointer position so releaseAll can undo them. Each I/O failure is reported, the connection is
 * closed and its state reset, and the next call reconnects and runs a fresh handshake.
 */
package teldano.client.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import teldano.client.video.CaptureLayer;
import teldano.client.video.CapturedFrame;

/**
 * Methods may be called from different threads. readLock serializes frame decoding, writeLock
 * serializes outgoing messages and input state, and connectionLock guards connecting and teardown.
 * close takes readLock before connectionLock, and no method takes connectionLock and then
 * readLock.
 */
final class VMwareVncSession implements AutoCloseable {
    /**
     * Length of the server's version banner, the same length as the reply written in negotiate.
     */
    private static final int RFB_VERSION_LENGTH = 12;
    private static final int SECURITY_NONE = 1;
    private static final int ENCODING_RAW = 0;
    private static final int ENCODING_COPY_RECT = 1;
    private static final int ENCODING_DESKTOP_SIZE = -223;
    private static final int ENCODING_LAST_RECT = -224;
    private static final int MAX_DIMENSION = 8192;
    /**
     * Read timeout for every blocking read, so a capture on a desktop with nothing to update
     * returns after about 250 ms instead of blocking.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 250;

    private final String host;
    private final int port;
    private final Object connectionLock = new Object();
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    /**
     * Key symbols sent as pressed and not yet released; guarded by writeLock and emptied by
     * releaseAll and close.
     */
    private final Set<Integer> pressedKeySyms = new HashSet<>();

    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Framebuffer size from ServerInit or a DesktopSize rectangle, 0 while disconnected; it is
     * also the extent of every update request and the bound for the pointer.
     */
    private volatile int width;
    private volatile int height;
    /**
     * Decoded framebuffer with 4 bytes per pixel in R, G, B, A order, row-major with width pixels
     * per row; replaced on every size change.
     */
    private byte[] rgba;
    private boolean receivedFrame;
    /**
     * True from reading a server message's type byte until that message is fully consumed, so a
     * timeout between messages can be told apart from one inside a message.
     */
    private boolean readingMessage;
    /**
     * Set by an 0xE0 prefix and consumed by the next scan code, even one that arrives in a later
     * sendScancodes call.
     */
    private boolean extendedScanCode;
    /**
     * Guest pointer position kept as a fraction, so small scaled deltas add up instead of being
     * lost to rounding.
     */
    private double pointerX;
    private double pointerY;

    VMwareVncSession(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Returns a copy of the current framebuffer tagged with layer, or null if no frame has arrived
     * yet or the connection failed.
     */
    CapturedFrame captureFrame(CaptureLayer layer) {
        try {
            ensureConnected();
            synchronized (readLock) {
                // Until a frame has been received the request is non-incremental, so the server
                // sends the whole screen; later requests ask only for changes.
                requestFramebufferUpdate(receivedFrame);
                try {
                    readUntilFramebufferUpdate();
                } catch (SocketTimeoutException timeout) {
                    // An idle desktop sends no update; once a frame has been
                    // received, the last one is reused instead of failing.
                    // A timeout inside a message leaves the stream unreadable.
                    if (!receivedFrame || readingMessage) {
                        throw timeout;
                    }
                }
                if (!receivedFrame || rgba == null || width <= 0 || height <= 0) {
                    return null;
                }
                // A copy is returned so that later decoding into rgba cannot alter a frame the
                // caller holds.
                return CapturedFrame.rgba(layer, width, height, rgba.clone());
            }
        } catch (IOException exception) {
            BackendErrorReporter.reportRateLimited("VMware VNC", "receiving a framebuffer", exception);
            // Closing resets receivedFrame, so the next capture reconnects and asks for a full
            // frame again.
            close();
            return null;
        }
    }

    /**
     * Each entry is one byte of set-1 scan code: 0xE0 marks the next code as extended and bit 7
     * marks a release. For [0xE0, 0xC8], the prefix sets the flag, then 0xC8 gives keyDown false
     * and extended scan 0x48, which maps to 0xFF52 and is sent as a release.
     */
    void sendScancodes(List<Integer> scancodes) {
        if (scancodes == null || scancodes.isEmpty()) {
            return;
        }
        try {
            ensureConnected();
            synchronized (writeLock) {
                for (int value : scancodes) {
                    // Only the low byte counts, so 0x1E and 0x11E both mean scan code 0x1E.
                    int code = value & 0xFF;
                    if (code == 0xE0) {
                        extendedScanCode = true;
                        continue;
                    }
                    boolean keyDown = (code & 0x80) == 0;
                    int keySym = keySymForSet1ScanCode(code & 0x7F, extendedScanCode);
                    // Cleared even when the code maps to nothing, so a prefix affects only the
                    // code right after it.
                    extendedScanCode = false;
                    // Unmapped codes yield keySym 0 and are dropped without sending a message.
                    if (keySym != 0) {
                        sendKeyEvent(keySym, keyDown);
                    }
                }
                // sendKeyEvent only buffers events; this single flush sends the whole batch.
                output.flush();
            }
        } catch (IOException exception) {
            BackendErrorReporter.reportRateLimited("VMware VNC", "sending keyboard input", exception);
            close();
        }
    }

    /**
     * Moves the pointer by unscaled deltas, because zero source sizes make scaleDelta pass deltas
     * through.
     */
    void sendMouseEvent(int deltaX, int deltaY, int wheel, int buttons) {
        sendMouseEvent(deltaX, deltaY, wheel, buttons, 0, 0);
    }

    /**
     * Relative motion measured on a sourceWidth by sourceHeight surface is scaled to the guest
     * framebuffer, added to the stored position and clamped inside it. For deltaX 10 with
     * sourceWidth 1920 and width 960, the pointer moves 5.0 guest pixels; a pointer at 955.0 ends
     * at 959.0, the last column.
     */
    void sendMouseEvent(
        int deltaX,
        int deltaY,
        int wheel,
        int buttons,
        int sourceWidth,
        int sourceHeight
    ) {
        try {
            ensureConnected();
            synchronized (writeLock) {
                pointerX = clamp(
                    pointerX + scaleDelta(deltaX, sourceWidth, width),
                    0,
                    Math.max(0, width - 1)
                );
                pointerY = clamp(
                    pointerY + scaleDelta(deltaY, sourceHeight, height),
                    0,
                    Math.max(0, height - 1)
                );
                // Input buttons with values 1, 2 and 4 become VNC mask values 1, 4 and 2.
                int baseMask = toVncPointerMask(buttons);
                // The button state is sent once even with no motion or wheel, so button presses
                // and releases reach the server.
                sendPointerEvent(baseMask, (int) Math.round(pointerX), (int) Math.round(pointerY));
                // Each wheel unit is a press and release of a wheel button while the other buttons
                // stay held. Wheel -3 sends three pairs using mask bit 4 (value 16), and at most
                // 32 pairs are sent.
                int wheelSteps = Math.min(32, Math.abs(wheel));
                int wheelMask = wheel > 0 ? (1 << 3) : (1 << 4);
                for (int step = 0; step < wheelSteps; step++) {
                    sendPointerEvent(baseMask | wheelMask, (int) Math.round(pointerX), (int) Math.round(pointerY));
                    sendPointerEvent(baseMask, (int) Math.round(pointerX), (int) Math.round(pointerY));
                }
                output.flush();
            }
        } catch (IOException exception) {
            BackendErrorReporter.reportRateLimited("VMware VNC", "sending mouse input", exception);
            close();
        }
    }

    /**
     * Releases every key this session recorded as pressed and sends a pointer event with no
     * buttons, so the guest is left with no held input.
     */
    void releaseAll() {
        try {
            ensureConnected();
            synchronized (writeLock) {
                // A copy is iterated because sendKeyEvent removes each released key from
                // pressedKeySyms during the loop.
                for (int keySym : Set.copyOf(pressedKeySyms)) {
                    sendKeyEvent(keySym, false);
                }
                pressedKeySyms.clear();
                sendPointerEvent(0, (int) Math.round(pointerX), (int) Math.round(pointerY));
                output.flush();
            }
        } catch (IOException exception) {
            BackendErrorReporter.reportRateLimited("VMware VNC", "releasing input state", exception);
            close();
        }
    }

    /**
     * Works on an already closed session too: the socket is then null and only the fields are
     * reset.
     */
    @Override
    public void close() {
        Socket oldSocket;
        // Waits for a frame being decoded on another thread, which uses this state.
        synchronized (readLock) {
            synchronized (connectionLock) {
                // The socket itself is closed outside the locks, after the state is cleared, so no
                // lock is held while it closes.
                oldSocket = socket;
                socket = null;
                input = null;
                output = null;
                rgba = null;
                receivedFrame = false;
                width = 0;
                height = 0;
                pointerX = 0;
                pointerY = 0;
                extendedScanCode = false;
            }
        }
        // Cleared under writeLock, the lock under which sendKeyEvent updates the set.
        synchronized (writeLock) {
            pressedKeySyms.clear();
        }
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reuses an open socket; otherwise it connects and runs the full handshake. The new socket and
     * streams are published only after negotiation succeeds, so a failed attempt leaves the
     * session closed.
     */
    private void ensureConnected() throws IOException {
        synchronized (connectionLock) {
            if (socket != null && socket.isConnected() && !socket.isClosed()) {
                return;
            }

            Socket newSocket = new Socket();
            newSocket.setTcpNoDelay(true);
            newSocket.connect(new InetSocketAddress(host, port), 750);
            // Set before negotiate, so each handshake read also fails after 250 ms.
            newSocket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            DataInputStream newInput = new DataInputStream(newSocket.getInputStream());
            DataOutputStream newOutput = new DataOutputStream(newSocket.getOutputStream());

            try {
                negotiate(newInput, newOutput);
                socket = newSocket;
                input = newInput;
                output = newOutput;
            } catch (IOException exception) {
                try {
                    newSocket.close();
                } catch (IOException ignored) {
                }
                throw exception;
            }
        }
    }

    /**
     * Runs the RFB 3.8 handshake with the None security type, then sends this client's pixel
     * format and encodings. Any unexpected answer raises IOException, and ensureConnected then
     * closes the new socket.
     */
    private void negotiate(DataInputStream newInput, DataOutputStream newOutput) throws IOException {
        byte[] banner = new byte[RFB_VERSION_LENGTH];
        newInput.readFully(banner);
        String serverVersion = new String(banner, StandardCharsets.US_ASCII);
        // Only the prefix is checked; the reply asks for version 3.8 whatever version the server
        // offers.
        if (!serverVersion.startsWith("RFB ")) {
            throw new IOException("VMware VNC did not return an RFB banner");
        }

        newOutput.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
        newOutput.flush();

        int securityTypeCount = newInput.readUnsignedByte();
        // A count of zero means the server refused, and a reason string follows.
        if (securityTypeCount == 0) {
            throw new IOException("VMware VNC refused the connection: " + readFailureReason(newInput));
        }
        boolean supportsNone = false;
        for (int index = 0; index < securityTypeCount; index++) {
            supportsNone |= newInput.readUnsignedByte() == SECURITY_NONE;
        }
        if (!supportsNone) {
            throw new IOException("VMware VNC requires a password; this backend only accepts loopback no-auth VNC");
        }

        newOutput.writeByte(SECURITY_NONE);
        newOutput.flush();
        // A nonzero security result is followed by a reason string.
        if (newInput.readInt() != 0) {
            throw new IOException("VMware VNC security negotiation failed: " + readFailureReason(newInput));
        }

        // ClientInit with the shared flag set, asking the server to keep other clients connected.
        newOutput.writeByte(1);
        newOutput.flush();
        width = newInput.readUnsignedShort();
        height = newInput.readUnsignedShort();
        ensureFramebufferSize(width, height);
        // The server's own pixel format is read and ignored, since setPixelFormat replaces it.
        byte[] serverPixelFormat = new byte[16];
        newInput.readFully(serverPixelFormat);
        int desktopNameLength = newInput.readInt();
        if (desktopNameLength < 0 || desktopNameLength > 1_048_576) {
            throw new IOException("Invalid VMware VNC desktop name length");
        }
        newInput.skipNBytes(desktopNameLength);

        setPixelFormat(newOutput);
        setEncodings(newOutput);
        newOutput.flush();
    }

    /**
     * Sends FramebufferUpdateRequest (type 3) for the whole framebuffer; writeLock keeps its bytes
     * from interleaving with input messages from other threads.
     */
    private void requestFramebufferUpdate(boolean incremental) throws IOException {
        synchronized (writeLock) {
            DataOutputStream currentOutput = requireOutput();
            currentOutput.writeByte(3);
            currentOutput.writeByte(incremental ? 1 : 0);
            currentOutput.writeShort(0);
            currentOutput.writeShort(0);
            currentOutput.writeShort(width);
            currentOutput.writeShort(height);
            currentOutput.flush();
        }
    }

    /**
     * Reads server messages until one framebuffer update has been applied, skipping color map,
     * bell and clipboard messages. Other message types cannot be skipped because their length is
     * unknown here, so they end the connection.
     */
    private void readUntilFramebufferUpdate() throws IOException {
        DataInputStream currentInput = requireInput();
        for (;;) {
            // Cleared before each type byte is read, so a timeout while waiting for the next
            // message can be recovered in captureFrame.
            readingMessage = false;
            int messageType = currentInput.readUnsignedByte();
            readingMessage = true;
            switch (messageType) {
                case 0 -> {
                    readFramebufferUpdate(currentInput);
                    return;
                }
                case 1 -> skipColorMap(currentInput);
                case 2 -> {
                    // Bell message: no payload to read.
                }
                case 3 -> skipServerCutText(currentInput);
                default -> throw new IOException("Unsupported VMware VNC server message " + messageType);
            }
        }
    }

    /**
     * Applies each rectangle of one update to rgba in order; the first byte read is padding.
     */
    private void readFramebufferUpdate(DataInputStream currentInput) throws IOException {
        currentInput.readUnsignedByte();
        int rectangleCount = currentInput.readUnsignedShort();
        boolean updated = false;
        for (int index = 0; index < rectangleCount; index++) {
            int x = currentInput.readUnsignedShort();
            int y = currentInput.readUnsignedShort();
            int rectangleWidth = currentInput.readUnsignedShort();
            int rectangleHeight = currentInput.readUnsignedShort();
            int encoding = currentInput.readInt();
            if (encoding == ENCODING_RAW) {
                readRawRectangle(currentInput, x, y, rectangleWidth, rectangleHeight);
                updated = true;
            } else if (encoding == ENCODING_COPY_RECT) {
                // CopyRect carries only a source position; the pixels come from rgba itself.
                int sourceX = currentInput.readUnsignedShort();
                int sourceY = currentInput.readUnsignedShort();
                copyRectangle(sourceX, sourceY, x, y, rectangleWidth, rectangleHeight);
                updated = true;
            } else if (encoding == ENCODING_DESKTOP_SIZE) {
                // A resize allocates a new zero-filled buffer and recentres the pointer; later
                // rectangles paint into it.
                ensureFramebufferSize(rectangleWidth, rectangleHeight);
                updated = true;
            } else if (encoding == ENCODING_LAST_RECT) {
                // LastRect ends the update early, which lets a server send a rectangle count it
                // did not know in advance.
                break;
            } else {
                throw new IOException("Unsupported VMware VNC encoding " + encoding);
            }
        }
        // Only rectangles that changed something mark a frame as received; an empty update leaves
        // receivedFrame as it was.
        receivedFrame |= updated;
    }

    /**
     * Copies raw pixels row by row into rgba. With width 800, x 10 and y 2, row 0 starts at byte
     * (2 * 800 + 10) * 4 = 6440.
     */
    private void readRawRectangle(
        DataInputStream currentInput,
        int x,
        int y,
        int rectangleWidth,
        int rectangleHeight
    ) throws IOException {
        validateRectangle(x, y, rectangleWidth, rectangleHeight);
        // A rectangle with zero width or height reads no pixel bytes and leaves rgba untouched.
        byte[] sourceRow = new byte[rectangleWidth * 4];
        for (int row = 0; row < rectangleHeight; row++) {
            currentInput.readFully(sourceRow);
            int target = ((y + row) * width + x) * 4;
            // setPixelFormat places red at shift 16, green at 8 and blue at 0 of a little-endian
            // 32-bit value, so byte 2 of each pixel is red and byte 0 is blue.
            for (int column = 0, source = 0; column < rectangleWidth; column++, source += 4) {
                // Pixels arrive as little-endian BGRX.
                rgba[target++] = sourceRow[source + 2];
                rgba[target++] = sourceRow[source + 1];
                rgba[target++] = sourceRow[source];
                // With a depth of 24 the fourth byte carries no colour, so alpha is set opaque.
                rgba[target++] = (byte) 0xFF;
            }
        }
    }

    /**
     * Copies a rectangle within rgba row by row. When the target lies below the source, rows go
     * from bottom to top so rows not yet read are not overwritten. For source y 0, target y 1 and
     * height 3, rows 2, 1 and 0 are copied in that order. System.arraycopy handles overlap within
     * a row.
     */
    private void copyRectangle(
        int sourceX,
        int sourceY,
        int targetX,
        int targetY,
        int rectangleWidth,
        int rectangleHeight
    ) throws IOException {
        validateRectangle(sourceX, sourceY, rectangleWidth, rectangleHeight);
        validateRectangle(targetX, targetY, rectangleWidth, rectangleHeight);

        int firstRow;
        int rowIncrement;
        if (targetY > sourceY) {
            firstRow = rectangleHeight - 1;
            rowIncrement = -1;
        } else {
            firstRow = 0;
            rowIncrement = 1;
        }
        // The bounds test ends both directions: counting down stops below 0 and counting up stops
        // at rectangleHeight.
        for (
            int offset = firstRow;
            offset >= 0 && offset < rectangleHeight;
            offset += rowIncrement
        ) {
            int source = ((sourceY + offset) * width + sourceX) * 4;
            int target = ((targetY + offset) * width + targetX) * 4;
            System.arraycopy(rgba, source, rgba, target, rectangleWidth * 4);
        }
    }

    /**
     * Validates a new size and reallocates rgba only when the size differs or no buffer exists,
     * which also drops the last frame and centres the pointer. With MAX_DIMENSION at 8192 the
     * largest buffer is 8192 * 8192 * 4 = 268,435,456 bytes.
     */
    private void ensureFramebufferSize(int newWidth, int newHeight) throws IOException {
        if (newWidth <= 0 || newHeight <= 0 || newWidth > MAX_DIMENSION || newHeight > MAX_DIMENSION) {
            throw new IOException("Unsupported VMware VNC framebuffer size " + newWidth + "x" + newHeight);
        }
        long bytes = (long) newWidth * newHeight * 4L;
        if (bytes > Integer.MAX_VALUE) {
            throw new IOException("VMware VNC framebuffer is too large");
        }
        if (rgba == null || newWidth != width || newHeight != height) {
            rgba = new byte[(int) bytes];
            receivedFrame = false;
            // A 1024 by 768 framebuffer puts the pointer at 512.0, 384.0.
            pointerX = newWidth / 2.0;
            pointerY = newHeight / 2.0;
        }
        width = newWidth;
        height = newHeight;
    }

    /**
     * Coordinates come from unsigned 16-bit fields, so these sums cannot overflow an int.
     */
    private void validateRectangle(int x, int y, int rectangleWidth, int rectangleHeight) throws IOException {
        if (
            x < 0
                || y < 0
                || rectangleWidth < 0
                || rectangleHeight < 0
                || x + rectangleWidth > width
                || y + rectangleHeight > height
        ) {
            throw new IOException("Invalid VMware VNC framebuffer rectangle");
        }
    }

    /**
     * Writes a KeyEvent (type 4) without flushing and records the key in pressedKeySyms. Callers
     * hold writeLock and flush afterwards.
     */
    private void sendKeyEvent(int keySym, boolean keyDown) throws IOException {
        DataOutputStream currentOutput = requireOutput();
        currentOutput.writeByte(4);
        currentOutput.writeByte(keyDown ? 1 : 0);
        currentOutput.writeShort(0);
        currentOutput.writeInt(keySym);
        if (keyDown) {
            pressedKeySyms.add(keySym);
        } else {
            pressedKeySyms.remove(keySym);
        }
    }

    /**
     * Writes a PointerEvent (type 5) without flushing; coordinates are clamped again against the
     * current framebuffer size.
     */
    private void sendPointerEvent(int mask, int x, int y) throws IOException {
        DataOutputStream currentOutput = requireOutput();
        currentOutput.writeByte(5);
        currentOutput.writeByte(mask & 0xFF);
        currentOutput.writeShort(clamp(x, 0, Math.max(0, width - 1)));
        currentOutput.writeShort(clamp(y, 0, Math.max(0, height - 1)));
    }

    /**
     * Asks for 32 bits per pixel, depth 24, little-endian true colour, 255 levels per channel, and
     * red, green and blue shifts of 16, 8 and 0. readRawRectangle relies on exactly this layout.
     */
    private static void setPixelFormat(DataOutputStream output) throws IOException {
        output.writeByte(0);
        output.write(new byte[3]);
        output.writeByte(32);
        output.writeByte(24);
        output.writeByte(0);
        output.writeByte(1);
        output.writeShort(255);
        output.writeShort(255);
        output.writeShort(255);
        output.writeByte(16);
        output.writeByte(8);
        output.writeByte(0);
        output.write(new byte[3]);
    }

    /**
     * Advertises raw, CopyRect and DesktopSize. readFramebufferUpdate rejects any other encoding
     * the server sends, except LastRect.
     */
    private static void setEncodings(DataOutputStream output) throws IOException {
        output.writeByte(2);
        output.writeByte(0);
        output.writeShort(3);
        output.writeInt(ENCODING_RAW);
        output.writeInt(ENCODING_COPY_RECT);
        output.writeInt(ENCODING_DESKTOP_SIZE);
    }

    /**
     * Skips a SetColourMapEntries message: a padding byte, the first colour index, and then a
     * count of entries of 6 bytes each.
     */
    private static void skipColorMap(DataInputStream input) throws IOException {
        input.readUnsignedByte();
        input.readUnsignedShort();
        int colourCount = input.readUnsignedShort();
        input.skipNBytes(colourCount * 6L);
    }

    /**
     * Skips ServerCutText: 3 padding bytes, then text of up to 16 MiB. A longer or negative length
     * ends the connection.
     */
    private static void skipServerCutText(DataInputStream input) throws IOException {
        input.skipNBytes(3L);
        int length = input.readInt();
        if (length < 0 || length > 16 * 1024 * 1024) {
            throw new IOException("Invalid VMware VNC clipboard length");
        }
        input.skipNBytes(length);
    }

    /**
     * Reads a length-prefixed reason string. An implausible length or the end of the stream gives
     * a fixed text, so the caller's IOException still carries a message.
     */
    private static String readFailureReason(DataInputStream input) throws IOException {
        try {
            int length = input.readInt();
            if (length < 0 || length > 16_384) {
                return "unknown reason";
            }
            byte[] value = input.readNBytes(length);
            return new String(value, StandardCharsets.UTF_8);
        } catch (EOFException ignored) {
            return "unknown reason";
        }
    }

    /**
     * Reads the field once into a local and turns a closed session into an IOException, which
     * callers handle by reporting and closing.
     */
    private DataInputStream requireInput() throws IOException {
        DataInputStream currentInput = input;
        if (currentInput == null) {
            throw new IOException("VMware VNC connection is closed");
        }
        return currentInput;
    }

    private DataOutputStream requireOutput() throws IOException {
        DataOutputStream currentOutput = output;
        if (currentOutput == null) {
            throw new IOException("VMware VNC connection is closed");
        }
        return currentOutput;
    }

    /**
     * Bits other than the lowest three are dropped.
     */
    private static int toVncPointerMask(int originalMask) {
        int result = 0;
        if ((originalMask & 1) != 0) {
            result |= 1;
        }
        if ((originalMask & 2) != 0) {
            result |= 4;
        }
        if ((originalMask & 4) != 0) {
            result |= 2;
        }
        return result;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Returns delta in guest pixels; when either size is missing or zero, delta passes through
     * unchanged.
     */
    private static double scaleDelta(int delta, int sourceSize, int guestSize) {
        if (sourceSize <= 0 || guestSize <= 0) {
            return delta;
        }
        return delta * ((double) guestSize / sourceSize);
    }

    /**
     * Maps a set-1 scan code, without its release bit, to a keysym, with a separate table for
     * codes after an 0xE0 prefix; 0 means no mapping. For example, 0x1E gives 'a' and extended
     * 0x48 gives 0xFF52.
     */
    static int keySymForSet1ScanCode(int scanCode, boolean extended) {
        if (extended) {
            return switch (scanCode) {
                case 0x1C -> 0xFF8D;
                case 0x1D -> 0xFFE4;
                case 0x35 -> 0xFFAF;
                case 0x38 -> 0xFFEA;
                case 0x47 -> 0xFF50;
                case 0x48 -> 0xFF52;
                case 0x49 -> 0xFF55;
                case 0x4B -> 0xFF51;
                case 0x4D -> 0xFF53;
                case 0x4F -> 0xFF57;
                case 0x50 -> 0xFF54;
                case 0x51 -> 0xFF56;
                case 0x52 -> 0xFF63;
                case 0x53 -> 0xFFFF;
                case 0x5B -> 0xFFE7;
                case 0x5C -> 0xFFE8;
                case 0x5D -> 0xFF67;
                default -> 0;
            };
        }
        // Codes absent from this table, such as 0x54 to 0x56, return 0.
        return switch (scanCode) {
            case 0x01 -> 0xFF1B;
            case 0x02 -> '1';
            case 0x03 -> '2';
            case 0x04 -> '3';
            case 0x05 -> '4';
            case 0x06 -> '5';
            case 0x07 -> '6';
            case 0x08 -> '7';
            case 0x09 -> '8';
            case 0x0A -> '9';
            case 0x0B -> '0';
            case 0x0C -> '-';
            case 0x0D -> '=';
            case 0x0E -> 0xFF08;
            case 0x0F -> 0xFF09;
            case 0x10 -> 'q';
            case 0x11 -> 'w';
            case 0x12 -> 'e';
            case 0x13 -> 'r';
            case 0x14 -> 't';
            case 0x15 -> 'y';
            case 0x16 -> 'u';
            case 0x17 -> 'i';
            case 0x18 -> 'o';
            case 0x19 -> 'p';
            case 0x1A -> '[';
            case 0x1B -> ']';
            case 0x1C -> 0xFF0D;
            case 0x1D -> 0xFFE3;
            case 0x1E -> 'a';
            case 0x1F -> 's';
            case 0x20 -> 'd';
            case 0x21 -> 'f';
            case 0x22 -> 'g';
            case 0x23 -> 'h';
            case 0x24 -> 'j';
            case 0x25 -> 'k';
            case 0x26 -> 'l';
            case 0x27 -> ';';
            case 0x28 -> '\'';
            case 0x29 -> '`';
            case 0x2A -> 0xFFE1;
            case 0x2B -> '\\';
            case 0x2C -> 'z';
            case 0x2D -> 'x';
            case 0x2E -> 'c';
            case 0x2F -> 'v';
            case 0x30 -> 'b';
            case 0x31 -> 'n';
            case 0x32 -> 'm';
            case 0x33 -> ',';
            case 0x34 -> '.';
            case 0x35 -> '/';
            case 0x36 -> 0xFFE2;
            case 0x37 -> 0xFFAA;
            case 0x38 -> 0xFFE9;
            case 0x39 -> 0x0020;
            case 0x3A -> 0xFFE5;
            case 0x3B -> 0xFFBE;
            case 0x3C -> 0xFFBF;
            case 0x3D -> 0xFFC0;
            case 0x3E -> 0xFFC1;
            case 0x3F -> 0xFFC2;
            case 0x40 -> 0xFFC3;
            case 0x41 -> 0xFFC4;
            case 0x42 -> 0xFFC5;
            case 0x43 -> 0xFFC6;
            case 0x44 -> 0xFFC7;
            case 0x45 -> 0xFF7F;
            case 0x46 -> 0xFF14;
            case 0x47 -> 0xFFB7;
            case 0x48 -> 0xFFB8;
            case 0x49 -> 0xFFB9;
            case 0x4A -> 0xFFAD;
            case 0x4B -> 0xFFB4;
            case 0x4C -> 0xFFB5;
            case 0x4D -> 0xFFB6;
            case 0x4E -> 0xFFAB;
            case 0x4F -> 0xFFB1;
            case 0x50 -> 0xFFB2;
            case 0x51 -> 0xFFB3;
            case 0x52 -> 0xFFB0;
            case 0x53 -> 0xFFAE;
            case 0x57 -> 0xFFC8;
            case 0x58 -> 0xFFC9;
            default -> 0;
        };
    }
}
