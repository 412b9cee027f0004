package teldano.client.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import teldano.client.video.CaptureLayer;
import teldano.client.video.CapturedFrame;

/**
 * VMware Workstation backend: power and screenshots through vmrun, video and input through each VM's
 * loopback VNC server. The VM named N is {@code <vm dir>/N/N.vmx}.
 */
public class VMwareManage {
    private static final int DEFAULT_VNC_PORT = 5900;
    private static final Pattern VNC_PORT = Pattern.compile(
        "(?m)^\\s*RemoteDisplay\\.vnc\\.port\\s*=\\s*\"?(\\d+)\"?\\s*$");

    private final String vmrun;
    private final Path vmDirectory;
    private final Map<String, VMwareVncSession> sessions = new ConcurrentHashMap<>();

    public VMwareManage(String vmrun, Path vmDirectory) {
        this.vmrun = vmrun;
        this.vmDirectory = vmDirectory.toAbsolutePath();
    }

    /** {@code running} when vmrun lists the VM, {@code saved} when it has a suspended state, else {@code poweroff}. */
    public String getVmState(String vmName) throws InterruptedException {
        String vmx = vmFile(vmName, ".vmx").toString();
        try {
            if (vmrun(List.of("list")).lines().anyMatch(line -> line.trim().equals(vmx))) {
                return "running";
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Files.exists(vmFile(vmName, ".vmss")) ? "saved" : "poweroff";
    }

    public void discardSavedState(String vmName) {
        try {
            Files.deleteIfExists(vmFile(vmName, ".vmss"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void startVm(String vmName) throws IOException, InterruptedException {
        vmrun(List.of("start", vmFile(vmName, ".vmx").toString(), "nogui"));
    }

    public CapturedFrame captureFrame(String vmName, CaptureLayer layer) throws IOException, InterruptedException {
        return switch (layer) {
            case VNC_DIRECT -> session(vmName).captureFrame(layer);
            case VNC_RECOVERY -> {
                // A fresh connection in place of the persistent one.
                resetVideoLayer(vmName, layer);
                yield session(vmName).captureFrame(layer);
            }
            case VMRUN -> captureScreen(vmName, layer);
        };
    }

    public void resetVideoLayer(String vmName, CaptureLayer layer) {
        if (layer != CaptureLayer.VMRUN) {
            session(vmName).close();
        }
    }

    public void putScancodes(String vmName, List<Integer> scancodes) {
        session(vmName).sendScancodes(scancodes);
    }

    public void putMouseEvent(
        String vmName,
        int deltaX,
        int deltaY,
        int wheel,
        int buttons,
        int sourceWidth,
        int sourceHeight
    ) {
        session(vmName).sendMouseEvent(deltaX, deltaY, wheel, buttons, sourceWidth, sourceHeight);
    }

    public void releaseKeys(String vmName) {
        session(vmName).releaseAll();
    }

    private CapturedFrame captureScreen(String vmName, CaptureLayer layer) throws IOException, InterruptedException {
        Path png = Files.createTempFile("vmcomputers-capture", ".png");
        try {
            List<String> arguments = new ArrayList<>();
            String guestUser = System.getProperty("teldano.vmware.guestUser");
            String guestPassword = System.getProperty("teldano.vmware.guestPassword");
            if (guestUser != null) {
                arguments.addAll(List.of("-gu", guestUser));
            }
            if (guestPassword != null) {
                arguments.addAll(List.of("-gp", guestPassword));
            }
            arguments.addAll(List.of("captureScreen", vmFile(vmName, ".vmx").toString(), png.toString()));
            vmrun(arguments);
            return CapturedFrame.png(layer, Files.readAllBytes(png));
        } finally {
            Files.deleteIfExists(png);
        }
    }

    /** Runs vmrun and returns what it printed; a non-zero exit fails with vmrun's own message. */
    private String vmrun(List<String> arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(vmrun, "-T", "ws"));
        command.addAll(arguments);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // Interruptible, so the capture watchdog can cancel a vmrun that hangs.
            int exitCode = process.waitFor();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (exitCode != 0) {
                throw new IOException(output.isEmpty() ? "vmrun exited with code " + exitCode : output);
            }
            return output;
        } finally {
            process.destroyForcibly();
        }
    }

    private VMwareVncSession session(String vmName) {
        return sessions.computeIfAbsent(vmName, name -> new VMwareVncSession(
            InetAddress.getLoopbackAddress().getHostAddress(), vncPort(name)));
    }

    private int vncPort(String vmName) {
        try {
            Matcher port = VNC_PORT.matcher(Files.readString(vmFile(vmName, ".vmx")));
            return port.find() ? Integer.parseInt(port.group(1)) : DEFAULT_VNC_PORT;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path vmFile(String vmName, String extension) {
        return vmDirectory.resolve(vmName).resolve(vmName + extension);
    }
}
