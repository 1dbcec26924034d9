/*
 * Drives body tracking end to end under Robolectric. Each test swaps in a model bundle, starts a
 * NativeHolisticTracker on a bundle path, starts AModeBodyAndroid on the same activity, then polls
 * the shared result buffer. copyBody moves seq forward only when copyLatest reports a new pose.
 * waitResult checks the flags int at offset 0, the person int at offset 12 and seq together. The
 * tests cover the buffer layout for joints and keypoints, tracking between detections, GPU
 * turn-taking, pausing, stopping, a failed model load and how the primary person is picked from
 * detector output.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AModeBodyTest {
    /**
     * Bits of the flags int at offset 0 of the result buffer, tested with a bitwise and.
     */
    private static final int RUNNING = 1;
    private static final int CAMERA_FRAME = 2;
    private static final int MODELS_READY = 4;
    private static final int POSE_TRACKED = 8;
    private static final int PAUSED = 32;

    private NativeHolisticTracker tracker;
    private Activity activity;
    private long seq;

    /**
     * GpuTurn.enabled and BundleActivity's assets are static fields, so both are reset here or
     * they would carry into later tests.
     */
    @After
    public void tearDown() throws Exception {
        AModeBodyAndroid.stop();
        if (tracker != null) {
            tracker.stop();
        }
        GpuTurn.enabled = false;
        BundleActivity.useBundle(null);
    }

    /** Starts the tracker and body tracking on this bundle, as the host does. */
    private ByteBuffer start(Map<String, byte[]> bundle) throws Exception {
        BundleActivity.useBundle(SampleModels.bundle(bundle));
        activity = Host.activity(BundleActivity.class, true);
        tracker = new NativeHolisticTracker(activity);
        // The "!/assets/" path makes models load from the bundle that BundleActivity serves.
        tracker.start("/data/app/sample/base.apk!/assets/holistic.task", 30, 640, 15, true);
        // A return of 0 means body tracking started; the buffer returned next is the one
        // copyLatest fills.
        assertEquals(0, AModeBodyAndroid.start(activity));
        return AModeBodyAndroid.getResultBuffer();
    }

    /** Copies the latest result as the host does; true when it held a new pose. */
    private boolean copyBody() {
        long next = AModeBodyAndroid.copyLatest(seq);
        // copyLatest returns 0 when no new pose has arrived, so seq keeps the last nonzero
        // sequence and is passed back on the next call.
        seq = next != 0 ? next : seq;
        return next != 0;
    }

    /** Copies results until their flags hold all of these and the person flag is as given. */
    private boolean waitResult(ByteBuffer result, int flags, int person) {
        return Host.idleUntil(() -> {
            copyBody();
            // Requiring seq > 0 means at least one copy succeeded, so the zeros of a fresh buffer
            // cannot pass for a result with person 0.
            return (result.getInt(0) & flags) == flags && result.getInt(12) == person && seq > 0;
        }, 20000);
    }

    @Test
    public void framesOfTheTrackerBecomeBodyJoints() throws Exception {
        ByteBuffer result = start(SampleModels.bundleEntries());
        assertTrue(waitResult(result, RUNNING | CAMERA_FRAME | MODELS_READY | POSE_TRACKED, 1));
        // Offsets 4 and 8 hold 360 and 640, the sizes of the inference frame.
        assertEquals(360, result.getInt(4));
        assertEquals(640, result.getInt(8));
        // The detector's box, 200x500 at (320, 300) on the 640x640 input, in frame pixels.
        assertArrayEquals(new float[]{123.75f, 50f, 236.25f, 550f, 0.9f},
                Host.floats(result, 68, 5), 2f);
        float[] joints = Host.floats(result, 96, 555 * 3);
        assertArrayEquals(SampleModels.bodyJoints(), joints, 0.02f);
        // This is about 614.7 pixels, a 55-degree field across 640. Each joint is projected around
        // the centre (180, 320), normalised by 360 and 640, and must match the floats at 6756,
        // which follow the 555 × 3 joint floats at 96.
        double focal = 640 / (2 * Math.tan(Math.toRadians(27.5)));
        float[] projected = new float[555 * 2];
        for (int i = 0; i < 555; i++) {
            float z = joints[3 * i + 2];
            projected[2 * i] = (float) ((focal * joints[3 * i] / z + 180) / 360);
            projected[2 * i + 1] = (float) ((focal * joints[3 * i + 1] / z + 320) / 640);
        }
        assertArrayEquals(projected, Host.floats(result, 6756, 555 * 2), 1e-5f);
        // The anchor's 17 keypoints start at index 5 as x, y, score triples in 640-pixel detector
        // coordinates. The buffer holds them at 11196 with x and y divided by 640.
        float[] strong = SampleModels.personAnchors()[0];
        float[] keypoints = new float[17 * 3];
        for (int k = 0; k < 17; k++) {
            keypoints[3 * k] = strong[5 + 3 * k] / 640;
            keypoints[3 * k + 1] = strong[6 + 3 * k] / 640;
            keypoints[3 * k + 2] = strong[7 + 3 * k];
        }
        assertArrayEquals(keypoints, Host.floats(result, 11196, 17 * 3), 1e-6f);

        // Between detections the person is tracked on boxes derived from the joints, frames
        // without keypoints of their own.
        long first = seq;
        // Over tracked frames, the int at offset 88 must take both 0 and 1, and seq must move past
        // first.
        boolean[] seen = new boolean[2];
        assertTrue(Host.idleUntil(() -> {
            if (copyBody() && result.getInt(12) == 1) {
                seen[result.getInt(88)] = true;
            }
            return seen[0] && seen[1] && seq > first;
        }, 20000));

        // With GPU turn-taking on, holistic predicts and the landmark run take turns and both go on.
        GpuTurn.enabled = true;
        // POSE_SEQ counts the tracker's poses and seq counts body results; both must rise by more
        // than 5 while turns are taken.
        ByteBuffer frame = tracker.getFrameBuffer();
        tracker.copyLatestFrame();
        long poses = frame.getLong(Host.POSE_SEQ);
        long bodies = seq;
        assertTrue(Host.idleUntil(() -> {
            tracker.copyLatestFrame();
            copyBody();
            return frame.getLong(Host.POSE_SEQ) > poses + 5 && seq > bodies + 5;
        }, 20000));
        assertEquals("", AModeBodyAndroid.getLastError());
        // The fp16 GPU landmark was checked against the CPU interpreter on its first real frames.
        assertTrue(ShadowLog.getLogsForTag("AModeBody").stream().anyMatch(item -> item.msg.startsWith(
                "AMode landmark tflite_gpu_fp16: verified on 3 real frames")));
    }

    @Test
    public void pauseStopAndModelErrors() throws Exception {
        ByteBuffer result = start(SampleModels.bundleEntries());
        assertTrue(waitResult(result, POSE_TRACKED, 1));
        AModeBodyAndroid.setPaused(true);
        AModeBodyAndroid.copyLatest(seq);
        assertEquals(PAUSED, result.getInt(0) & PAUSED);
        Host.idleUntil(() -> false, 200);
        AModeBodyAndroid.copyLatest(seq);
        long frames = result.getLong(24);
        Host.idleUntil(() -> false, 500);
        AModeBodyAndroid.copyLatest(seq);
        assertEquals(frames, result.getLong(24));

        // After stop the error text is set and copyLatest returns 0, even for seq 0.
        AModeBodyAndroid.stop();
        assertEquals("AMode engine is not running.", AModeBodyAndroid.getLastError());
        assertEquals(0, AModeBodyAndroid.copyLatest(0));

        Map<String, byte[]> entries = SampleModels.bundleEntries();
        // Without entry b9ab5075 the restarted engine reports a model load failure, and the flags
        // int then reads negative.
        entries.remove("b9ab5075");
        BundleActivity.useBundle(SampleModels.bundle(entries));
        AModeBodyAndroid.start(activity);
        assertTrue(Host.idleUntil(
                () -> AModeBodyAndroid.getLastError().startsWith("AMode model load failed"), 10000));
        AModeBodyAndroid.copyLatest(-1);
        assertTrue(result.getInt(0) < 0);
    }

    @Test
    public void detectionsInEitherLayoutAndBelowThreshold() throws Exception {
        // Anchors-first output, a less confident person in the first anchor: the most confident
        // one is primary.
        float[] strong = SampleModels.personAnchors()[0];
        // This copy of the strong anchor has its x centre moved to 560, score 0.7 and keypoint 3's
        // x set to 600. It comes first in the output, so order alone must not make it primary.
        float[] other = strong.clone();
        other[0] = 560;
        other[4] = 0.7f;
        other[5 + 3 * 3] = 600;
        Map<String, byte[]> entries = SampleModels.bundleEntries();
        entries.put("3aeb5188", SampleModels.bodyDetectorModel(new float[][]{other, strong}, true));
        ByteBuffer result = start(entries);
        assertTrue(waitResult(result, POSE_TRACKED, 1));
        // Keypoint 3's x is float 9 of the block at 11196. It must match the strong anchor's
        // value, not the 600 given to other, so the higher score won.
        assertEquals((250 + 8 * 3) / 640f, result.getFloat(11196 + 4 * 9), 1e-6f);

        AModeBodyAndroid.stop();
        float[] weak = strong.clone();
        // A score of 0.45 must give models ready, person 0 and no POSE_TRACKED. The false argument
        // selects the layout that is not anchors-first. seq restarts at 0 so waitResult counts
        // copies from the new engine.
        weak[4] = 0.45f;
        entries.put("3aeb5188", SampleModels.bodyDetectorModel(new float[][]{weak}, false));
        BundleActivity.useBundle(SampleModels.bundle(entries));
        AModeBodyAndroid.start(activity);
        seq = 0;
        assertTrue(waitResult(result, RUNNING | CAMERA_FRAME | MODELS_READY, 0));
        assertEquals(0, result.getInt(0) & POSE_TRACKED);
    }
}
