/*
 * Checks where the 52 blend shape floats in the tracker's frame buffer come from under each setup.
 * With the default gpu_split config they come from the solver; with a saved cpu config, from
 * holistic; with no blend shape model, from the face landmarker; with a short mesh, from nothing.
 * blendShapes writes a sample model directory, may save a config in shared preferences, starts the
 * tracker, waits for the given flags and reads the floats at Host.BLEND. slot maps a MediaPipe
 * category name to its index in that array.
 */
package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BlendShapesTest {
    /** The first mesh points of the blend shape model's input, in input order. */
    private static final int[] SUBSET_START = {0, 1, 4, 5, 6, 7, 8, 10, 13, 14, 17, 21, 33, 37,
            39, 40, 46, 52, 53, 54, 55, 58, 61, 63, 65, 66};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NativeHolisticTracker tracker;

    @After
    public void tearDown() {
        tracker.stop();
    }

    private float[] blendShapes(String savedConfig, boolean blendshapeModel, int facePoints,
                                int flags) throws Exception {
        Activity activity = Host.activity(Activity.class, true);
        if (savedConfig != null) {
            activity.getSharedPreferences("saya_native_holistic", Context.MODE_PRIVATE).edit()
                    .putString("mediapipe_config_v2", savedConfig).commit();
        }
        File dir = folder.newFolder();
        String model = SampleModels.writeModelDir(dir, true, blendshapeModel);
        // Overwrites the holistic task with one whose face mesh has facePoints points.
        Files.write(new File(model).toPath(), SampleModels.holisticTask(facePoints));
        tracker = new NativeHolisticTracker(activity);
        tracker.start(model, 30, 640, 15, true);
        assertTrue(Host.waitFlags(tracker, flags, 20000));
        return Host.floats(tracker.getFrameBuffer(), Host.BLEND, 52);
    }

    /** OFF_BLEND slot of a MediaPipe category name. */
    private static int slot(String name) {
        // Names are matched case-insensitively, as the solver maps them by lower case; an unknown
        // name fails the test.
        for (int i = 0; i < MetaHumanDecoder.ARKIT_52.length; i++) {
            if (MetaHumanDecoder.ARKIT_52[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * What the sample blend shape model gives for the sample mesh: category k scores 0.001 times
     * the k-th input value, the subset's x and y in pixels of the 360x640 inference frame.
     * _neutral has no slot.
     */
    static float[] solverBlend() {
        float[] mesh = SampleModels.faceMesh(SampleModels.VIEW_W, SampleModels.VIEW_H);
        float[] expected = new float[52];
        // The loop starts at 1 because _neutral has no slot. Category k reads subset point k / 2,
        // its x when k is even and its y when k is odd. For example, k = 3 gives mesh point 1's y
        // times 640, times 0.001.
        for (int k = 1; k < 52; k++) {
            int point = SUBSET_START[k / 2];
            float pixels = k % 2 == 0 ? mesh[point * 3] * 360 : mesh[point * 3 + 1] * 640;
            expected[slot(SampleModels.MP_BLENDSHAPES[k])] = pixels * 0.001f;
        }
        return expected;
    }

    @Test
    public void solverTurnsTheHolisticMeshIntoBlendShapes() throws Exception {
        float[] blend = blendShapes(null, true, SampleModels.FACE_POINTS,
                Host.POSE_TRACKED | Host.FACE_TRACKED);
        assertTrue(tracker.getConfigSummary().startsWith("config=gpu_split;"));
        assertArrayEquals(solverBlend(), blend, 1e-4f);
    }

    @Test
    public void meshWithoutAllPointsLeavesBlendShapesAlone() throws Exception {
        // 400 points stop short of mesh index 477, the subset's last, so the solver declines. The
        // face is then untracked even though landmarks arrived, and the blend floats stay zero.
        float[] blend = blendShapes(null, true, 400, Host.POSE_TRACKED | Host.MP_FACE_LANDMARKS);
        assertEquals(0, Host.flags(tracker) & Host.FACE_TRACKED);
        assertArrayEquals(new float[52], blend, 0f);
    }

    @Test
    public void savedCpuConfigUsesHolisticBlendShapes() throws Exception {
        float[] blend = blendShapes("cpu", true, SampleModels.FACE_POINTS,
                Host.POSE_TRACKED | Host.FACE_TRACKED);
        // The saved "cpu" value under mediapipe_config_v2 switches the config, and holistic's own
        // scores fill the slots instead of the solver's.
        assertTrue(tracker.getConfigSummary().startsWith("config=cpu;"));
        float[] expected = new float[52];
        for (int i = 1; i < 52; i++) {
            expected[slot(SampleModels.MP_BLENDSHAPES[i])] = SampleModels.holisticBlend(i);
        }
        assertArrayEquals(expected, blend, 1e-6f);
    }

    @Test
    public void faceLandmarkerServesWhenNoSolverLoads() throws Exception {
        // Passing false leaves the blend shape model out of the directory, so no solver loads and
        // the face landmarker's scores fill the slots.
        float[] blend = blendShapes(null, false, SampleModels.FACE_POINTS,
                Host.POSE_TRACKED | Host.FACE_TRACKED);
        float[] expected = new float[52];
        for (int i = 1; i < 52; i++) {
            expected[slot(SampleModels.MP_BLENDSHAPES[i])] = SampleModels.faceLandmarkerBlend(i);
        }
        assertArrayEquals(expected, blend, 1e-6f);
        // The face rate is the face landmarker's own, measured between its results.
        assertTrue(Host.idleUntil(() -> tracker.copyLatestFrame() == 1
                && tracker.getFrameBuffer().getFloat(Host.FACE_FPS) > 0, 5000));
    }
}
