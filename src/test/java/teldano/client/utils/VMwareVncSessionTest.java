package teldano.client.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import teldano.client.video.CaptureLayer;

/** The RFB rules of the session, against a VNC server played by the test: a 4x2 desktop. */
class VMwareVncSessionTest {
    @Test
    void convertsBgrxScalesPointerDeltasMapsExtendedKeysAndDropsACutOffUpdate() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                VMwareVncSession session = new VMwareVncSession(
                        InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort())) {
            CompletableFuture<Socket> peer = CompletableFuture.supplyAsync(() -> serve(server));
            byte[] expected = new byte[32];
            for (int pixel = 0; pixel < 8; pixel++) {
                expected[pixel * 4] = (byte) (20 + pixel);
                expected[pixel * 4 + 1] = (byte) (10 + pixel);
                expected[pixel * 4 + 2] = (byte) pixel;
                expected[pixel * 4 + 3] = (byte) 0xFF;
            }
            assertArrayEquals(expected, session.captureFrame(CaptureLayer.VNC_DIRECT).rgba().pixels());

            DataInputStream input = new DataInputStream(peer.get().getInputStream());
            // Version, security type, ClientInit, SetPixelFormat, SetEncodings, FramebufferUpdateRequest.
            input.skipNBytes(12 + 1 + 1 + 20 + 16 + 10);
            // From the centre (2, 1): +2 and -2 in an 8x4 window are +1 and -1 on the 4x2 desktop; right button.
            session.sendMouseEvent(2, -2, 0, 2, 8, 4);
            assertEquals(List.of(5, 4, 3, 0), List.of(input.readUnsignedByte(), input.readUnsignedByte(),
                    input.readUnsignedShort(), input.readUnsignedShort()));

            session.sendScancodes(List.of(0xE0, 0x48, 0xE0, 0xC8, 0x48));
            for (int[] event : new int[][] {{1, 0xFF52}, {0, 0xFF52}, {1, 0xFFB8}}) {
                assertEquals(List.of(4, event[0], 0, event[1]), List.of(input.readUnsignedByte(),
                        input.readUnsignedByte(), input.readUnsignedShort(), input.readInt()));
            }

            // An update that stops after its first row leaves the stream unreadable: no frame, not the old one.
            DataOutputStream output = new DataOutputStream(peer.get().getOutputStream());
            output.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0});
            output.write(new byte[16]);
            output.flush();
            assertNull(session.captureFrame(CaptureLayer.VNC_DIRECT));
        }
    }

    private static Socket serve(ServerSocket server) {
        try {
            Socket socket = server.accept();
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            output.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            output.write(new byte[] {1, 1});
            output.writeInt(0);
            output.writeShort(4);
            output.writeShort(2);
            output.write(new byte[16]);
            output.writeInt(0);
            // One raw FramebufferUpdate of the whole desktop, pixel n as B=n, G=10+n, R=20+n, X=0.
            output.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 0});
            for (int pixel = 0; pixel < 8; pixel++) {
                output.write(new byte[] {(byte) pixel, (byte) (10 + pixel), (byte) (20 + pixel), 0});
            }
            output.flush();
            return socket;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
