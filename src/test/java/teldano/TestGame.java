package teldano;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** The stand-in game, started once for all tests in the game folder target/game, and the test VMs. */
public final class TestGame {
    public static final String VM = "VmComputersVm";

    private TestGame() {
    }

    public static synchronized class_310 start() throws Exception {
        if (class_310.method_1551() == null) {
            writeVmx(VM, 5931);
            Main.start("Player");
        }
        return class_310.method_1551();
    }

    /** Writes {@code vmcomputers/NAME/NAME.vmx} with its VNC port and returns its folder. */
    public static Path writeVmx(String name, int port) throws IOException {
        Path folder = Files.createDirectories(Path.of("vmcomputers", name));
        Files.writeString(folder.resolve(name + ".vmx"),
                "RemoteDisplay.vnc.enabled = \"TRUE\"\nRemoteDisplay.vnc.port = \"" + port + "\"\n");
        return folder;
    }

    public static void stopVm(String name) throws Exception {
        Path vmx = Path.of("vmcomputers", name, name + ".vmx").toAbsolutePath();
        new ProcessBuilder(System.getProperty("teldano.vmrun"), "stop", vmx.toString()).start().waitFor();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out waiting");
            Thread.sleep(50);
        }
    }

    public static <T> T onRenderThread(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, class_310.method_1551()).join();
    }

    public static byte[] png(int width, int height, int argb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
