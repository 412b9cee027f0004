package net.minecraft.client.main;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1041;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

import teldano.networking.ScreenStreamPackets;

/**
 * Stand-in for the game itself. It starts the integrated server, calls the mods' entrypoints from
 * fabric.mod.json in Fabric's order ("main", then "client") on the render thread, lets the local player
 * join, runs the client loop (20 ticks a second, render-thread tasks) and takes the player's actions as
 * typed lines on standard input:
 * <pre>
 * press KEY | release KEY | type TEXT   GLFW key names (A, ENTER, LEFT_SHIFT...): to the open screen, else key bindings
 * move X Y                             the cursor, in window coordinates
 * mouse left|right|middle press|release
 * scroll AMOUNT
 * wait MS
 * join NAME | leave NAME               another player
 * remote-frame NAME FILE.png           that player's client sends the PNG as its screen
 * screenshot FILE.png                  what the open screen draws
 * textures DIR                         every registered texture as PNG
 * quit                                 (also at the end of input)
 * </pre>
 */
public final class Main {
    private static final PacketSender SENDER = new PacketSender() {
    };
    private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
    private static final String UNSHIFTED = "`1234567890-=[]\\;',./";
    private static final Map<String, class_3222> players = new ConcurrentHashMap<>();
    private static final Map<String, Long> remoteSequences = new ConcurrentHashMap<>();
    private static class_310 client;
    private static MinecraftServer server;
    private static Thread renderThread;
    private static volatile boolean running;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        start("Player");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                command(line);
            } catch (CompletionException | IllegalArgumentException | UncheckedIOException failure) {
                Throwable cause = failure instanceof CompletionException ? failure.getCause() : failure;
                System.out.println("[game] " + line.trim() + ": " + cause);
            }
        }
        stop();
        System.exit(0);
    }

    /** Starts the server and the client with the mods, and lets the local player named {@code name} join. */
    public static synchronized void start(String name) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        running = true;
        renderThread = new Thread(() -> {
            server = new MinecraftServer();
            client = new class_310(server);
            runEntrypoints("main");
            runEntrypoints("client");
            class_3222 player = join(name);
            client.field_1724 = new class_746(player.method_5667());
            started.countDown();
            loop();
        }, "Render thread");
        renderThread.start();
        started.await();
    }

    /** Carries out one typed line; all but {@code wait} run on the render thread, and this waits for them. */
    public static void command(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        if (words[0].equals("wait")) {
            Thread.sleep(Long.parseLong(argument));
        } else if (!words[0].isEmpty()) {
            CompletableFuture.runAsync(() -> act(words[0], argument), client).join();
        }
    }

    /** Closes the screen, stops the server and ends the client loop. */
    public static synchronized void stop() throws InterruptedException {
        CompletableFuture.runAsync(() -> client.method_1507(null), client).join();
        server.execute(() -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server));
        server.halt();
        running = false;
        renderThread.join();
        System.out.println("[game] stopped");
    }

    private static void loop() {
        long nextTick = System.nanoTime();
        try {
            while (running) {
                client.runTasks(nextTick);
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                nextTick += 50_000_000L;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void runEntrypoints(String kind) {
        try (InputStream metadata = Main.class.getResourceAsStream("/fabric.mod.json")) {
            String json = new String(metadata.readAllBytes(), StandardCharsets.UTF_8);
            Matcher list = Pattern.compile("\"" + kind + "\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
            for (Matcher entry = Pattern.compile("\"([^\"]+)\"").matcher(list.find() ? list.group(1) : "");
                    entry.find(); ) {
                Object entrypoint = Class.forName(entry.group(1)).getDeclaredConstructor().newInstance();
                if (entrypoint instanceof ModInitializer initializer) {
                    initializer.onInitialize();
                } else {
                    ((ClientModInitializer) entrypoint).onInitializeClient();
                }
                System.out.println("[fabric] ran the " + kind + " entrypoint " + entry.group(1));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not run the " + kind + " entrypoints", e);
        }
    }

    private static void act(String command, String argument) {
        String[] words = argument.split("\\s+");
        class_437 screen = client.field_1755;
        class_1041 window = client.method_22683();
        double guiX = client.field_1729.method_1603() / window.method_4495();
        double guiY = client.field_1729.method_1604() / window.method_4495();
        switch (command) {
            case "press", "release" -> key(glfwKey(argument), command.equals("press"));
            case "type" -> argument.chars().forEach(Main::type);
            case "move" -> {
                client.field_1729.moveTo(Double.parseDouble(words[0]), Double.parseDouble(words[1]));
                if (screen != null) {
                    screen.method_16014(Double.parseDouble(words[0]) / window.method_4495(),
                            Double.parseDouble(words[1]) / window.method_4495());
                }
            }
            case "mouse" -> {
                int button = switch (words[0]) {
                    case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
                    case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
                    case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
                    default -> Integer.parseInt(words[0]);
                };
                if (screen != null && words[1].equals("press")) {
                    screen.method_25402(guiX, guiY, button);
                } else if (screen != null) {
                    screen.method_25406(guiX, guiY, button);
                }
            }
            case "scroll" -> {
                if (screen != null) {
                    screen.method_25401(guiX, guiY, 0, Double.parseDouble(argument));
                }
            }
            case "join" -> join(argument);
            case "leave" -> leave(argument);
            case "remote-frame" -> remoteFrame(words[0], Path.of(words[1]));
            case "screenshot" -> write(screenshot(), Path.of(argument));
            case "textures" -> client.method_1531().textures.forEach((id, texture) ->
                    write(texture.uploaded(), Path.of(argument, id.method_12832().replace('/', '_') + ".png")));
            default -> throw new IllegalArgumentException("unknown command");
        }
    }

    private static int glfwKey(String name) {
        try {
            return GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no GLFW key named " + name);
        }
    }

    private static void key(int keyCode, boolean pressed) {
        class_437 screen = client.field_1755;
        if (screen != null && pressed) {
            screen.method_25404(keyCode, 0, 0);
        } else if (screen != null) {
            screen.method_16803(keyCode, 0, 0);
        } else if (pressed) {
            for (class_304 binding : KeyBindingHelper.BINDINGS) {
                binding.onKeyPressed(keyCode);
            }
        }
    }

    /** Presses and releases the keys of one character on a US keyboard, with shift where it needs it. */
    private static void type(int character) {
        int shifted = SHIFTED.indexOf(character);
        boolean shift = shifted >= 0 || Character.isUpperCase(character);
        int keyCode = switch (character) {
            case '\n' -> GLFW.GLFW_KEY_ENTER;
            case '\t' -> GLFW.GLFW_KEY_TAB;
            default -> Character.toUpperCase(shifted >= 0 ? UNSHIFTED.charAt(shifted) : character);
        };
        if (shift) {
            key(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        }
        key(keyCode, true);
        key(keyCode, false);
        if (shift) {
            key(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
    }

    private static class_3222 join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(server, name, uuid);
        players.put(name, player);
        server.execute(() -> {
            server.players.add(player);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, SENDER, server);
            System.out.println("[server] " + name + " joined the game");
        });
        return player;
    }

    private static void leave(String name) {
        class_3222 player = player(name);
        players.remove(name);
        server.execute(() -> {
            server.players.remove(player);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
            System.out.println("[server] " + name + " left the game");
        });
    }

    private static void remoteFrame(String name, Path file) {
        class_3222 player = player(name);
        try {
            long sequence = remoteSequences.merge(name, 1L, Long::sum);
            for (ScreenStreamPackets.ScreenChunkPayload chunk : ScreenStreamPackets.split(sequence,
                    Files.readAllBytes(file))) {
                ServerPlayNetworking.receive(player, chunk);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static class_3222 player(String name) {
        class_3222 player = players.get(name);
        if (player == null || player.method_5667().equals(client.field_1724.method_5667())) {
            throw new IllegalArgumentException("no other player named " + name);
        }
        return player;
    }

    /** Renders the open screen and draws what it drew at window size, as the game's renderer would. */
    private static BufferedImage screenshot() {
        class_1041 window = client.method_22683();
        double scale = window.method_4495();
        BufferedImage shot = new BufferedImage(window.method_4480(), window.method_4507(), BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332();
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, (int) (client.field_1729.method_1603() / scale),
                    (int) (client.field_1729.method_1604() / scale), 0);
        }
        Graphics2D graphics = shot.createGraphics();
        for (class_332.Draw draw : context.draws) {
            class_1043 texture = client.method_1531().textures.get(draw.texture());
            if (texture == null) {
                continue;
            }
            BufferedImage image = texture.uploaded();
            double horizontal = (double) image.getWidth() / draw.textureWidth();
            double vertical = (double) image.getHeight() / draw.textureHeight();
            graphics.drawImage(image, (int) (draw.x() * scale), (int) (draw.y() * scale),
                    (int) ((draw.x() + draw.width()) * scale), (int) ((draw.y() + draw.height()) * scale),
                    (int) (draw.u() * horizontal), (int) (draw.v() * vertical),
                    (int) ((draw.u() + draw.width()) * horizontal), (int) ((draw.v() + draw.height()) * vertical), null);
        }
        graphics.dispose();
        return shot;
    }

    private static void write(BufferedImage image, Path file) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            ImageIO.write(image, "png", file.toFile());
            System.out.println("[game] wrote " + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The player of that name on the server (the stand-in world's own record). */
    public static class_3222 serverPlayer(String name) {
        return players.get(name);
    }
}
