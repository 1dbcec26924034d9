package tech.lorbedor.saya.nativeholistic;

import android.os.SystemClock;

/**
 * GPU turn-taking between the holistic predicts and A-mode rendering. When {@link #enabled} is false every
 * method is a no-op (and {@link #holisticMaySubmit()} always allows submitting).
 * <ul>
 *   <li>Holistic side: each submitted predict counts as in flight until its matching completion call.</li>
 *   <li>A-mode side: waits (bounded) for in-flight predicts to finish, then marks itself busy so no new
 *       holistic predict is submitted until it ends.</li>
 * </ul>
 */
final class GpuTurn {

    /** Off by default; read on every call. */
    static volatile boolean enabled = false;

    /** Monitor guarding the state below; also used to wake waiting A-mode callers. */
    private static final Object lock = new Object();
    /** Predicts submitted but not yet completed. */
    private static int holisticInflight;
    /** A-mode currently holds the GPU. Written only under {@link #lock}. */
    private static boolean amodeBusy;

    private GpuTurn() {}

    /** Clears the in-flight counter and the A-mode flag and wakes any waiter. */
    static void reset() {
        synchronized (lock) {
            // Predicts still in flight are forgotten here, and their later holisticDone calls
            // leave the counter at zero.
            holisticInflight = 0;
            amodeBusy = false;
            lock.notifyAll();
        }
    }

    // --- Holistic side ---

    /** Returns false while A-mode holds the GPU; always true when disabled. */
    static boolean holisticMaySubmit() {
        // enabled is read outside the lock. Toggling it while a predict is in flight leaves the
        // counter unbalanced until reset.
        if (!enabled) return true;
        synchronized (lock) {
            // The answer can go stale at once, because amodeBegin may run between this check and
            // holisticSubmitted.
            return !amodeBusy;
        }
    }

    /** A predict has been submitted and is now in flight. */
    static void holisticSubmitted() {
        if (!enabled) return;
        synchronized (lock) { holisticInflight++; }
    }

    /** A predict has completed; unpaired calls leave the counter at zero. */
    static void holisticDone() {
        if (!enabled) return;
        synchronized (lock) {
            if (holisticInflight > 0) holisticInflight--;
            // Wakes amodeBegin waiters so they can recheck the counter.
            lock.notifyAll();
        }
    }

    // --- A-mode side ---

    /**
     * Waits until no predict is in flight, giving up after {@code timeoutMs} or on interrupt, then marks
     * A-mode busy in either case.
     */
    static void amodeBegin(long timeoutMs) {
        if (!enabled) return;
        // uptimeMillis is monotonic, so wall-clock changes do not move the deadline. A timeout of
        // zero or less means no wait.
        long deadline = SystemClock.uptimeMillis() + timeoutMs;
        synchronized (lock) {
            // This loop absorbs spurious wakeups and notifies that arrive while the count is still
            // above zero.
            while (holisticInflight > 0) {
                long left = deadline - SystemClock.uptimeMillis();
                if (left <= 0) break;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt stays set for the caller.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Busy is set even after a timeout or interrupt, so predicts still in flight may
            // overlap A-mode.
            amodeBusy = true;
        }
    }

    /** Releases the GPU after A-mode is done. */
    static void amodeEnd() {
        if (!enabled) return;
        synchronized (lock) {
            amodeBusy = false;
            lock.notifyAll();
        }
    }
}
