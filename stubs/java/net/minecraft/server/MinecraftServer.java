package net.minecraft.server;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3222;

/** Stand-in for the integrated server: its own thread runs the tasks given to it; it keeps the players in its world. */
public class MinecraftServer implements Executor {
    public final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;

    public MinecraftServer() {
        thread.setDaemon(true);
        thread.start();
    }

    /** Like the game's, a task is queued, even from the server thread, and runs after those before it. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs what is queued, then ends the server thread. */
    public void halt() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void run() {
        while (running || !tasks.isEmpty()) {
            try {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
            } catch (InterruptedException exception) {
                return;
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }
}
