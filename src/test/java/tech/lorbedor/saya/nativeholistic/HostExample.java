/*
 * Starts the holistic tracker and the body tracker on one Robolectric activity. It then runs ten
 * ticks of about half a second each, and on each tick copies the latest frame and prints one line
 * of what a host would read. That line holds the decoded flag names, the frame and pose counters,
 * the camera size and rates, the first pose point, the first three transform values, the three
 * strongest blend shapes, the face rig state, the preview info and the body results. Nothing is
 * asserted; the output is for reading. Both trackers are stopped at the end, and the final flags
 * and body error are printed.
 */
package tech.lorbedor.saya.nativeholistic;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The start: does the Unity host's part and no more. It starts the tracker on the sample models
 * in the test app's models.bundle, with the face rig and body tracking, prints what the host
 * reads about twice a second for a few seconds, then stops both. Run with `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    /**
     * The list index is the bit number, so FLAG_NAMES[b] labels 1 << b for b from 0 to 15. This
     * list names more bits than Host does and must follow the tracker's bit order.
     */
    private static final String[] FLAG_NAMES = {"RUNNING", "CAMERA_FRAME", "FACE_SUPPORTED",
            "FACE_TRACKED", "MEDIAPIPE_READY", "POSE_TRACKED", "LEFT_HAND", "RIGHT_HAND",
            "PREVIEW_READY", "PAUSED", "MP_FACE_LANDMARKS", "MP_COMPARE", "FACERIG",
            "FACERIG_LOADING", "FACERIG_READY", "FACERIG_FAILED"};

    @Test
    public void run() {
        Activity activity = Host.activity(Activity.class, true);
        NativeHolisticTracker tracker = new NativeHolisticTracker(activity);
        ByteBuffer frame = tracker.getFrameBuffer();
        tracker.setFaceRigEnabled(true);
        int started = tracker.start("/data/app/sample/base.apk!/assets/holistic.task", 30, 640, 15, true);
        // The body tracker has its own static API. It is started on the same activity and polled
        // below by sequence number.
        AModeBodyAndroid.start(activity);
        System.out.println("start=" + started);
        long bodySeq = 0;
        for (int tick = 1; tick <= 10; tick++) {
            // A condition that never holds makes idleUntil run its full 500 ms, pumping the main
            // looper, so ticks are about half a second apart.
            Host.idleUntil(() -> false, 500);
            tracker.copyLatestFrame();
            int flags = frame.getInt(Host.FLAGS);
            // A negative value starts the list with ERROR. The loop covers only bits 0 to 15, so
            // the sign bit gets no name of its own, and the first real name then follows a "|".
            StringBuilder names = new StringBuilder(flags < 0 ? "ERROR" : "");
            for (int bit = 0; bit < FLAG_NAMES.length; bit++) {
                if ((flags & (1 << bit)) != 0) {
                    names.append(names.length() > 0 ? "|" : "").append(FLAG_NAMES[bit]);
                }
            }
            // Three passes of a linear search pick the three largest of the 52 weights. Each
            // winner is set to -1 so later passes skip it. Only a strictly greater value replaces
            // best, so ties go to the lower index: for weights 0.1, 0.5, 0.5 the first pass picks
            // 1 and the second picks 2.
            float[] blend = Host.floats(frame, Host.BLEND, 52);
            StringBuilder top = new StringBuilder();
            for (int n = 0; n < 3; n++) {
                int best = 0;
                for (int i = 1; i < 52; i++) {
                    best = blend[i] > blend[best] ? i : best;
                }
                top.append(String.format(Locale.ROOT, " %s=%.2f", MetaHumanDecoder.ARKIT_52[best], blend[best]));
                blend[best] = -1;
            }
            // Ready wins over loading, and loading wins over failed. With none of the three bits
            // set, the rig reads off. The FACERIG bit adds +active whatever the state.
            String rig = (flags & Host.FACERIG_READY) != 0 ? "ready" : (flags & Host.FACERIG_LOADING) != 0
                    ? "loading" : (flags & Host.FACERIG_FAILED) != 0 ? "failed" : "off";
            int preview = tracker.getPreviewInfo();
            // The last seen sequence is passed in, and only a nonzero return replaces it, so
            // bodySeq keeps its last value across ticks that return 0.
            long next = AModeBodyAndroid.copyLatest(bodySeq);
            bodySeq = next != 0 ? next : bodySeq;
            ByteBuffer body = AModeBodyAndroid.getResultBuffer();
            System.out.println(String.format(Locale.ROOT,
                    "t=%d flags=%s frame=%d pose=%d camera=%dx%d cam=%.1ffps pose=%.1ffps face=%.1ffps "
                            + "pose0=(%.3f,%.3f,%.3f) head=(%.3f,%.3f,%.3f) blend:%s rig=%s%s "
                            + "preview=%d seq=%d %dx%d bytes=%d | body seq=%d person=%d "
                            + "box=(%.0f,%.0f,%.0f,%.0f) joint0=(%.3f,%.3f,%.3f) %s",
                    tick, names, frame.getLong(Host.FRAME_SEQ), frame.getLong(Host.POSE_SEQ),
                    frame.getInt(Host.CAM_W), frame.getInt(Host.CAM_H), frame.getFloat(112),
                    frame.getFloat(116), frame.getFloat(Host.FACE_FPS),
                    frame.getFloat(Host.POSE_IMAGE), frame.getFloat(Host.POSE_IMAGE + 4),
                    frame.getFloat(Host.POSE_IMAGE + 8), frame.getFloat(Host.TRANSFORM),
                    frame.getFloat(Host.TRANSFORM + 4), frame.getFloat(Host.TRANSFORM + 8), top,
                    rig, (flags & Host.FACERIG) != 0 ? "+active" : "", preview,
                    frame.getLong(Host.PREVIEW_INFO), frame.getInt(Host.PREVIEW_INFO + 8),
                    frame.getInt(Host.PREVIEW_INFO + 12), frame.getInt(Host.PREVIEW_INFO + 16),
                    bodySeq, body.getInt(12), body.getFloat(68), body.getFloat(72), body.getFloat(76),
                    body.getFloat(80), body.getFloat(96), body.getFloat(100), body.getFloat(104),
                    AModeBodyAndroid.getLastError()));
        }
        // The body tracker is stopped first. The closing line shows the flags read after stop and
        // the body tracker's last error text.
        AModeBodyAndroid.stop();
        tracker.stop();
        System.out.println("stopped: flags=" + Host.flags(tracker) + " body=" + AModeBodyAndroid.getLastError());
    }
}
