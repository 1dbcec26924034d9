/*
 * Runs the tracker on the bundle path through BundleActivity and checks who supplies blend shapes,
 * plus the errors from the bundle reader. start can enable the face rig before tracking begins and
 * returns the frame buffer; blend reads its 52 blend shape floats. With the rig off, the solver
 * supplies blend shapes; once the rig is ready and verified it supplies them, and turning it off
 * hands them back. Without the rig's entry the rig fails and the solver stays. ModelCrypto's read
 * failures must surface as IOExceptions with fixed messages.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRigTest {
    private static final String BUNDLE_PATH = "/data/app/sample/base.apk!/assets/holistic.task";
    /**
     * Every flag carried by a frame with pose, both hands, face landmarks and a solved face.
     */
    private static final int TRACKED = Host.RUNNING | Host.CAMERA_FRAME | Host.MEDIAPIPE_READY
            | Host.POSE_TRACKED | Host.LEFT_HAND | Host.RIGHT_HAND | Host.MP_FACE_LANDMARKS
            | Host.FACE_TRACKED;

    private NativeHolisticTracker tracker;

    @After
    public void tearDown() throws Exception {
        if (tracker != null) {
            tracker.stop();
        }
        // useBundle(null) drops any swapped bundle and ModelCrypto's cached index.
        BundleActivity.useBundle(null);
    }

    private ByteBuffer start(boolean faceRig) {
        Activity activity = Host.activity(BundleActivity.class, true);
        tracker = new NativeHolisticTracker(activity);
        tracker.setFaceRigEnabled(faceRig);
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(BUNDLE_PATH, 30, 640, 15, true));
        return tracker.getFrameBuffer();
    }

    private static float[] blend(ByteBuffer frame) {
        return Host.floats(frame, Host.BLEND, 52);
    }

    @Test
    public void bundlePathTracksAsTheFilePathDoes() {
        // No useBundle call here, so BundleActivity serves the test app's own assets.
        ByteBuffer frame = start(false);
        assertTrue(Host.waitFlags(tracker, TRACKED, 20000));
        for (int i = 0; i < 33; i++) {
            float[] p = SampleModels.pose(i);
            // Pose landmarks are 20 bytes apart with x and y first, so hand point 7 sits at 7 × 20
            // = 140 from LEFT_IMAGE.
            assertArrayEquals(new float[]{p[0], p[1]}, Host.floats(frame, Host.POSE_IMAGE + 20 * i, 2), 1e-6f);
        }
        float[] hand = SampleModels.hand(true, 7);
        assertArrayEquals(new float[]{hand[0], hand[1]}, Host.floats(frame, Host.LEFT_IMAGE + 140, 2), 1e-6f);
        // The geometry and the blend shape model come from the bundle too.
        assertArrayEquals(NativeHolisticTrackerTest.geometryTransform(),
                Host.floats(frame, Host.TRANSFORM, 16), 1e-3f);
        assertArrayEquals(BlendShapesTest.solverBlend(), blend(frame), 1e-4f);
    }

    @Test
    public void faceRigOwnsBlendShapesOnceVerified() {
        ByteBuffer frame = start(true);
        boolean[] sawLoading = {false};
        assertTrue(Host.idleUntil(() -> {
            int flags = Host.flags(tracker);
            if ((flags & Host.FACERIG_LOADING) != 0) {
                sawLoading[0] = true;
                // Results count only from a rig that passed its GPU checks.
                assertEquals(0, flags & Host.FACERIG);
            }
            int owned = Host.FACERIG_READY | Host.FACERIG | Host.FACE_TRACKED;
            return (flags & owned) == owned;
        }, 30000));
        assertTrue(sawLoading[0]);
        // Rig scores must differ from the solver's and lie within 0 to 1.
        float[] rig = blend(frame);
        float[] mediaPipe = BlendShapesTest.solverBlend();
        assertFalse(Arrays.equals(rig, mediaPipe));
        for (float v : rig) {
            assertTrue(v >= 0f && v <= 1f);
        }
        assertTrue(frame.getFloat(Host.FACE_FPS) > 0);

        // Disabling clears FACERIG and FACERIG_READY at once. The blend floats switch back only on
        // a later frame, so the test waits for slot 0 to match the solver.
        tracker.setFaceRigEnabled(false);
        assertEquals(0, Host.flags(tracker) & (Host.FACERIG | Host.FACERIG_READY));
        assertTrue(Host.idleUntil(() -> tracker.copyLatestFrame() == 1
                && Math.abs(blend(frame)[0] - mediaPipe[0]) < 1e-4f, 10000));
        assertArrayEquals(mediaPipe, blend(frame), 1e-4f);

        // Enabled again while tracking runs.
        tracker.setFaceRigEnabled(true);
        assertTrue(Host.waitFlags(tracker, Host.FACERIG | Host.FACERIG_READY, 30000));
    }

    @Test
    public void missingRigModelFailsAndMediaPipeStays() throws Exception {
        Map<String, byte[]> entries = SampleModels.bundleEntries();
        // Without entry ca7ab524 the rig reaches FACERIG_FAILED, while tracking and the solver's
        // blend shapes carry on.
        entries.remove("ca7ab524");
        BundleActivity.useBundle(SampleModels.bundle(entries));
        ByteBuffer frame = start(true);
        assertTrue(Host.waitFlags(tracker, TRACKED | Host.FACERIG_FAILED, 30000));
        assertEquals(0, Host.flags(tracker) & Host.FACERIG);
        assertArrayEquals(BlendShapesTest.solverBlend(), blend(frame), 1e-4f);
    }

    /**
     * Swaps in this bundle and expects readDirect to throw an IOException with exactly this
     * message.
     */
    private static void assertBundleFails(byte[] bundle, String id, String message) throws Exception {
        BundleActivity.useBundle(bundle);
        try {
            ModelCrypto.readDirect(BundleActivity.assets, id);
            fail(message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void bundleChecksReachTheCallerAsIOExceptions() throws Exception {
        // A one-entry bundle must give back its bytes unchanged, and readDirect must return a
        // direct buffer in native byte order.
        byte[] plain = "model bytes".getBytes(StandardCharsets.US_ASCII);
        byte[] good = SampleModels.bundle(Collections.singletonMap("aaaaaaaa", plain));
        BundleActivity.useBundle(good);
        assertArrayEquals(plain, ModelCrypto.readBytes(BundleActivity.assets, "aaaaaaaa"));
        ByteBuffer direct = ModelCrypto.readDirect(BundleActivity.assets, "aaaaaaaa");
        assertTrue(direct.isDirect());
        assertEquals(ByteOrder.nativeOrder(), direct.order());

        // Each corruption gets its own message: wrong leading bytes; byte 4 set to 2; an id not
        // present; byte block + 3 changed; byte block + 8 incremented; and the last 3 bytes cut
        // off.
        assertBundleFails(Arrays.copyOf("NOPE".getBytes(StandardCharsets.US_ASCII), 64),
                "aaaaaaaa", "not a model bundle");
        byte[] version = good.clone();
        version[4] = 2;
        assertBundleFails(version, "aaaaaaaa", "bad model bundle header");
        assertBundleFails(good, "bbbbbbbb", "model bbbbbbbb not in bundle");
        // The checks below treat offset 40 as where this bundle's single model block starts.
        int block = 16 + 24;
        byte[] header = good.clone();
        header[block + 3] = 'X';
        assertBundleFails(header, "aaaaaaaa", "bad model block: aaaaaaaa");
        byte[] length = good.clone();
        length[block + 8]++;
        assertBundleFails(length, "aaaaaaaa", "bad model length: aaaaaaaa");
        assertBundleFails(Arrays.copyOf(good, good.length - 3), "aaaaaaaa",
                "model block truncated: aaaaaaaa");
    }
}
