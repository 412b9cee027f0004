package net.minecraft;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for MinecraftClient (class_310): the render thread's task queue, the open screen, the local
 * player, the mouse, the window and the texture manager.
 */
public class class_310 implements Executor {
    private static volatile class_310 instance;

    public volatile class_746 field_1724;
    public class_437 field_1755;
    public final class_312 field_1729 = new class_312();
    private final class_1041 window = new class_1041(1280, 720, 2.0);
    private final class_1060 textureManager = new class_1060();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final MinecraftServer server;

    public class_310(MinecraftServer server) {
        this.server = server;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** The integrated server. */
    public MinecraftServer method_1576() {
        return server;
    }

    /** Like the game's, a task is queued for the render thread and runs after those before it. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** Runs the render thread's queued tasks until the given time (System.nanoTime) has come. */
    public void runTasks(long until) throws InterruptedException {
        for (long wait; (wait = until - System.nanoTime()) > 0; ) {
            Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }
}
