package tech.lorbedor.saya.nativeholistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeHolisticTrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NativeHolisticTracker tracker;

    @After
    public void tearDown() {
        if (tracker != null) {
            tracker.stop();
        }
    }

    private NativeHolisticTracker started(boolean geometry) throws Exception {
        Activity activity = Host.activity(Activity.class, true);
        tracker = new NativeHolisticTracker(activity);
        String model = SampleModels.writeModelDir(folder.newFolder(), geometry, true);
        assertEquals(NativeHolisticTracker.START_OK, tracker.start(model, 30, 640, 15, true));
        return tracker;
    }

    @Test
    public void cameraFramesReachTheFrameBuffer() throws Exception {
        started(true);
        int all = Host.RUNNING | Host.CAMERA_FRAME | Host.MEDIAPIPE_READY | Host.POSE_TRACKED
                | Host.LEFT_HAND | Host.RIGHT_HAND | Host.MP_FACE_LANDMARKS;
        assertTrue(Host.waitFlags(tracker, all, 20000));
        ByteBuffer frame = tracker.getFrameBuffer();
        assertEquals(NativeHolisticTracker.ABI_VERSION, frame.getInt(0));
        assertEquals(640, frame.getInt(Host.CAM_W));
        assertEquals(360, frame.getInt(Host.CAM_H));
        float[] pose = Host.floats(frame, Host.POSE_IMAGE, 5);
        float[] expected = SampleModels.pose(0);
        // Portrait with the mirror flag: mirroring is undone and applied again.
        assertEquals(expected[0], pose[0], 1e-6);
        assertEquals(expected[1], pose[1], 1e-6);
        System.out.println(tracker.getConfigSummary());
    }
}
