/*
 * Lets the tests and the example read the tracker the way the host does. It holds fixed byte
 * offsets into the frame buffer, the bit masks of its flags word, and helpers that build a
 * Robolectric activity and step the main looper until a condition holds. Every read through flags
 * first calls copyLatestFrame, so the buffer holds the newest published frame, and then reads the
 * int at FLAGS. waitFlags and the tests' own waits build on idleUntil, which mixes virtual looper
 * time with short real sleeps.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests read as the host does: frame buffer offsets and flags, and waiting on the tracker. */
final class Host {
    /**
     * Byte offsets into the buffer that getFrameBuffer returns. Landmark blocks are read as 20
     * bytes per point (five floats), so point i of a block starts at its offset plus 20 * i.
     */
    static final int FLAGS = 4;
    static final int FRAME_SEQ = 8;
    static final int POSE_SEQ = 16;
    static final int CAM_W = 80;
    static final int CAM_H = 84;
    static final int POSE_IMAGE = 136;
    static final int POSE_WORLD = 796;
    static final int LEFT_IMAGE = 1456;
    static final int LEFT_WORLD = 1876;
    static final int RIGHT_IMAGE = 2296;
    static final int FACE_ARM = 3136;
    static final int BLEND = 3216;
    static final int TRANSFORM = 3424;
    static final int PREVIEW_INFO = 3488;
    static final int FACE_FPS = 3720;

    /**
     * Single-bit masks of the flags int. Bits 2, 8 and 11 have no name here. The tests treat a
     * negative flags value, with the sign bit set, as an error.
     */
    static final int RUNNING = 1;
    static final int CAMERA_FRAME = 1 << 1;
    static final int FACE_TRACKED = 1 << 3;
    static final int MEDIAPIPE_READY = 1 << 4;
    static final int POSE_TRACKED = 1 << 5;
    static final int LEFT_HAND = 1 << 6;
    static final int RIGHT_HAND = 1 << 7;
    static final int PAUSED = 1 << 9;
    static final int MP_FACE_LANDMARKS = 1 << 10;
    static final int FACERIG = 1 << 12;
    static final int FACERIG_LOADING = 1 << 13;
    static final int FACERIG_READY = 1 << 14;
    static final int FACERIG_FAILED = 1 << 15;

    private Host() {
    }

    /**
     * setup() takes the activity through create, start and resume. CAMERA is granted to the
     * application only when asked, so a test can also start the tracker without it.
     */
    static Activity activity(Class<? extends Activity> type, boolean cameraPermission) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        if (cameraPermission) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return activity;
    }

    /** Idles the main looper in small steps, as the host's frames pass, until the condition holds. */
    static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real nanoseconds, while each step also advances the looper's virtual
        // clock by 10 ms, so both clocks move during a wait.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Runs main-looper work that falls due within the next 10 ms of virtual time, then
            // sleeps 5 ms of real time so background threads can progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with false instead of checking the
                // condition again.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Copies the latest frame as the host does and returns its flags. */
    static int flags(NativeHolisticTracker tracker) {
        tracker.copyLatestFrame();
        return tracker.getFrameBuffer().getInt(FLAGS);
    }

    static boolean waitFlags(NativeHolisticTracker tracker, int all, long timeoutMs) {
        // Holds only when every bit of all is set; other bits may be set as well. Each poll copies
        // the latest frame first.
        return idleUntil(() -> (flags(tracker) & all) == all, timeoutMs);
    }

    /**
     * Reads count consecutive 4-byte floats from offset in the buffer's own byte order. Absolute
     * gets leave the buffer's position unchanged.
     */
    static float[] floats(ByteBuffer buffer, int offset, int count) {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            out[i] = buffer.getFloat(offset + 4 * i);
        }
        return out;
    }
}
