/*
 * Robolectric tests that run the tracker the way a host runs it. Each test builds an activity,
 * starts the tracker on model files that SampleModels writes into a temporary folder, and waits on
 * flag bits through Host. It then checks the frame buffer against the sample landmarks, the
 * expected head transform and the preview pixels. Other tests cover start errors, camera
 * permission status, pause and capture changes, a restart during initialisation, expiry of stale
 * tracking and the multicast lock. The activity, tracker and model fields are set by startTracking
 * or by the test itself, and tearDown stops whatever tracker is left.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeHolisticTrackerTest {
    /**
     * Bits that a start on the full sample models must reach. waitFlags needs every one of them,
     * while the face rig and pause bits are left out.
     */
    private static final int TRACKED = Host.RUNNING | Host.CAMERA_FRAME | Host.MEDIAPIPE_READY
            | Host.POSE_TRACKED | Host.LEFT_HAND | Host.RIGHT_HAND | Host.MP_FACE_LANDMARKS;

    /** Forehead, chin and cheek points of the face mesh. */
    private static final int[] NAMED = {10, 152, 234, 454};

    /**
     * Each test gets a fresh folder for its model files, and JUnit removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private NativeHolisticTracker tracker;
    private String model;

    /**
     * Runs even when a test fails midway. The multicast test never builds a tracker, so the field
     * can be null here.
     */
    @After
    public void tearDown() {
        if (tracker != null) {
            tracker.stop();
        }
    }

    /**
     * Writes a fresh model folder, with or without the face geometry file, asserts START_OK, then
     * waits up to 20 s until every TRACKED bit is set. The returned buffer is the tracker's frame
     * buffer, already holding the frame that satisfied the wait.
     */
    private ByteBuffer startTracking(boolean geometry) throws Exception {
        activity = Host.activity(Activity.class, true);
        tracker = new NativeHolisticTracker(activity);
        ByteBuffer frame = tracker.getFrameBuffer();
        model = SampleModels.writeModelDir(folder.newFolder(), geometry, true);
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(model, 30, 640, 15, true));
        assertTrue(Host.waitFlags(tracker, TRACKED, 20000));
        return frame;
    }

    /**
     * Compares the five floats at offset (x, y, z, visibility, presence) with a tolerance of 1e-6.
     */
    private static void assertLandmark(float[] expectedXyz, float visibility, float presence,
                                       ByteBuffer frame, int offset) {
        float[] got = Host.floats(frame, offset, 5);
        assertArrayEquals(new float[]{expectedXyz[0], expectedXyz[1], expectedXyz[2],
                visibility, presence}, got, 1e-6f);
    }

    @Test
    public void cameraFramesReachTheFrameBuffer() throws Exception {
        ByteBuffer frame = startTracking(true);
        // Int 0 of the frame buffer carries the ABI version, and the last error stays empty after
        // a clean start.
        assertEquals(NativeHolisticTracker.ABI_VERSION, frame.getInt(0));
        assertEquals("", tracker.getLastError());
        // A capture width of 640 yields a 640x360 camera frame here.
        assertEquals(640, frame.getInt(Host.CAM_W));
        assertEquals(360, frame.getInt(Host.CAM_H));
        long frames = frame.getLong(Host.FRAME_SEQ);
        long poses = frame.getLong(Host.POSE_SEQ);
        // Waits until both counters pass their values at start, so the checks below read a frame
        // published after tracking began.
        assertTrue(Host.idleUntil(() -> {
            tracker.copyLatestFrame();
            return frame.getLong(Host.FRAME_SEQ) > frames && frame.getLong(Host.POSE_SEQ) > poses;
        }, 10000));
        // Portrait with the mirror flag: the mirror is undone and applied again, so image
        // landmarks keep the listed x and y.
        for (int i = 0; i < 33; i++) {
            // Visibility and presence in the buffer come from the sample's own fourth and fifth
            // values, 0.9 and 0.8.
            float[] p = SampleModels.pose(i);
            assertLandmark(p, p[3], p[4], frame, Host.POSE_IMAGE + 20 * i);
            float[] w = SampleModels.poseWorld(i);
            assertLandmark(w, w[3], w[4], frame, Host.POSE_WORLD + 20 * i);
        }
        // Hand points are expected with visibility and presence both 1, whatever the sample lists.
        for (int i = 0; i < 21; i++) {
            assertLandmark(SampleModels.hand(true, i), 1f, 1f, frame, Host.LEFT_IMAGE + 20 * i);
            assertLandmark(SampleModels.handWorld(true, i), 1f, 1f, frame, Host.LEFT_WORLD + 20 * i);
            assertLandmark(SampleModels.hand(false, i), 1f, 1f, frame, Host.RIGHT_IMAGE + 20 * i);
        }
        float[] mesh = SampleModels.faceMesh(SampleModels.VIEW_W, SampleModels.VIEW_H);
        // The FACE_ARM block holds these four face mesh points in this order, with x, y and z
        // taken straight from the sample mesh.
        int[] faceArm = {13, 14, 133, 362};
        for (int i = 0; i < 4; i++) {
            int p = faceArm[i] * 3;
            assertLandmark(new float[]{mesh[p], mesh[p + 1], mesh[p + 2]}, 1f, 1f, frame,
                    Host.FACE_ARM + 20 * i);
        }
    }

    /** The head rotation rows as the tracker builds them from the forehead, chin and cheek points. */
    private static float[] headRows(float[] p10, float[] p152, float[] p234, float[] p454) {
        // Forward runs from cheek 234 to cheek 454, and up runs from chin 152 to forehead 10.
        // Right is their cross product, flipped when needed so that its z is not negative.
        double[] forward = unit(sub(p454, p234));
        double[] up = unit(sub(p10, p152));
        double[] right = unit(cross(forward, up));
        if (right[2] < 0) {
            right = new double[]{-right[0], -right[1], -right[2]};
        }
        // Up and forward are rebuilt from right, so the three rows are orthonormal even when the
        // raw forward and up are not at right angles. The rows land at 0, 4 and 8 of a 4x4
        // row-major matrix, with m[15] = 1 and zero translation.
        double[] orthoUp = unit(cross(up, right));
        double[] orthoForward = unit(cross(right, orthoUp));
        float[] m = new float[16];
        for (int k = 0; k < 3; k++) {
            m[k] = (float) orthoUp[k];
            m[4 + k] = (float) orthoForward[k];
            m[8 + k] = (float) right[k];
        }
        m[15] = 1;
        return m;
    }

    private static double[] sub(float[] a, float[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] v) {
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[]{v[0] / n, v[1] / n, v[2] / n};
    }

    /** The head transform that FaceGeometry's pose of the sample mesh gives. */
    static float[] geometryTransform() {
        // Estimates the pose of the sample mesh with FaceGeometry, places the four named canonical
        // points with that pose, and passes them to headRows. The result is the transform the
        // tracker must publish when the geometry file is present.
        float[] mesh = SampleModels.faceMesh(SampleModels.VIEW_W, SampleModels.VIEW_H);
        FaceGeometry geometry = new FaceGeometry(SampleModels.geometry());
        float[] pose = new float[16];
        assertTrue(geometry.estimate(mesh, SampleModels.VIEW_W, SampleModels.VIEW_H, pose));
        float[][] posed = new float[4][3];
        for (int i = 0; i < 4; i++) {
            geometry.posedPoint(pose, NAMED[i], posed[i]);
        }
        return headRows(posed[0], posed[1], posed[2], posed[3]);
    }

    @Test
    public void headPoseComesFromFaceGeometryElseTheFourPointSolve() throws Exception {
        int w = SampleModels.VIEW_W;
        int h = SampleModels.VIEW_H;
        float[] mesh = SampleModels.faceMesh(w, h);
        float[] fromGeometry = geometryTransform();

        ByteBuffer frame = startTracking(true);
        assertArrayEquals(fromGeometry, Host.floats(frame, Host.TRANSFORM, 16), 1e-3f);
        // Stopped here because startTracking builds a new activity and tracker. The field then
        // holds the second tracker, which tearDown stops.
        tracker.stop();

        // Without the geometry file the rows come from the raw points in view space.
        float[][] view = new float[4][];
        for (int i = 0; i < 4; i++) {
            int p = NAMED[i] * 3;
            // Turns normalized mesh points into view space: x is scaled by the width, y by the
            // height and negated, and z by the width and negated.
            view[i] = new float[]{mesh[p] * w, -mesh[p + 1] * h, -mesh[p + 2] * w};
        }
        float[] fourPoint = headRows(view[0], view[1], view[2], view[3]);
        frame = startTracking(false);
        float[] transform = Host.floats(frame, Host.TRANSFORM, 16);
        assertArrayEquals(fourPoint, transform, 1e-3f);
        // The first elements must differ, so the geometry path and the four-point path cannot pass
        // by giving the same rows.
        assertNotEquals(fromGeometry[0], transform[0], 1e-3f);
    }

    @Test
    public void previewHoldsTheRotatedMirroredFrame() throws Exception {
        ByteBuffer frame = startTracking(true);
        tracker.setPaused(true);
        // A frame drawn while pausing may still publish; after that the preview holds still.
        Host.idleUntil(() -> false, 200);
        // A result of 1 is expected once a preview exists. Its sequence, width, height, byte count
        // and orientation sit at PREVIEW_INFO plus 0, 8, 12, 16 and 20.
        assertEquals(1, tracker.getPreviewInfo());
        long seq = frame.getLong(Host.PREVIEW_INFO);
        int width = frame.getInt(Host.PREVIEW_INFO + 8);
        int height = frame.getInt(Host.PREVIEW_INFO + 12);
        int bytes = frame.getInt(Host.PREVIEW_INFO + 16);
        // Portrait turns the 640x360 camera frame into a 360x640 preview with four bytes per
        // pixel, 921600 bytes in all.
        assertEquals(360, width);
        assertEquals(640, height);
        assertEquals(360 * 640 * 4, bytes);
        assertEquals(NativeHolisticTracker.ORIENTATION_PORTRAIT, frame.getInt(Host.PREVIEW_INFO + 20));
        // copyPreview must return 0 for the sequence just below the published one, and the full
        // byte count for the current one.
        assertEquals(0, tracker.copyPreview(seq - 1));
        assertEquals(bytes, tracker.copyPreview(seq));
        ByteBuffer pixels = tracker.getPreviewBuffer();
        // The camera's red grows along its x and green along its y. Turned by the front sensor's
        // 270 degrees and mirrored, the preview's top left is the camera's bottom right.
        int[][] cornersRedGreen = {{0, 0, 255, 255}, {width - 1, 0, 255, 0},
                {0, height - 1, 0, 255}, {width - 1, height - 1, 0, 0}};
        for (int[] c : cornersRedGreen) {
            // Row-major, four bytes per pixel: the bottom right (359, 639) starts at (639 * 360 +
            // 359) * 4 = 921596, the last pixel. Bytes 0 and 1 are compared as red and green, each
            // within 8 of the expected level.
            int at = (c[1] * width + c[0]) * 4;
            assertEquals(c[2], pixels.get(at) & 0xff, 8);
            assertEquals(c[3], pixels.get(at + 1) & 0xff, 8);
        }
    }

    @Test
    public void cameraPermission() throws Exception {
        // Without CAMERA, start reports the denial at once, sets the error text and makes the
        // flags negative.
        activity = Host.activity(Activity.class, false);
        tracker = new NativeHolisticTracker(activity);
        model = SampleModels.writeModelDir(folder.newFolder(), true, true);
        assertEquals(NativeHolisticTracker.START_CAMERA_PERMISSION_DENIED,
                tracker.start(model, 30, 640, 15, true));
        assertEquals("Camera permission not granted.", tracker.getLastError());
        assertTrue(Host.flags(tracker) < 0);
        // The status must read 0 before any denial, 2 after markCameraPermissionDenied, and 3 once
        // the permission is granted.
        assertEquals(0, tracker.getCameraAuthorizationStatus());
        tracker.markCameraPermissionDenied();
        assertEquals(2, tracker.getCameraAuthorizationStatus());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        assertEquals(3, tracker.getCameraAuthorizationStatus());

        NativeHolisticTracker.openAppSettings(activity);
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void pauseOrientationCaptureStopAndRestart() throws Exception {
        ByteBuffer frame = startTracking(true);
        assertTrue(tracker.getConfigSummary().startsWith("config=gpu_split;"));

        tracker.setPaused(true);
        // After PAUSED shows, 300 ms more lets a frame already in flight publish. The frame
        // counter sampled next must then stay still for another second.
        assertTrue(Host.waitFlags(tracker, Host.PAUSED, 1000));
        Host.idleUntil(() -> false, 300);
        Host.flags(tracker);
        long frames = frame.getLong(Host.FRAME_SEQ);
        Host.idleUntil(() -> false, 1000);
        Host.flags(tracker);
        assertEquals(frames, frame.getLong(Host.FRAME_SEQ));
        tracker.setPaused(false);
        assertTrue(Host.idleUntil(() -> (Host.flags(tracker) & Host.PAUSED) == 0
                && frame.getLong(Host.FRAME_SEQ) > frames, 10000));

        // Landscape left with the mirror flag maps (x, y) to (1 - y, x).
        tracker.setOrientation(NativeHolisticTracker.ORIENTATION_LANDSCAPE_LEFT);
        // Waits for a tracked pose whose frame also carries the new orientation in the int at byte
        // 96. For pose point 5 the sample gives (0.3625, 0.3), so the buffer must hold (1 - 0.3,
        // 0.3625) = (0.7, 0.3625).
        assertTrue(Host.idleUntil(() -> (Host.flags(tracker) & Host.POSE_TRACKED) != 0
                && frame.getInt(96) == NativeHolisticTracker.ORIENTATION_LANDSCAPE_LEFT, 10000));
        float[] p = SampleModels.pose(5);
        float[] got = Host.floats(frame, Host.POSE_IMAGE + 5 * 20, 2);
        assertEquals(1 - p[1], got[0], 1e-6);
        assertEquals(p[0], got[1], 1e-6);

        // A capture width of 320 yields a 320x180 camera frame.
        tracker.setCapture(30, 320);
        assertTrue(Host.idleUntil(() -> {
            tracker.copyLatestFrame();
            return frame.getInt(Host.CAM_W) == 320 && frame.getInt(Host.CAM_H) == 180;
        }, 10000));

        // A capture change within the 700 ms of a pause rebinds the camera, and the camera stays
        // bound past the pause's delayed unbind.
        tracker.setPaused(true);
        tracker.setCapture(30, 640);
        Host.idleUntil(() -> false, 1000);
        tracker.copyLatestFrame();
        // The counter is taken after a full second of waiting, so the check below needs a new
        // frame from the rebound camera at 640.
        long rebound = frame.getLong(Host.FRAME_SEQ);
        assertTrue(Host.idleUntil(() -> {
            tracker.copyLatestFrame();
            return frame.getInt(Host.CAM_W) == 640 && frame.getLong(Host.FRAME_SEQ) > rebound;
        }, 10000));

        tracker.stop();
        // After stop the RUNNING bit is clear. A second start on the same tracker and model must
        // then reach full tracking again.
        assertEquals(0, Host.flags(tracker) & Host.RUNNING);
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(model, 30, 640, 15, true));
        assertTrue(Host.waitFlags(tracker, TRACKED, 20000));
    }

    @Test
    public void aRestartDuringInitClosesWhatTheFirstInitBuilt() throws Exception {
        activity = Host.activity(Activity.class, true);
        tracker = new NativeHolisticTracker(activity);
        model = SampleModels.writeModelDir(folder.newFolder(), true, true);
        // start is called again right after stop, without waiting, so the first initialisation can
        // still be running when the second one begins.
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(model, 30, 640, 15, true));
        tracker.stop();
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(model, 30, 640, 15, true));
        assertTrue(Host.waitFlags(tracker, TRACKED, 20000));
        // The first init finishes while the second start waits for it, and closes its own
        // landmarkers instead of publishing them.
        assertTrue(ShadowLog.getLogsForTag("NativeHolistic").stream().anyMatch(
                item -> item.msg.equals("MediaPipe init finished after stop(); instances closed")));
    }

    @Test
    public void modelPathErrorsReachLastErrorAndTheSignBit() throws Exception {
        activity = Host.activity(Activity.class, true);
        tracker = new NativeHolisticTracker(activity);
        String missing = new File(folder.getRoot(), "none.task").getPath();
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(missing, 30, 640, 15, true));
        // A missing file still returns START_OK. The error shows up later, as negative flags and
        // the last error text.
        assertTrue(Host.idleUntil(() -> Host.flags(tracker) < 0, 5000));
        assertEquals("Holistic model missing: " + missing, tracker.getLastError());

        // An empty path takes the same route; its return value is not checked here.
        tracker.start("", 30, 640, 15, true);
        assertTrue(Host.idleUntil(() -> Host.flags(tracker) < 0, 5000));
        assertEquals("Holistic model path is empty.", tracker.getLastError());
    }

    @Test
    public void staleTrackingExpiresOnceAfter750Ms() throws Exception {
        ByteBuffer frame = startTracking(true);
        // Pausing stops new frames. 200 ms lets the last one publish before the pose counter is
        // read.
        tracker.setPaused(true);
        Host.idleUntil(() -> false, 200);
        tracker.copyLatestFrame();
        long poses = frame.getLong(Host.POSE_SEQ);
        // 800 ms of looper time passes the 750 ms limit. Expiry must clear the pose, face landmark
        // and left hand bits and raise the pose counter exactly once; the second copy shows no
        // further rise.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        int flags = Host.flags(tracker);
        assertEquals(0, flags & (Host.POSE_TRACKED | Host.MP_FACE_LANDMARKS | Host.LEFT_HAND));
        assertEquals(poses + 1, frame.getLong(Host.POSE_SEQ));
        tracker.copyLatestFrame();
        assertEquals(poses + 1, frame.getLong(Host.POSE_SEQ));
    }

    @Test
    public void multicastLockIsHeldThenReleased() {
        activity = Host.activity(Activity.class, true);
        WifiManager wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // acquire must report true and leave one active Wi-Fi lock. The static release needs no
        // activity and brings the count back to zero.
        assertTrue(NativeHolisticTracker.acquireMulticastLock(activity));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        NativeHolisticTracker.releaseMulticastLock();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
