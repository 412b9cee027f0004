package teldano.client.input;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bounded, thread-safe accumulator for VM input.
 *
 * <p>Mouse motion and scroll are summed, button changes and keyboard scancodes are queued in order,
 * and all capacities are bounded. A focus/release boundary clears stale pointer state so a newly
 * captured cursor does not produce a jump, and a release-all request lets held keys and buttons be let go.
 */
public final class VmInputBuffer {
    private static final int MAX_SCANCODES = 1024;
    private static final int MAX_BUTTON_TRANSITIONS = 128;

    private final ArrayDeque<Integer> scancodes = new ArrayDeque<>();
    private final ArrayDeque<Integer> buttonStates = new ArrayDeque<>();

    private double deltaX;
    private double deltaY;
    private double lastX;
    private double lastY;
    private double wheel;
    private int currentButtonState;
    private boolean pointerInitialized;
    private boolean releaseAll;

    /** Starts a clean focus session: old cumulative values and pending deltas must not leak in. */
    public synchronized void beginFocus() {
        pointerInitialized = false;
        deltaX = 0.0;
        deltaY = 0.0;
        wheel = 0.0;
    }

    /** Accumulates movement between successive cursor positions; the first position only sets the origin. */
    public synchronized void offerPointerPosition(double cursorX, double cursorY) {
        if (pointerInitialized) {
            deltaX += cursorX - lastX;
            deltaY += cursorY - lastY;
        } else {
            pointerInitialized = true;
        }
        lastX = cursorX;
        lastY = cursorY;
        notifyAll();
    }

    /** Adds a relative pointer delta. */
    public synchronized void offerPointerDelta(double x, double y) {
        deltaX += x;
        deltaY += y;
        notifyAll();
    }

    public synchronized void offerScroll(double amount) {
        wheel += amount;
        notifyAll();
    }

    public synchronized void offerButtonMask(int mask) {
        int normalized = mask & 0b111;
        if (normalized == currentButtonState) {
            return;
        }
        currentButtonState = normalized;
        if (buttonStates.size() == MAX_BUTTON_TRANSITIONS) {
            buttonStates.clear();
            buttonStates.add(0);
        }
        buttonStates.add(normalized);
        notifyAll();
    }

    public synchronized void offerScancodes(Collection<Integer> newScancodes) {
        if (newScancodes == null || newScancodes.isEmpty()) {
            return;
        }
        // On overflow, drop the queued codes and force a key release instead of applying an
        // arbitrary subset of make/break codes.
        if (scancodes.size() + newScancodes.size() > MAX_SCANCODES) {
            scancodes.clear();
            releaseAll = true;
        }
        for (int scancode : newScancodes) {
            if (scancodes.size() == MAX_SCANCODES) {
                break;
            }
            scancodes.add(scancode);
        }
        notifyAll();
    }

    public synchronized void requestReleaseAll() {
        releaseAll = true;
        scancodes.clear();
        pointerInitialized = false;
        if (currentButtonState != 0) {
            currentButtonState = 0;
            buttonStates.add(0);
        }
        notifyAll();
    }

    /**
     * Waits for input at most {@code timeoutMillis}, then atomically drains all pending events.
     */
    public synchronized Batch awaitBatch(long timeoutMillis) throws InterruptedException {
        if (!hasPendingInput()) {
            wait(timeoutMillis);
        }
        return drain();
    }

    public synchronized Batch drain() {
        int x = roundedDelta(deltaX);
        int y = roundedDelta(deltaY);
        deltaX -= x;
        deltaY -= y;
        List<Integer> keys = new ArrayList<>(scancodes);
        scancodes.clear();
        List<Integer> buttons = new ArrayList<>(buttonStates);
        buttonStates.clear();
        int wheelDelta = roundedDelta(wheel);
        wheel -= wheelDelta;
        Batch batch = new Batch(x, y, wheelDelta, currentButtonState, buttons, keys, releaseAll);
        releaseAll = false;
        return batch;
    }

    private boolean hasPendingInput() {
        return Math.abs(deltaX) >= 0.5
            || Math.abs(deltaY) >= 0.5
            || Math.abs(wheel) >= 0.5
            || !buttonStates.isEmpty()
            || !scancodes.isEmpty()
            || releaseAll;
    }

    private static int roundedDelta(double value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.rint(value);
    }

    public record Batch(
        int deltaX,
        int deltaY,
        int wheel,
        int finalButtonState,
        List<Integer> buttonStates,
        List<Integer> scancodes,
        boolean releaseAll
    ) {
        public boolean isEmpty() {
            return deltaX == 0
                && deltaY == 0
                && wheel == 0
                && buttonStates.isEmpty()
                && scancodes.isEmpty()
                && !releaseAll;
        }
    }
}
