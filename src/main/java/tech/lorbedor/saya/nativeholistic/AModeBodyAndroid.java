/*
 * Runs full-body pose tracking on camera bitmaps with ONNX Runtime and TensorFlow Lite, and
 * publishes each result into one shared little-endian direct buffer. Camera threads call
 * submitShared, which copies a frame into a one-slot mailbox. A worker thread takes the newest
 * frame and, when needed, asks a background detection thread for person boxes. It picks a primary
 * person through PersonSelector, warps a 256x256 crop around that person through a virtual camera,
 * and runs the landmark models to get 555 3D joints. Between detections the box comes from the
 * previous frame's projected joints. Readers call copyLatest, which copies the state into RESULT
 * under the engine lock.
 */
package tech.lorbedor.saya.nativeholistic;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;
import ai.onnxruntime.providers.NNAPIFlags;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.gpu.GpuDelegateFactory;

/**
 * Body tracking engine: person detection on its own thread plus a landmark model (TFLite backbone + ORT head)
 * for the primary person. Camera frames arrive through a one-slot mailbox (older unprocessed frames are
 * replaced); results are written to RESULT and read through {@link #copyLatest}.
 */
public final class AModeBodyAndroid {
    /**
     * Log tag, also used by begin as the worker thread's name.
     */
    private static final String TAG = "AModeBody";
    /**
     * Directory name passed to ModelCrypto.deletePlainCopies at the start of loadModels, before
     * any model asset is read.
     */
    private static final String ASSET_DIR = "AMode";

    // Encrypted model assets.
    private static final String DETECTOR_ASSET = "3aeb5188";
    /**
     * Read only when the GPU detector is tried on the detection thread. DETECTOR_ASSET holds the
     * model that the ORT detector sessions are built from.
     */
    private static final String DETECTOR_TFLITE_ASSET = "7cbbc9f3";
    /**
     * The 8x8 grid of this output is the 64 positions of LOGITS_HW, matching the head input tensor
     * shape {1, 4995, 8, 8} built in loadLandmark.
     */
    private static final String LANDMARK_BACKBONE_ASSET = "b9ab5075"; // crop -> 8x8x4995 logits (NHWC)
    private static final String LANDMARK_HEAD_ASSET = "b150acef";      // logits + intr + rot -> joints3d 555x3

    /**
     * Byte offsets into RESULT, and each block ends where the next begins. Five stats floats from
     * 48 end at 68, and five box floats end at 88. The 555x3 joint floats from 96 take 6660 bytes
     * and end at 6756. The 555x2 floats after them take 4440 bytes and end at 11196.
     */
    static final int OFF_FLAGS = 0;
    static final int OFF_FRAME_W = 4;
    static final int OFF_FRAME_H = 8;
    static final int OFF_PERSON = 12;
    static final int OFF_POSE_SEQ = 16;
    static final int OFF_FRAME_SEQ = 24;
    static final int OFF_POSE_TS = 32;
    static final int OFF_FRAME_TS = 40;
    /**
     * Stats floats in the order copyTo writes them: camera fps, pose fps, detection ms, landmark
     * ms, total ms.
     */
    static final int OFF_STATS = 48;
    /**
     * Box as x0, y0, x1, y1 in frame pixels followed by the confidence. All five values are zero
     * when the last processed frame had no tracked person.
     */
    static final int OFF_BOX = 68;
    /**
     * Int 1 when the keypoints block holds the detector keypoints of the primary person for this
     * pose, else 0.
     */
    static final int OFF_HAS_KP = 88;
    static final int OFF_JOINTS3D = 96;
    static final int OFF_JOINTS2D = 6756;
    /**
     * Seventeen keypoints, each x, y, confidence, with x and y normalized to the frame.
     */
    static final int OFF_KEYPOINTS = 11196;
    /**
     * 17 keypoints x 3 floats x 4 bytes = 204 bytes, so 11196 + 204 = 11400 bytes in all.
     */
    static final int BUFFER_BYTES = 11400;
    /**
     * Static, so it outlives engine restarts. All writes happen in copyTo under the running
     * engine's lock, and they use absolute puts that leave the buffer's position untouched.
     */
    private static final ByteBuffer RESULT =
        ByteBuffer.allocateDirect(BUFFER_BYTES).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Bits of the published flags word. RUNNING, CAMERA_FRAME and POSE_TRACKED are kept in the
     * flags field. PAUSED, MODELS_READY and ERROR are ORed in by copyTo at copy time.
     */
    private static final int FLAG_RUNNING = 1;
    private static final int FLAG_CAMERA_FRAME = 2;
    private static final int FLAG_MODELS_READY = 4;
    private static final int FLAG_POSE_TRACKED = 8;
    private static final int FLAG_PAUSED = 32;
    /**
     * The sign bit, so a reader sees a negative flags word whenever lastError is non-empty.
     */
    private static final int FLAG_ERROR = Integer.MIN_VALUE;

    /**
     * Guards only the engine reference. start calls shutdown and begin inside it. The other static
     * entry points just read or swap the reference under it and call the engine after releasing
     * it.
     */
    private static final Object GLOBAL = new Object();
    private static AModeBodyAndroid engine;

    /**
     * Sizes tied to the models. The 56 detector channels are 4 box values, 1 confidence and 17
     * keypoints x 3. The 64 logits positions form the 8x8 grid, and the landmark head yields 555
     * joints x 3.
     */
    private static final int KEYPOINTS = 17;
    private static final int JOINT_COUNT = 555;
    private static final int DETECTOR_SIZE = 640;
    private static final int CROP_SIZE = 256;
    private static final int YOLO_CHANNELS = 56;
    private static final int LOGITS_HW = 64;
    private static final int LOGITS_C = 4995;
    /**
     * Detection decoding limits. Anchors need confidence of at least 0.5, a box overlapping an
     * already kept one by IoU above 0.5 is dropped, and at most five persons are kept.
     */
    private static final int MAX_PERSONS = 5;
    private static final float DET_CONF_THRESHOLD = 0.5f;
    private static final float NMS_IOU_THRESHOLD = 0.5f;
    /**
     * Assumed field of view across the larger frame side. intrinsics turns it into a focal length
     * in pixels.
     */
    private static final double FOV_DEGREES = 55.0;
    /**
     * A new detection is requested when the share of joints inside the frame falls below 0.7 times
     * the share seen at the last calibration. For example, when that share was 0.95, the threshold
     * is 0.665.
     */
    private static final double LEAVING_RATIO = 0.7;

    /**
     * While a person is tracked with a calibrated box, a detection is requested at least this
     * often. The debug property debug.saya.amode.det overrides it, and a value of 0 requests a
     * detection every frame.
     */
    private static final long DET_INTERVAL_MS_DEFAULT = 1000L;
    /**
     * A GPU landmark backend must pass this many real-frame comparisons against the CPU
     * interpreter, each within GPU_CHECK_MAX_MM (logged as mm), before the CPU interpreter is
     * closed.
     */
    private static final int GPU_REAL_CHECKS = 3;
    private static final float GPU_CHECK_MAX_MM = 30f;
    /** Real-frame tolerances of the GPU detector against ORT. */
    private static final float DET_CHECK_MAX_BOX_PX = 8f;
    private static final float DET_CHECK_MAX_CONF = 0.08f;
    /**
     * Consecutive real-frame matches the GPU detector needs before the ORT detector session is
     * closed.
     */
    private static final int DET_REAL_CHECKS = 3;

    /** Fixed camera and rotation for the stripe-image landmark check. */
    private static final double[] GPU_CHECK_KC = {300, 0, 128, 0, 300, 128, 0, 0, 1};
    /**
     * GPU_CHECK_KC has focal 300 and puts the principal point at 128, the center of the 256-pixel
     * crop. With this identity rotation the crop camera looks straight ahead.
     */
    private static final double[] GPU_CHECK_R = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /** Half-pixel shifts between pixel-center and pixel-corner coordinates. */
    private static final double[] HALF_FWD = {1, 0, 0.5, 0, 1, 0.5, 0, 0, 1};
    /**
     * HALF_FWD adds 0.5 to x and y, and HALF_BACK subtracts it. warpToBlobCanvas places the crop
     * homography between them to move it to the other pixel convention.
     */
    private static final double[] HALF_BACK = {1, 0, -0.5, 0, 1, -0.5, 0, 0, 1};

    /**
     * Returns the single static buffer. Its contents change only when copyLatest runs against a
     * live engine.
     */
    public static ByteBuffer getResultBuffer() {
        return RESULT;
    }

    /**
     * A running engine is only signalled to stop, not waited for, so its worker can still be
     * releasing models while the new engine loads. The new engine keeps the application context.
     * The method always returns 0.
     */
    public static int start(Context context) {
        synchronized (GLOBAL) {
            if (engine != null) {
                engine.shutdown();
            }
            engine = new AModeBodyAndroid(context.getApplicationContext());
            engine.begin();
        }
        return 0;
    }

    /**
     * The reference is cleared under GLOBAL before shutdown. After that, new calls to
     * submitShared, copyLatest and setPaused no longer reach this engine.
     */
    public static void stop() {
        AModeBodyAndroid active;
        synchronized (GLOBAL) {
            active = engine;
            engine = null;
        }
        if (active != null) {
            active.shutdown();
        }
    }

    /**
     * Only sets the volatile flag. submit drops frames while it is true, and copyTo reports
     * FLAG_PAUSED. Without an engine the call does nothing.
     */
    public static void setPaused(boolean paused) {
        AModeBodyAndroid active;
        synchronized (GLOBAL) {
            active = engine;
        }
        if (active != null) {
            active.paused = paused;
        }
    }

    /**
     * An empty string means no failure so far. Model loading, detection and inference failures
     * each overwrite it with their latest message.
     */
    public static String getLastError() {
        AModeBodyAndroid active;
        synchronized (GLOBAL) {
            active = engine;
        }
        return active != null ? active.lastError : "AMode engine is not running.";
    }

    /** Camera thread entry point: hands a frame to the running engine. */
    static void submitShared(Bitmap bitmap, long timestampMs) {
        final AModeBodyAndroid active;
        synchronized (GLOBAL) {
            active = engine;
        }
        // Frames that arrive with no engine running are dropped without any trace.
        if (active != null) {
            active.submit(bitmap, timestampMs);
        }
    }

    /**
     * Reader entry point: writes the current state into RESULT; returns the pose sequence when it changed
     * since {@code lastSeq}, otherwise 0.
     */
    public static long copyLatest(long lastSeq) {
        final AModeBodyAndroid active;
        synchronized (GLOBAL) {
            active = engine;
        }
        // Without an engine, RESULT keeps whatever it last held and 0 is returned.
        return active != null ? active.copyTo(lastSeq) : 0L;
    }

    /**
     * Application context, used for asset access only.
     */
    private final Context context;
    /**
     * Guards the mailbox fields and the published state fields. copyTo also holds it while writing
     * RESULT. The worker waits on it for new frames.
     */
    private final Object lock = new Object();
    /**
     * Read without the lock by the camera, worker and detection threads. Clearing running ends
     * both thread loops at their next check.
     */
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * Written from the worker and detection threads. A non-empty value sets FLAG_ERROR in every
     * later copy.
     */
    private volatile String lastError = "";

    private OrtEnvironment env;
    private OrtSession detector;
    /**
     * First input and first output names of the ORT detector session, taken in loadModels.
     */
    private String detInput;
    private String detOutput;
    /** Optional TFLite GPU detector, used once it matched ORT on real frames. */
    private Interpreter detTflite;
    private GpuDelegate detGpu;
    private ByteBuffer detTfliteModel;
    /**
     * Native-order direct buffers: 640x640x3 interleaved input floats, and 56 x detAnchors output
     * floats.
     */
    private ByteBuffer detIn;
    private ByteBuffer detOut;
    /**
     * Last dimension of the TFLite detector's first output shape.
     */
    private int detAnchors;
    private String detBackend = "ort";
    /**
     * Reused by runDetectorOrt. The array it returns is overwritten by the next ORT run, so
     * callers finish with it before running the detector again.
     */
    private float[] detPred = new float[0];
    /**
     * Real-frame checks left before runDetector uses the GPU detector alone. With detTflite set, 0
     * means the GPU detector is verified.
     */
    private int detChecksLeft;
    /**
     * Largest differences seen during the real-frame checks, kept only for the verification log
     * line.
     */
    private float detCheckMaxBox;
    private float detCheckMaxConf;
    private OrtSession lmHead;
    /** Landmark backbone model bytes, kept for reopening on the GPU. */
    private ByteBuffer backboneModel;
    /**
     * The interpreter runLandmark uses, either CPU or GPU. lmCpu holds the CPU interpreter only
     * while GPU results are still being checked against it.
     */
    private Interpreter lmTflite;
    private Interpreter lmCpu;
    private GpuDelegate lmGpu;
    /**
     * Backbone input (256x256x3 interleaved floats) and output (64 x 4995 floats), in native byte
     * order.
     */
    private ByteBuffer tfInput;
    private ByteBuffer tfOut;
    /**
     * ORT tensors that wrap the direct float buffers below. They are created once in loadLandmark,
     * and each run only refills the buffers.
     */
    private OnnxTensor logitsTensor;
    private OnnxTensor intrTensor;
    private OnnxTensor rotTensor;
    private OnnxTensor lmOutTensor;
    private FloatBuffer logitsDirect;
    private FloatBuffer intrDirect;
    private FloatBuffer rotDirect;
    private FloatBuffer lmOutDirect;
    /**
     * Head inputs keyed by name. lmPinned exists only when the head output has a static shape of
     * 1665 elements, so ORT writes straight into lmOutDirect.
     */
    private Map<String, OnnxTensor> lmFeed;
    private Map<String, OnnxTensor> lmPinned;
    private String lmHeadInput;
    private String lmHeadOutput;
    /** Landmark backend: "tflite_gpu_fp16" / "tflite_gpu_fp32" / "tflite_cpu" ("none" before load). */
    private String lmBackend = "none";
    /** Detector output layout: true = [channels][anchors], false = [anchors][channels]. */
    private boolean detChannelsFirst = true;

    /**
     * lmOut receives runLandmark results, lmRefOut the CPU reference during checks, and j2Out the
     * projected 2D joints. All are reused every frame.
     */
    private final float[] lmOut = new float[JOINT_COUNT * 3];
    private final float[] lmRefOut = new float[JOINT_COUNT * 3];
    private final float[] j2Out = new float[JOINT_COUNT * 2];
    private final float[] kpOut = new float[KEYPOINTS * 3];
    /** Backbone output in NHWC and its NCHW copy for the head; reused per call. */
    private final float[] logitsNhwc = new float[LOGITS_HW * LOGITS_C];
    private final float[] logitsNchw = new float[LOGITS_HW * LOGITS_C];

    /**
     * Two bitmaps swapped by the worker. submit draws only into pendingBitmap, and process reads
     * only workBitmap, so one frame is never written while it is being read.
     */
    private Bitmap workBitmap;
    private Bitmap pendingBitmap;
    /** true = resample in Java instead of through Canvas. */
    private boolean javaResample;
    /**
     * Mailbox slot: size and timestamp of pendingBitmap, valid while hasPending is true.
     */
    private int pendingW;
    private int pendingH;
    private long pendingTs;
    private boolean hasPending;
    /** true from mailbox swap until process completes. */
    private boolean busy;

    /**
     * Each Canvas is bound to a target bitmap for one draw and unbound right after it.
     */
    private final Canvas submitCanvas = new Canvas();
    private final Canvas workCanvas = new Canvas();
    /**
     * Filtered paint, so scaled and warped draws sample bilinearly instead of taking the nearest
     * pixel.
     */
    private final Paint resamplePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by warpToBlobCanvas to avoid a new Matrix and array per frame.
     */
    private final Matrix warpMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    // ---- Detection thread ----
    private final Object detLock = new Object();
    /**
     * Started by loopBody after the models load. loop clears it, wakes it and joins it.
     */
    private Thread detThread;
    private boolean detRequested;   // tracking thread -> detection thread: new request
    private boolean detBusy;        // detection thread is processing
    private Bitmap detFrame;        // copy of the requested frame
    private int detFrameW;
    private int detFrameH;
    private final Canvas detCanvas = new Canvas();
    private List<Person> detResultBoxes; // detection result, scaled to the requested frame
    private double[] detResultExt;  // joint extent sent with the request (calibration sample)
    private int detResultW;
    private int detResultH;
    private long detResultMs;       // duration of the detection run
    private long lastDetectMs;      // when the last request was issued
    private double[] detSentExt;    // joint extent of the pending request
    private boolean detResultReady;
    /**
     * Per-engine copy of the default. It is overridden once from the debug property after the
     * detection thread starts.
     */
    private long detIntervalMs = DET_INTERVAL_MS_DEFAULT;

    // ---- Box calibration: YOLO box relative to the landmark joint extent ----
    private boolean boxCalibrated;
    private double calKw = 1.0, calKh = 1.0; // box width/height over extent width/height
    private double calDx = 0.0, calDy = 0.0; // box center offset over extent width/height
    /** Inside ratio of the extent at the last calibration. */
    private double calInside = 1.0;
    /**
     * Confidence of the last primary detection. Derived boxes carry it, and it becomes the fifth
     * box value.
     */
    private float lastConf;

    /**
     * Pixel scratch arrays for the Java resampling path, reallocated whenever the frame size
     * changes.
     */
    private int[] detSrcPixels = new int[0];
    /**
     * Planar RGB in 0..1: red plane, then green, then blue, each 640x640. The detection thread
     * fills it per request. selfTest and tryDetectorOnGpu also use it.
     */
    private final float[] detBlob = new float[3 * DETECTOR_SIZE * DETECTOR_SIZE];
    private final float[] cropBlob = new float[3 * CROP_SIZE * CROP_SIZE];
    private int[] workPixels = new int[0];
    /**
     * Canvas-path targets, created on first use at the fixed detector and crop sizes.
     */
    private Bitmap detBitmap;
    private int[] detPixels;
    private Bitmap cropBitmap;
    private int[] cropPixels;

    /**
     * Used only from the worker thread, so its fields need no lock.
     */
    private final PersonSelector selector = new PersonSelector();

    /** State published to RESULT under lock. */
    private int flags = FLAG_RUNNING;
    private int frameW;
    private int frameH;
    private long frameTimestampMs;
    private long frameSequence;
    private long poseTimestampMs;
    private long poseSequence;
    private float cameraFps;
    private float poseFps;
    private long lastPoseMs;
    private float detMs;
    private float lmMs;
    private float totalMs;
    private int lastW;              // frame size of lastJ2
    private int lastH;
    /**
     * Published box: x0, y0, x1, y1, confidence.
     */
    private final float[] box = new float[5];
    private int personTracked;
    private final float[] joints3d = new float[JOINT_COUNT * 3];
    private final float[] joints2d = new float[JOINT_COUNT * 2];
    private boolean hasKeypoints;
    private final float[] keypoints = new float[KEYPOINTS * 3];

    /**
     * 2D joints of the last tracked frame, normalized to 0..1. jointExtent turns them into the
     * next frame's reference box when the frame size is unchanged.
     */
    private final float[] lastJ2 = new float[JOINT_COUNT * 2];
    /**
     * False after any untracked frame. This forces a reason-1 detection request on the next frame.
     */
    private boolean haveTrack;

    // ---- Stats ----
    private boolean statsLog;
    private long statsStartMs;
    private int statsRuns;
    private int statsDetRuns;
    private long statsDetMs;
    private int statsTracked;
    private long statsLmMs;
    private long statsTotalMs;
    /** Detection request reasons: 1 no track, 2 uncalibrated, 3 interval, 4 extent. */
    private final int[] statsReasons = new int[5];

    /**
     * Largest CPU-versus-GPU landmark difference over the real-frame checks, and the number of
     * checks still due.
     */
    private float gpuCheckMax;
    private int gpuChecksLeft;

    /**
     * Set under lock once loading has finished. submit ignores frames for inference until then.
     */
    private boolean modelsReady;
    /** Minimum interval between accepted frames; 0 = unlimited. */
    private long minRunIntervalMs;
    private long lastAcceptedTs;

    /**
     * Thread running loop, created in begin.
     */
    private Thread worker;

    /**
     * Tracks persons across detections: {@code step} associates detections with tracks, keeps a primary person
     * and returns its smoothed box; {@code stepDerived} advances the primary track from a landmark-derived box.
     */
    private static final class PersonSelector {
        /**
         * VEL_SMOOTHING blends half of each new velocity into the old one. The STILL fractions
         * make the dead band 1.2% of the larger box side, and STILL_LEAK lets 15% of a smaller
         * change through. A challenger needs 1.3 times the primary's area for 3.0 seconds to take
         * over.
         */
        static final double VEL_SMOOTHING = 0.5, STILL_POS_FRAC = 0.012, STILL_SIZE_FRAC = 0.012,
            STILL_LEAK = 0.15, SWITCH_RATIO = 1.3, SWITCH_HOLD = 3.0;
        /**
         * A track survives up to 15 consecutive misses. Position prediction extrapolates at most 3
         * frames of velocity.
         */
        static final int COAST_FRAMES = 15, MAX_PREDICT_FRAMES = 3;

        /**
         * Uptime in seconds when the current challenger first qualified.
         */
        double candTime;
        int nextId;
        /**
         * Current tracks, including coasting ones. Each step replaces the list with a new one.
         */
        List<Person> tracks = new ArrayList<>();
        /**
         * Last smoothed cx, cy, w, h per track id, used by hold.
         */
        final Map<Integer, double[]> held = new HashMap<>();
        /**
         * Track id of the primary person, or -1 when there is none. cand is the id of the person
         * challenging it, or -1.
         */
        int primary = -1;
        int cand = -1;

        /** Dead-band smoothing of a person's (x,y,w,h) per track id. */
        Person hold(Person c) {
            // On the first sighting of an id, the raw box is stored and returned unchanged.
            Person out = c.copy();
            double[] prev = held.get(c.id);
            if (prev == null) {
                held.put(c.id, new double[]{c.cx, c.cy, c.w, c.h});
                return out;
            }
            // The band scales with the previous box. For a previous box of 200x400 it is 400 x
            // 0.012 = 4.8 px, applied to position and size alike.
            double db = Math.max(1.0, Math.max(prev[2], prev[3])) * STILL_POS_FRAC;
            double[] n = new double[]{
                deadband(c.cx, prev[0], db, STILL_LEAK), deadband(c.cy, prev[1], db, STILL_LEAK),
                deadband(c.w, prev[2], db, STILL_LEAK), deadband(c.h, prev[3], db, STILL_LEAK)};
            held.put(c.id, n);
            out.cx = n[0];
            out.cy = n[1];
            out.w = n[2];
            out.h = n[3];
            return out;
        }

        /**
         * Advances the primary track with a box derived from the joints instead of a detection.
         * The box takes the primary's id and a smoothed velocity and is stored with missed 0. All
         * other tracks age one frame and are dropped past COAST_FRAMES. Returns the held box, or
         * null when no primary track exists, which leaves the frame untracked.
         */
        Person stepDerived(Person derived) {
            int primIdx = -1;
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).id == primary) {
                    primIdx = i;
                    break;
                }
            }
            if (primIdx < 0) {
                return null;
            }
            Person p = tracks.get(primIdx);
            // Spreads the displacement over the frames since the last update. Example: p.cx 100,
            // derived 130, missed 2 gives gap 3 and 10 px per frame. With p.vx 4, the new vx is 4
            // + (10 - 4) x 0.5 = 7.
            int gap = Math.max(1, p.missed + 1);
            derived.id = primary;
            derived.vx = p.vx + ((derived.cx - p.cx) / gap - p.vx) * VEL_SMOOTHING;
            derived.vy = p.vy + ((derived.cy - p.cy) / gap - p.vy) * VEL_SMOOTHING;
            List<Person> next = new ArrayList<>();
            Person cur = derived.copy();
            cur.missed = 0;
            next.add(cur);
            for (int i = 0; i < tracks.size(); i++) {
                Person t = tracks.get(i);
                if (i != primIdx && t.missed + 1 <= COAST_FRAMES) {
                    Person c = t.copy();
                    c.missed = t.missed + 1;
                    next.add(c);
                }
            }
            tracks = next;
            return hold(derived);
        }

        /**
         * Matches a fresh detection list to tracks and assigns ids and velocities in place on raw.
         * It then rebuilds the tracks and returns the smoothed box of the primary person. It
         * returns null when there are no detections, or when the primary is absent but still
         * coasting.
         */
        Person step(List<Person> raw) {
            boolean[] matched = new boolean[tracks.size()];
            // Greedy nearest-neighbour association against predicted track positions.
            for (Person d : raw) {
                // Matching radius of half the detection's larger side. For a 200x400 box it is 200
                // px.
                double reach = Math.max(d.w, d.h) * 0.5;
                double bestD2 = Double.POSITIVE_INFINITY;
                int best = -1;
                int gap = 1;
                for (int i = 0; i < tracks.size(); i++) {
                    if (matched[i]) {
                        continue;
                    }
                    Person t = tracks.get(i);
                    // Each missed frame predicts one more frame of motion, up to three. This keeps
                    // a long-lost track from being extrapolated far away.
                    int g = Math.min(t.missed + 1, MAX_PREDICT_FRAMES);
                    double px = t.cx + t.vx * g, py = t.cy + t.vy * g;
                    double d2 = (d.cx - px) * (d.cx - px) + (d.cy - py) * (d.cy - py);
                    // The gate widens by half the reach per missed frame. A track missed twice,
                    // against that 200x400 box, accepts matches within (1 + 2 x 0.5) x 200 = 400
                    // px.
                    double gate = (t.missed * 0.5 + 1.0) * reach;
                    // The nearest eligible track inside its gate wins. gap is recorded for that
                    // track, so the velocity update below spreads motion over its missed frames.
                    if (d2 < bestD2 && d2 < gate * gate) {
                        gap = Math.max(1, t.missed + 1);
                        bestD2 = d2;
                        best = i;
                    }
                }
                if (best >= 0) {
                    Person p = tracks.get(best);
                    matched[best] = true;
                    d.id = p.id;
                    d.vx = p.vx + ((d.cx - p.cx) / gap - p.vx) * VEL_SMOOTHING;
                    d.vy = p.vy + ((d.cy - p.cy) / gap - p.vy) * VEL_SMOOTHING;
                    continue;
                }
                // An unmatched detection starts a new track at rest with the next id.
                d.id = nextId++;
                d.vy = 0;
                d.vx = 0;
            }
            // New track list: every detection with missed 0, then each unmatched track aged by one
            // frame if it stays within COAST_FRAMES.
            List<Person> next = new ArrayList<>();
            for (Person r : raw) {
                Person c = r.copy();
                c.missed = 0;
                next.add(c);
            }
            for (int i = 0; i < tracks.size(); i++) {
                Person t = tracks.get(i);
                if (!matched[i] && t.missed + 1 <= COAST_FRAMES) {
                    Person c = t.copy();
                    c.missed = t.missed + 1;
                    next.add(c);
                }
            }
            tracks = next;
            List<Person> out = new ArrayList<>();
            // Smoothed boxes in the order of raw. parseDetections sorts by confidence, so index 0
            // is the most confident person.
            for (Person r : raw) {
                out.add(hold(r));
            }
            // Once more than 64 ids are held, only the ids seen in this step's detections are
            // kept.
            if (held.size() > 64) {
                Set<Integer> ids = new HashSet<>();
                for (Person r : raw) {
                    ids.add(r.id);
                }
                held.keySet().retainAll(ids);
            }
            Set<Integer> alive = new HashSet<>();
            for (Person t : tracks) {
                alive.add(t.id);
            }
            // With no detections, the primary is kept as long as its track still coasts, so a
            // later detection can match it again.
            if (out.isEmpty()) {
                if (!alive.contains(primary)) {
                    primary = -1;
                    cand = -1;
                }
                return null;
            }
            int primIdx = -1;
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).id == primary) {
                    primIdx = i;
                    break;
                }
            }
            int idx;
            if (primIdx < 0) {
                if (alive.contains(primary)) {
                    // primary is still coasting: report nothing rather than switch
                    return null;
                }
                // With no surviving primary, the most confident detection becomes primary and any
                // challenger is forgotten.
                primary = out.get(0).id;
                cand = -1;
                idx = 0;
            } else {
                // Area test. Example: primary 100x200 = 20000, other 150x200 = 30000. Since 30000
                // is at least 20000 x 1.3 = 26000, the other person qualifies as challenger.
                double aP = out.get(primIdx).w * out.get(primIdx).h;
                int j = -1;
                double aJ = 0;
                for (int i = 0; i < out.size(); i++) {
                    double ai = out.get(i).w * out.get(i).h;
                    if (i != primIdx && ai > aJ) {
                        j = i;
                        aJ = ai;
                    }
                }
                boolean cond = j >= 0 && aJ >= aP * SWITCH_RATIO;
                double now = SystemClock.uptimeMillis() / 1000.0;
                // The same challenger qualifying again takes over only once SWITCH_HOLD seconds
                // have passed since it first qualified. Until then the primary stays selected.
                if (cond && out.get(j).id == cand) {
                    // a clearly larger person takes over after staying larger for SWITCH_HOLD seconds
                    if (now - candTime >= SWITCH_HOLD) {
                        primary = out.get(j).id;
                        cand = -1;
                        idx = j;
                    } else {
                        idx = primIdx;
                    }
                } else {
                    // A new qualifying person restarts the timer with its own id. When no one
                    // qualifies, the challenger is cleared.
                    if (cond) {
                        cand = out.get(j).id;
                        candTime = now;
                    } else {
                        cand = -1;
                    }
                    idx = primIdx;
                }
            }
            return out.get(idx);
        }

        /**
         * Moves beyond the band follow the value, lagging by the band. Smaller moves leak in
         * slowly. With band 4.8: a diff of 10 gives prev + 5.2, and a diff of 2 gives prev + 0.3.
         */
        static double deadband(double value, double prev, double band, double leak) {
            double diff = value - prev;
            if (diff > band) {
                return value - band;
            }
            if (diff < -band) {
                return value + band;
            }
            return prev + diff * leak;
        }
    }

    /**
     * Box in frame pixels as center and size, velocity in pixels per frame, and the detection's
     * confidence, anchor column and keypoints, plus the tracking state.
     */
    private static final class Person {
        double cx;
        double cy;
        double w;
        double h;
        double vx;
        double vy;
        float conf;
        int col;        // anchor column in the detector output; -1 for derived boxes
        int id;         // track id
        int missed;     // frames since last detection
        float[] kp;     // keypoints normalized to the frame (17*3)

        /**
         * Field-by-field copy. The kp array is shared with the copy, not duplicated.
         */
        Person copy() {
            Person p = new Person();
            p.cx = cx;
            p.cy = cy;
            p.w = w;
            p.h = h;
            p.vx = vx;
            p.vy = vy;
            p.conf = conf;
            p.col = col;
            p.id = id;
            p.missed = missed;
            p.kp = kp;
            return p;
        }
    }

    private AModeBodyAndroid(Context context) {
        this.context = context;
    }

    /**
     * running is set before the worker starts, so loop does not exit at once. The worker loads the
     * models and then processes frames until shutdown.
     */
    private void begin() {
        running = true;
        worker = new Thread(this::loop, TAG);
        worker.setPriority(Thread.NORM_PRIORITY);
        worker.start();
    }

    /**
     * Only signals. The worker sees running false after its current wait or frame and releases
     * resources in loop's finally, which also wakes the detection thread.
     */
    private void shutdown() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Camera-thread side of the mailbox. It updates camera statistics for every frame, then copies
     * frames accepted by the readiness and rate checks into pendingBitmap and wakes the worker.
     */
    private void submit(Bitmap source, long timestampMs) {
        if (!running || paused || source == null) {
            return;
        }
        synchronized (lock) {
            // Camera fps as an exponential average weighting the newest frame 0.2. Example: a 33
            // ms gap gives 30.3, and a previous 25 becomes 25 x 0.8 + 30.3 x 0.2 = 26.06.
            if (frameTimestampMs > 0 && timestampMs > frameTimestampMs) {
                float fps = 1000f / (timestampMs - frameTimestampMs);
                cameraFps = cameraFps <= 0f ? fps : (cameraFps * 0.8f + fps * 0.2f);
            }
            frameTimestampMs = timestampMs;
            frameSequence++;
            flags |= FLAG_CAMERA_FRAME;
            // Frames are counted and timestamped even before the models are ready, so readers can
            // see the camera running.
            if (!modelsReady) {
                return;
            }
            // Rate limit from the debug max fps. Frames closer than minRunIntervalMs to the last
            // accepted one are dropped.
            if (minRunIntervalMs > 0 && timestampMs - lastAcceptedTs < minRunIntervalMs) {
                return;
            }
            lastAcceptedTs = timestampMs;
            int width = source.getWidth();
            int height = source.getHeight();
            // The slot bitmap is reallocated only when the frame size changes.
            if (pendingBitmap == null || pendingBitmap.getWidth() != width || pendingBitmap.getHeight() != height) {
                pendingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // Drawing copies the pixels, so the caller can reuse source once submit returns.
            submitCanvas.setBitmap(pendingBitmap);
            submitCanvas.drawBitmap(source, 0, 0, null);
            submitCanvas.setBitmap(null);
            pendingW = width;
            pendingH = height;
            pendingTs = timestampMs;
            // A frame the worker has not taken yet is overwritten, which leaves only the newest
            // frame queued.
            hasPending = true;
            lock.notifyAll();
        }
    }

    /**
     * Frame fields and camera fps are written on every call. Pose fields are written only when
     * poseSequence differs from lastVer. Example: a reader passing back the 42 it got last time
     * receives 0 until the worker publishes pose 43. On untracked frames the joint blocks still
     * hold the last tracked pose; only OFF_PERSON and the zeroed box mark the frame as untracked.
     */
    private long copyTo(long lastVer) {
        synchronized (lock) {
            RESULT.putInt(
                OFF_FLAGS,
                flags
                    | (paused ? FLAG_PAUSED : 0)
                    | (modelsReady ? FLAG_MODELS_READY : 0)
                    | (lastError.isEmpty() ? 0 : FLAG_ERROR));
            RESULT.putInt(OFF_FRAME_W, frameW);
            RESULT.putInt(OFF_FRAME_H, frameH);
            RESULT.putLong(OFF_FRAME_SEQ, frameSequence);
            RESULT.putLong(OFF_FRAME_TS, frameTimestampMs);
            RESULT.putFloat(OFF_STATS + 0, cameraFps);
            if (poseSequence == lastVer) {
                RESULT.putLong(OFF_POSE_SEQ, poseSequence);
                return 0;
            }
            RESULT.putInt(OFF_PERSON, personTracked);
            RESULT.putLong(OFF_POSE_SEQ, poseSequence);
            RESULT.putLong(OFF_POSE_TS, poseTimestampMs);
            RESULT.putFloat(OFF_STATS + 4, poseFps);
            RESULT.putFloat(OFF_STATS + 8, detMs);
            RESULT.putFloat(OFF_STATS + 12, lmMs);
            RESULT.putFloat(OFF_STATS + 16, totalMs);
            for (int i = 0; i < box.length; i++) {
                RESULT.putFloat(OFF_BOX + 4 * i, box[i]);
            }
            RESULT.putInt(OFF_HAS_KP, hasKeypoints ? 1 : 0);
            for (int i = 0; i < joints3d.length; i++) {
                RESULT.putFloat(OFF_JOINTS3D + 4 * i, joints3d[i]);
            }
            for (int i = 0; i < joints2d.length; i++) {
                RESULT.putFloat(OFF_JOINTS2D + 4 * i, joints2d[i]);
            }
            for (int i = 0; i < keypoints.length; i++) {
                RESULT.putFloat(OFF_KEYPOINTS + 4 * i, keypoints[i]);
            }
            return poseSequence;
        }
    }

    /**
     * Runs the worker body and, however it ends, stops the detection thread and releases the
     * models.
     */
    private void loop() {
        try {
            loopBody();
        } finally {
            // The detection thread is cleared and woken, then joined for up to 2 s before the
            // detector it may be using is closed.
            Thread det = detThread;
            detThread = null;
            if (det != null) {
                synchronized (detLock) {
                    detLock.notifyAll();
                }
                try {
                    det.join(2000);
                } catch (InterruptedException ignored) {
                }
            }
            closeDetectorTensors();
            closeQuietly(detector);
            detector = null;
            closeDetectorGpu();
            closeLandmarkGpu();
            detTfliteModel = null;
            backboneModel = null;
        }
    }

    /**
     * Loads the models, reads the debug settings, starts the detection thread, marks the models
     * ready, then processes mailbox frames until running is cleared.
     */
    private void loopBody() {
        try {
            loadModels();
        } catch (Throwable t) {
            // A load failure ends the worker. modelsReady stays false, so submit keeps dropping
            // frames and FLAG_MODELS_READY is never published.
            lastError = "AMode model load failed: " + t.getMessage();
            Log.e(TAG, lastError, t);
            return;
        }
        if (!running) {
            return;
        }
        statsLog = "1".equals(NativeHolisticTracker.getDebugProp("debug.saya.stats"));
        javaResample = "java".equals(NativeHolisticTracker.getDebugProp("debug.saya.amode.resample"));
        int maxFps = NativeHolisticTracker.parseDebugInt("debug.saya.amode.maxfps");
        // Example: maxfps 30 gives 1000 / 30 - 5 = 28 ms between accepted frames. The 5 ms slack
        // keeps jitter from dropping every other frame.
        minRunIntervalMs = maxFps > 0 ? (1000 / maxFps) - 5 : 0;
        // Started only after loading, and at a lower priority than the worker.
        detThread = new Thread(this::detectLoop, "AModeDetect");
        detThread.setPriority(Thread.NORM_PRIORITY - 1);
        detThread.start();
        String envDet = NativeHolisticTracker.getDebugProp("debug.saya.amode.det");
        if (envDet != null && !envDet.isEmpty()) {
            try {
                detIntervalMs = Math.max(0, Long.parseLong(envDet.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        // Set under lock so that submit, which checks it under the same lock, starts filling the
        // mailbox only from here.
        synchronized (lock) {
            modelsReady = true;
        }

        while (running) {
            Bitmap bitmap;
            int width;
            int height;
            long timestampMs;
            synchronized (lock) {
                // The 500 ms timeout makes the loop recheck running even if no notify arrives.
                while (running && !hasPending) {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                // Swap pendingBitmap and workBitmap instead of allocating per frame.
                Bitmap tmp = workBitmap;
                workBitmap = pendingBitmap;
                pendingBitmap = tmp;
                bitmap = workBitmap;
                width = pendingW;
                height = pendingH;
                timestampMs = pendingTs;
                hasPending = false;
                // hasPending is cleared in the same locked block as the swap, so a frame submitted
                // during process raises it again for the next pass.
                busy = true;
            }
            // A failing frame only sets lastError. The loop continues with the next frame.
            try {
                process(bitmap, width, height, timestampMs);
            } catch (Throwable t) {
                lastError = "AMode inference failed: " + t.getMessage();
                Log.w(TAG, lastError);
            } finally {
                synchronized (lock) {
                    busy = false;
                }
            }
        }
    }

    /**
     * The landmark models are loaded first, and the detector configs are tried next. Each config
     * gets a session, a warm-up run and a timing log. The first config that completes is kept.
     */
    private void loadModels() throws IOException, OrtException {
        AssetManager assets = context.getAssets();
        ModelCrypto.deletePlainCopies(context, ASSET_DIR);
        ByteBuffer detectorModel = ModelCrypto.readDirect(assets, DETECTOR_ASSET);
        env = OrtEnvironment.getEnvironment();
        loadLandmark(assets);
        if (!running) {
            return;
        }
        // The default order is XNNPACK, then plain CPU. The debug property debug.saya.amode
        // replaces the list with a single config.
        String[] configs = {"xnnpack", "cpu"};
        String force = NativeHolisticTracker.getDebugProp("debug.saya.amode");
        if (force != null && !force.isEmpty()) {
            configs = new String[]{force};
        }
        for (String config : configs) {
            if (!running) {
                return;
            }
            long startMs = SystemClock.uptimeMillis();
            OrtSession candidate = null;
            try {
                // try-with-resources closes the options once the session exists. The session does
                // not need them afterwards.
                try (OrtSession.SessionOptions opts = options(config)) {
                    candidate = env.createSession(detectorModel, opts);
                }
                detector = candidate;
                // The session is stored before selfTest because runDetector reads detector,
                // detInput and detOutput.
                detInput = candidate.getInputNames().iterator().next();
                detOutput = candidate.getOutputNames().iterator().next();
                float[] warm = selfTest();
                Log.i(TAG, String.format(Locale.ROOT, "AMode config %s (landmark %s): load %d ms, warm run det %.0f ms + landmark %.0f ms",
                    config, lmBackend, SystemClock.uptimeMillis() - startMs, warm[0], warm[1]));
                // a slow NNAPI detector gives way to the next config
                if ("nnapi_fp16".equals(config) && warm[0] > 400 && configs.length != 1) {
                    closeDetectorTensors();
                    closeQuietly(candidate);
                    detector = null;
                    continue;
                }
                return;
            } catch (Throwable t) {
                // A failed config releases its tensors and session so the next config starts from
                // a clean state.
                Log.w(TAG, "AMode config " + config + " failed: " + t.getMessage());
                closeDetectorTensors();
                closeQuietly(candidate);
                detector = null;
            }
        }
        if (detector == null) {
            throw new IOException("no usable execution provider");
        }
    }

    /**
     * Common settings are full graph optimization and no spin-waiting. XNNPACK gets one ORT thread
     * plus two XNNPACK threads, NNAPI gets two threads with fp16 allowed, and any other config
     * gets four CPU threads.
     */
    private static OrtSession.SessionOptions options(String config) throws OrtException {
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        opts.addConfigEntry("session.intra_op.allow_spinning", "0");
        if ("xnnpack".equals(config)) {
            opts.setIntraOpNumThreads(1);
            Map<String, String> xnnpack = new HashMap<>();
            xnnpack.put("intra_op_num_threads", "2");
            opts.addXnnpack(xnnpack);
        } else if ("nnapi_fp16".equals(config)) {
            opts.setIntraOpNumThreads(2);
            opts.addNnapi(EnumSet.of(NNAPIFlags.USE_FP16));
        } else {
            opts.setIntraOpNumThreads(4);
        }
        return opts;
    }

    /** Two warm runs of detector and landmark; returns the last run's times in ms. */
    private float[] selfTest() throws OrtException {
        float[] ms = new float[2];
        // Identity matrix passed as both intrinsics and rotation. The landmark run uses whatever
        // cropBlob holds, which is the stripe image after loadLandmark.
        double[] identity = new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        for (int i = 0; i < 2; i++) {
            long t0 = SystemClock.uptimeMillis();
            runDetector();
            long t1 = SystemClock.uptimeMillis();
            runLandmark(identity, identity);
            ms[0] = t1 - t0;
            ms[1] = SystemClock.uptimeMillis() - t1;
        }
        return ms;
    }

    /**
     * Per-frame pipeline. It decides whether to request a detection, collects a finished result if
     * one matches the frame size, and picks the primary box from the detection or from the joint
     * extent. Then it warps the crop, runs the landmarks and publishes everything under lock.
     */
    private void process(Bitmap bitmap, int width, int height, long timestampMs) throws OrtException {
        long t0 = SystemClock.uptimeMillis();

        int[] fullRgb = null;
        if (javaResample) {
            if (workPixels.length != width * height) {
                workPixels = new int[width * height];
            }
            bitmap.getPixels(workPixels, 0, width, 0, 0, width, height);
            fullRgb = workPixels;
        }

        // The previous joints are only meaningful for a frame of the same size. A size change
        // drops them and forces a fresh detection.
        boolean sameRef = lastW == width && lastH == height;
        // Extent of the tracked joints [cx, cy, w, h, insideRatio] in pixels.
        double[] ext = haveTrack && sameRef ? jointExtent(lastJ2, width, height) : null;

        // Detection request reason; 0 = no detection needed this frame.
        int reason;
        // Reasons in order of priority. Example: tracked, calibrated, 400 ms since the last
        // request with a 1000 ms interval, inside ratio 0.9 against calInside 0.95 (threshold
        // 0.665): reason 0, no request. Reason 4 also covers a null extent, because the test is
        // written as a negation.
        long interval = detIntervalMs;
        if (interval <= 0 || !haveTrack || !sameRef) {
            reason = 1;
        } else if (!boxCalibrated) {
            reason = 2;
        } else if (t0 - lastDetectMs >= interval) {
            reason = 3;
        } else if (ext != null && !(ext[4] < calInside * LEAVING_RATIO)) {
            reason = 0;
        } else {
            reason = 4;
        }
        if (reason != 0) {
            synchronized (detLock) {
                // A request made while the detection thread is busy or still holds an unread
                // request is dropped. lastDetectMs then keeps its old value, so the next frame
                // asks again.
                if (!detBusy && !detRequested) {
                    if (detFrame == null || detFrame.getWidth() != width || detFrame.getHeight() != height) {
                        detFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                    detCanvas.setBitmap(detFrame);
                    detCanvas.drawBitmap(bitmap, 0, 0, null);
                    detCanvas.setBitmap(null);
                    detFrameW = width;
                    detFrameH = height;
                    // The extent travels with the request, so the result can later be paired with
                    // the joints it was requested against.
                    detSentExt = ext;
                    detRequested = true;
                    lastDetectMs = t0;
                    detLock.notifyAll();
                }
            }
        }
        List<Person> detBoxes;
        double[] detExt = null;
        long detTookMs;
        synchronized (detLock) {
            boolean ready = detResultReady;
            // A result for a different frame size is discarded, because its boxes are scaled to
            // that other size.
            if (ready && detResultW == width && detResultH == height) {
                detBoxes = detResultBoxes;
                detExt = detResultExt;
                detTookMs = detResultMs;
                detResultReady = false;
            } else {
                if (ready) {
                    detResultReady = false;
                }
                detBoxes = null;
                detTookMs = -1;
            }
        }

        // ---- Primary person: from a fresh detection, otherwise derived from the joint extent ----
        Person primaryBox = null;
        float[] predKp = null;
        // With a fresh detection, the selector decides the primary. If it returns null, for
        // example while the primary coasts, the frame stays untracked, because the derived path
        // below needs detBoxes to be null.
        if (detBoxes != null) {
            primaryBox = selector.step(detBoxes);
            if (primaryBox != null) {
                predKp = primaryBox.kp;
                lastConf = primaryBox.conf;
                // Calibration needs both the detection and the extent that was current when it was
                // requested.
                if (detExt != null) {
                    calibrateBox(primaryBox, detExt);
                }
            }
        }
        // Without a new detection, the box comes from the previous joints through the calibration.
        if (detBoxes == null && ext != null) {
            primaryBox = selector.stepDerived(derivedBox(ext, width, height));
        }
        long tTrack = SystemClock.uptimeMillis();
        long tLm;
        boolean tracked;
        float[] joints3d = null;
        float[] joints2d = null;
        double[] sampledBox = null;
        if (primaryBox != null) {
            Person p = primaryBox;
            // Corner form of the primary box plus the confidence, later published as the box.
            sampledBox = new double[]{p.cx - p.w / 2.0, p.cy - p.h / 2.0, p.cx + p.w / 2.0, p.cy + p.h / 2.0, lastConf};
            double[] K = intrinsics(width, height);
            // cam holds the rotation, the crop intrinsics and the crop-to-frame homography.
            // runLandmark gets the crop intrinsics as intr and the rotation as rot.
            double[][] cam = cropCamera(sampledBox, K);
            if (javaResample) {
                warpToBlob(fullRgb, width, height, cam[2], cropBlob);
            } else {
                warpToBlobCanvas(bitmap, width, height, cam[2]);
            }
            float[] joints = runLandmark(cam[1], cam[0]);
            // During the GPU checks the returned joints come from the CPU reference run on the
            // same crop.
            if (gpuChecksLeft > 0 && lmCpu != null) {
                joints = checkGpuOnRealFrame(joints, cam[1], cam[0]);
            }
            joints3d = joints;
            joints2d = project2d(joints3d, K, width, height, j2Out);
            tLm = SystemClock.uptimeMillis();
            // Saved for the next frame's extent together with the frame size it belongs to.
            System.arraycopy(joints2d, 0, lastJ2, 0, lastJ2.length);
            lastW = width;
            lastH = height;
            tracked = true;
        } else {
            tLm = tTrack;
            tracked = false;
        }
        haveTrack = tracked;
        long t1 = SystemClock.uptimeMillis();
        if (statsLog) {
            statsReasons[reason]++;
            logStats(detTookMs, tracked ? (tLm - tTrack) : -1, t1 - t0, t1);
        }

        // All published fields change together under lock, so copyTo never sees joints from one
        // frame and a box from another.
        synchronized (lock) {
            frameW = width;
            frameH = height;
            detMs = (detTookMs > 0 ? detTookMs : 0);
            lmMs = tracked ? (tLm - tTrack) : 0;
            totalMs = t1 - t0;
            personTracked = tracked ? 1 : 0;
            if (tracked) {
                System.arraycopy(joints3d, 0, this.joints3d, 0, this.joints3d.length);
                System.arraycopy(joints2d, 0, this.joints2d, 0, this.joints2d.length);
                for (int i = 0; i < box.length; i++) {
                    box[i] = (float) sampledBox[i];
                }
                hasKeypoints = predKp != null;
                if (predKp != null) {
                    System.arraycopy(predKp, 0, keypoints, 0, keypoints.length);
                }
                flags |= FLAG_POSE_TRACKED;
                // Pose fps as an exponential average. The 1 ms floor keeps two poses within the
                // same millisecond from dividing by zero.
                if (lastPoseMs > 0) {
                    float instant = 1000f / Math.max(1, t1 - lastPoseMs);
                    poseFps = poseFps <= 0f ? instant : poseFps * 0.8f + instant * 0.2f;
                }
                lastPoseMs = t1;
            } else {
                hasKeypoints = false;
                flags &= ~FLAG_POSE_TRACKED;
                for (int i = 0; i < box.length; i++) {
                    box[i] = 0;
                }
            }
            // The sequence increases for every processed frame, tracked or not, so readers also
            // see untracked results.
            poseTimestampMs = timestampMs;
            poseSequence++;
        }
    }

    /**
     * Pixel extent of the valid 2D joints: {cx, cy, w, h, insideRatio}. Null when fewer than half the joints
     * are valid or the extent is under 8 px in either direction.
     */
    private static double[] jointExtent(float[] j, int width, int height) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        int n = 0;
        int inside = 0;
        for (int i = 0; i < JOINT_COUNT; i++) {
            float x = j[2 * i];
            float y = j[2 * i + 1];
            if (Float.isNaN(x) || Float.isNaN(y)) {
                continue;
            }
            n++;
            // Joints outside 0..1 still count toward n. They lower the inside ratio, which process
            // compares against calInside.
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                inside++;
            }
            // Coordinates are clamped into the frame, so the extent never reaches past the frame
            // edges.
            double px = Math.max(0f, Math.min(1f, x)) * width;
            double py = Math.max(0f, Math.min(1f, y)) * height;
            if (px < minX) {
                minX = px;
            }
            if (px > maxX) {
                maxX = px;
            }
            if (py < minY) {
                minY = py;
            }
            if (py > maxY) {
                maxY = py;
            }
        }
        // At least 555 / 2 = 277 valid joints are needed, and a spread of at least 8 px on each
        // axis.
        if (n < JOINT_COUNT / 2 || maxX - minX < 8.0 || maxY - minY < 8.0) {
            return null;
        }
        return new double[]{(minX + maxX) / 2.0, (minY + maxY) / 2.0, maxX - minX, maxY - minY,
            inside / (double) n};
    }

    /** Updates the box-to-extent calibration from a detection paired with the extent sent with its request. */
    private void calibrateBox(Person pb, double[] ext) {
        if (pb == null || ext == null) {
            return;
        }
        // Ratios relative to the extent. Example: extent 200 px wide, box 260 wide, box center 10
        // px right of the extent center: obsKW 1.3 and obsDx 0.05.
        double obsKW = pb.w / ext[2];
        double obsKH = pb.h / ext[3];
        double obsDx = (pb.cx - ext[0]) / ext[2];
        double obsDy = (pb.cy - ext[1]) / ext[3];
        // Ratios outside 0.5..2.5 on either axis are taken as a mismatched pairing and ignored,
        // leaving the calibration unchanged.
        if (!(obsKW > 0.5 && obsKW < 2.5 && obsKH > 0.5 && obsKH < 2.5)) {
            return;
        }
        calInside = ext[4];
        if (!boxCalibrated) {
            calKw = obsKW;
            calKh = obsKH;
            calDx = obsDx;
            calDy = obsDy;
            boxCalibrated = true;
        } else {
            // Exponential update with weight 0.3. Example: calKw 1.0 and obsKW 1.3 give 1.09.
            calKw += (obsKW - calKw) * 0.3;
            calKh += (obsKH - calKh) * 0.3;
            calDx += (obsDx - calDx) * 0.3;
            calDy += (obsDy - calDy) * 0.3;
        }
    }

    /**
     * Detection thread body. It optionally tries the GPU detector, then waits for requests. Each
     * request is resized to 640x640, run through the detector, decoded into persons with keypoints
     * and posted back under detLock.
     */
    private void detectLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        String detForce = NativeHolisticTracker.getDebugProp("debug.saya.amode.det.backend");
        // The GPU detector is tried when the debug property says gpu, or when the property is
        // unset and NativeHolisticTracker.prefersCpuHolistic() returns true.
        if ("gpu".equals(detForce)
            || ((detForce == null || detForce.isEmpty()) && NativeHolisticTracker.prefersCpuHolistic())) {
            tryDetectorOnGpu(context.getAssets());
        }

        while (running) {
            Bitmap bmp;
            int bw;
            int bh;
            double[] reqExt;
            synchronized (detLock) {
                while (running && !detRequested) {
                    try {
                        detLock.wait(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                // The request is taken under lock and detBusy is set, so process will not draw
                // into detFrame while it is being read.
                detRequested = false;
                detBusy = true;
                bmp = detFrame;
                bw = detFrameW;
                bh = detFrameH;
                reqExt = detSentExt;
            }
            long t0 = SystemClock.uptimeMillis();
            List<Person> boxes = null;
            try {
                if (javaResample) {
                    if (detSrcPixels.length != bw * bh) {
                        detSrcPixels = new int[bw * bh];
                    }
                    bmp.getPixels(detSrcPixels, 0, bw, 0, 0, bw, bh);
                    resizeToBlob(detSrcPixels, bw, bh, detBlob, DETECTOR_SIZE, DETECTOR_SIZE);
                } else {
                    resizeToBlobCanvas(bmp, bw, bh);
                }
                float[] pred = runDetector();
                // While the GPU detector is still under check, the ORT result is compared against
                // it. The ORT prediction is used either way.
                if (detTflite != null && detChecksLeft > 0) {
                    checkDetectorOnRealFrame(pred);
                }
                // Anchor count from the output length. For example, a 56 x N output gives N
                // anchors.
                int anchors = pred.length / YOLO_CHANNELS;
                boolean chFirst = detChannelsFirst;
                // The frame is stretched to 640x640 without keeping its aspect ratio, so each axis
                // scales back separately.
                boxes = parseDetections(pred, anchors, chFirst, bw / (float) DETECTOR_SIZE,
                    bh / (float) DETECTOR_SIZE);
                // keypoints (x, y, conf) per person, x/y normalized to the frame
                for (Person b : boxes) {
                    float[] kp = new float[KEYPOINTS * 3];
                    for (int k = 0; k < KEYPOINTS * 3; k++) {
                        // Channels 5 through 55 hold 17 keypoints as x, y, confidence. Dividing x
                        // and y by 640 normalizes them to the frame, because the frame was
                        // stretched to fill the input.
                        kp[k] = at(pred, anchors, chFirst, 5 + k, b.col);
                    }
                    for (int k = 0; k < KEYPOINTS; k++) {
                        kp[3 * k] /= DETECTOR_SIZE;
                        kp[3 * k + 1] /= DETECTOR_SIZE;
                    }
                    b.kp = kp;
                }
            } catch (Throwable t) {
                lastError = "AMode detection failed: " + t.getMessage();
                Log.w(TAG, lastError);
            }
            // A failed run posts no result. detBusy is still cleared, so the next request can be
            // accepted.
            synchronized (detLock) {
                detBusy = false;
                if (boxes != null) {
                    detResultBoxes = boxes;
                    detResultExt = reqExt;
                    detResultW = bw;
                    detResultH = bh;
                    detResultMs = SystemClock.uptimeMillis() - t0;
                    detResultReady = true;
                }
            }
        }
    }

    /** Box derived from the joint extent through the calibration, clipped to the frame. */
    private Person derivedBox(double[] ext, int width, int height) {
        // Example: extent center x 500, width 200, calDx 0.05, calKw 1.3: center 510, width 260,
        // spanning 380 to 640 before clipping.
        double cx = ext[0] + calDx * ext[2];
        double cy = ext[1] + calDy * ext[3];
        double bw = calKw * ext[2];
        double bh = calKh * ext[3];
        double x0 = Math.max(0, cx - bw / 2);
        double x1 = Math.min(width, cx + bw / 2);
        double y0 = Math.max(0, cy - bh / 2);
        double y1 = Math.min(height, cy + bh / 2);
        Person d = new Person();
        d.cx = (x0 + x1) / 2;
        d.cy = (y0 + y1) / 2;
        // Clipping can shrink a box at the frame edge. The 1-pixel floor keeps its size positive.
        d.w = Math.max(1, x1 - x0);
        d.h = Math.max(1, y1 - y0);
        d.conf = lastConf;
        d.col = -1;
        return d;
    }

    /** Logs averaged timings every 5 seconds. */
    private void logStats(long detTookMs, long lmTookMs, long totalTookMs, long tMs) {
        // The first call starts the window. Each logged window resets all counters and starts the
        // next one.
        if (statsStartMs == 0) {
            statsStartMs = tMs;
        }
        statsRuns++;
        if (detTookMs >= 0) {
            statsDetRuns++;
            statsDetMs += detTookMs;
        }
        statsTotalMs += totalTookMs;
        if (lmTookMs >= 0) {
            statsTracked++;
            statsLmMs += lmTookMs;
        }
        // Averages are logged only once five seconds have passed since the window began.
        long span = tMs - statsStartMs;
        if (span < 5000) {
            return;
        }
        Log.i(TAG, String.format(Locale.ROOT,
            "AMode stats %.1fs: %.1f runs/s, det %.0f ms (%d/%d runs; why: track %d, uncal %d, interval %d, extent %d), landmark %.0f ms (%d/%d with person), total %.0f ms",
            span / 1000f, statsRuns * 1000f / span, (statsDetRuns > 0 ? statsDetMs / (float) statsDetRuns : 0f),
            statsDetRuns, statsRuns, statsReasons[1], statsReasons[2], statsReasons[3], statsReasons[4],
            statsTracked > 0 ? statsLmMs / (float) statsTracked : 0f, statsTracked, statsRuns,
            statsTotalMs / (float) statsRuns));
        statsStartMs = tMs;
        statsDetRuns = 0;
        statsTracked = 0;
        statsRuns = 0;
        Arrays.fill(statsReasons, 0);
        statsTotalMs = 0;
        statsLmMs = 0;
        statsDetMs = 0;
    }

    /** Uses the TFLite GPU detector once it has passed its real-frame checks, ORT otherwise. */
    private float[] runDetector() throws OrtException {
        if (detTflite != null && detChecksLeft <= 0) {
            return runDetectorTflite();
        }
        return runDetectorOrt();
    }

    /**
     * ORT detector tensors. runDetectorOrt creates them lazily, and closeDetectorTensors releases
     * them, including when loadModels rejects a config.
     */
    private OnnxTensor detInTensor;
    private OnnxTensor detOutTensor;
    private FloatBuffer detInDirect;
    private FloatBuffer detOutDirect;
    private Map<String, OnnxTensor> detFeed;
    private Map<String, OnnxTensor> detPinned;

    /** Runs ORT with a reused input tensor and, when the output shape is static, a pinned output tensor. */
    private float[] runDetectorOrt() throws OrtException {
        // The input tensor wraps detInDirect once. Later runs only copy detBlob into that buffer.
        if (detInTensor == null) {
            detInDirect = directFloats(detBlob.length);
            detInTensor = OnnxTensor.createTensor(env, detInDirect,
                new long[]{1, 3, DETECTOR_SIZE, DETECTOR_SIZE});
            detFeed = Collections.singletonMap(detInput, detInTensor);
            long[] shp = outputShape(detector, detOutput);
            if (shp != null) {
                // Layout detection. Example: shape [1, 56, N] has 56 second from last, so channels
                // come first. Shape [1, N, 56] has anchors first.
                detChannelsFirst = shp.length < 2 || shp[shp.length - 2] == YOLO_CHANNELS;
                int n = 1;
                // Element count of the static output shape, used to size the pinned output buffer.
                for (long s : shp) {
                    n *= (int) s;
                }
                detOutDirect = directFloats(n);
                detOutTensor = OnnxTensor.createTensor(env, detOutDirect, shp);
                detPinned = Collections.singletonMap(detOutput, detOutTensor);
            }
        }
        detInDirect.rewind();
        detInDirect.put(detBlob);
        Map<String, OnnxTensor> pinned = detPinned;
        OrtSession ort = detector;
        // With a pinned output, ORT writes into detOutDirect, and the result only needs copying
        // into detPred.
        if (pinned != null) {
            try (OrtSession.Result result = ort.run(detFeed, pinned)) {
                if (detPred.length != detOutDirect.capacity()) {
                    detPred = new float[detOutDirect.capacity()];
                }
                detOutDirect.rewind();
                detOutDirect.get(detPred);
                return detPred;
            }
        }
        // With a dynamic output shape, the layout is worked out from each run's actual shape.
        try (OrtSession.Result result = ort.run(detFeed)) {
            OnnxTensor out = (OnnxTensor) result.get(0);
            long[] shape = out.getInfo().getShape();
            detChannelsFirst = shape.length < 2 || shape[shape.length - 2] == YOLO_CHANNELS;
            FloatBuffer pred = out.getFloatBuffer();
            if (detPred.length != pred.remaining()) {
                detPred = new float[pred.remaining()];
            }
            pred.get(detPred);
            return detPred;
        }
    }

    private void closeDetectorTensors() {
        if (detInTensor != null) {
            detInTensor.close();
        }
        if (detOutTensor != null) {
            detOutTensor.close();
        }
        detOutTensor = null;
        detInTensor = null;
        detPinned = null;
        detFeed = null;
    }

    /** Static output shape, or null when unknown or symbolic. */
    private static long[] outputShape(OrtSession session, String name) {
        try {
            NodeInfo info = session.getOutputInfo().get(name);
            if (info != null && info.getInfo() instanceof TensorInfo) {
                long[] shape = ((TensorInfo) info.getInfo()).getShape();
                for (long s : shape) {
                    if (s <= 0) {
                        return null;
                    }
                }
                return shape;
            }
        } catch (OrtException ignored) {
        }
        return null;
    }

    /**
     * Direct buffer in native byte order, 4 bytes per float.
     */
    private static FloatBuffer directFloats(int n) {
        return ByteBuffer.allocateDirect(4 * n).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** TFLite detector: NHWC input from the planar blob, [56][anchors] output. */
    private float[] runDetectorTflite() {
        detIn.rewind();
        FloatBuffer f = detIn.asFloatBuffer();
        // Planar to interleaved. Pixel i's red, green and blue go to floats 3i, 3i+1, 3i+2. For
        // example, pixel 1 fills floats 3, 4, 5.
        for (int i = 0; i < DETECTOR_SIZE * DETECTOR_SIZE; i++) {
            int o = i * 3;
            f.put(o, detBlob[i]);
            f.put(o + 1, detBlob[DETECTOR_SIZE * DETECTOR_SIZE + i]);
            f.put(o + 2, detBlob[2 * DETECTOR_SIZE * DETECTOR_SIZE + i]);
        }
        detIn.rewind();
        detOut.rewind();
        detTflite.run(detIn, detOut);
        detOut.rewind();
        // A new array on every call, unlike the reused ORT array.
        float[] pred = new float[detAnchors * YOLO_CHANNELS];
        detOut.asFloatBuffer().get(pred);
        detChannelsFirst = true;
        return pred;
    }

    /**
     * Builds a TFLite detector on the GPU delegate. It compares it with ORT on a synthetic stripe
     * image and, if close enough, arms the real-frame checks. Otherwise, or on any error, it
     * closes the GPU detector and leaves ORT in use.
     */
    private void tryDetectorOnGpu(AssetManager assets) {
        long t0 = SystemClock.uptimeMillis();
        Interpreter tflite = null;
        GpuDelegate gpu = null;
        try {
            GpuDelegate.Options gopts = new GpuDelegate.Options();
            gopts.setPrecisionLossAllowed(true);
            gopts.setInferencePreference(GpuDelegate.Options.INFERENCE_PREFERENCE_SUSTAINED_SPEED);
            gpu = new GpuDelegate(gopts);
            // Set before anything can fail, so the failure log names the backend.
            detBackend = "tflite_gpu_fp16";
            if (detTfliteModel == null) {
                detTfliteModel = ModelCrypto.readDirect(assets, DETECTOR_TFLITE_ASSET);
            }
            Interpreter.Options iopts = new Interpreter.Options();
            iopts.addDelegate(gpu);
            iopts.setNumThreads(1);
            tflite = new Interpreter(detTfliteModel, iopts);
            int[] outShape = tflite.getOutputTensor(0).shape();
            detAnchors = outShape[outShape.length - 1];
            detIn = ByteBuffer.allocateDirect(3 * DETECTOR_SIZE * DETECTOR_SIZE * 4)
                .order(ByteOrder.nativeOrder());
            detOut = ByteBuffer.allocateDirect(YOLO_CHANNELS * detAnchors * 4)
                .order(ByteOrder.nativeOrder());
            detTflite = tflite;
            detGpu = gpu;
            fillDetCheckInput();
            // The ORT prediction is taken first because the TFLite run returns its own new array.
            // The second TFLite run afterwards is timed for the log.
            float[] ort = runDetectorOrt();
            float[] diff = detDiff(runDetectorTflite(), ort);
            long t2 = SystemClock.uptimeMillis();
            runDetectorTflite();
            Log.i(TAG, String.format(Locale.ROOT,
                "AMode detector %s: init %d ms, run %d ms, stripe-image diff vs ORT box %.2f px conf %.4f",
                detBackend, t2 - t0, SystemClock.uptimeMillis() - t2, diff[0], diff[1]));
            // the synthetic image gets a looser tolerance than real frames
            if (diff[0] <= 32f && diff[1] <= 0.32f) {
                // The tolerances for real frames are four times tighter than the stripe test. The
                // maxima start again from zero for the checks.
                detChecksLeft = DET_REAL_CHECKS;
                detCheckMaxConf = 0;
                detCheckMaxBox = 0;
            } else {
                closeDetectorGpu();
            }
        } catch (Throwable t) {
            Log.w(TAG, "AMode detector " + detBackend + " failed: " + t);
            // If the failure came before detTflite was set, the local interpreter and delegate are
            // closed here, because closeDetectorGpu only sees the fields.
            if (detTflite == null) {
                if (tflite != null) {
                    try { tflite.close(); } catch (Throwable ignored) {}
                }
                if (gpu != null) {
                    try { gpu.close(); } catch (Throwable ignored) {}
                }
            }
            closeDetectorGpu();
        }
    }

    /**
     * Compares the GPU detector with the ORT result on a real frame; after DET_REAL_CHECKS passes the ORT session
     * is released, on a failure the GPU detector is dropped.
     */
    private void checkDetectorOnRealFrame(float[] ortPred) throws OrtException {
        float[] res = detDiff(runDetectorTflite(), ortPred);
        detCheckMaxBox = Math.max(detCheckMaxBox, res[0]);
        detCheckMaxConf = Math.max(detCheckMaxConf, res[1]);
        if (res[0] <= DET_CHECK_MAX_BOX_PX && res[1] <= DET_CHECK_MAX_CONF) {
            if (--detChecksLeft <= 0) {
                Log.i(TAG, String.format(Locale.ROOT,
                    "AMode detector %s: verified on %d real frames, max diff vs ORT box %.2f px conf %.4f",
                    detBackend, DET_REAL_CHECKS, detCheckMaxBox, detCheckMaxConf));
                // After verification the ORT session is closed and detector becomes null. From
                // then on runDetector goes straight to TFLite, because detChecksLeft is 0.
                closeQuietly(detector);
                detector = null;
            }
            return;
        }
        Log.w(TAG, String.format(Locale.ROOT,
            "AMode detector %s: real-frame diff vs ORT box %.2f px conf %.4f, staying on ORT",
            detBackend, res[0], res[1]));
        // A single failed check drops the GPU detector for good. ORT remains in use.
        closeDetectorGpu();
    }

    /**
     * Differences between two [56][anchors] outputs: {max box coordinate diff over the 20 most confident
     * reference anchors, max confidence diff over all anchors}; infinity on size mismatch or non-finite values.
     */
    private float[] detDiff(float[] gpu, float[] ref) {
        int n = ref.length / YOLO_CHANNELS;
        if (gpu.length != ref.length) {
            return new float[]{Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        }
        // top-20 anchors by reference confidence (insertion sort)
        int k = 20;
        int[] idx = new int[k];
        float[] conf = new float[k];
        Arrays.fill(conf, -1f);
        for (int a = 0; a < n; a++) {
            // Confidence is channel 4. In the channels-first layout it sits at 4 x n + a.
            float c = ref[4 * n + a];
            if (c <= conf[k - 1]) {
                continue;
            }
            int p = k - 1;
            // Insertion keeps conf sorted in descending order. A new value shifts smaller ones
            // down, and the last entry falls off.
            while (p > 0 && conf[p - 1] < c) {
                conf[p] = conf[p - 1];
                idx[p] = idx[p - 1];
                p--;
            }
            conf[p] = c;
            idx[p] = a;
        }
        float maxBox = 0;
        float maxConf = 0;
        for (int a = 0; a < n; a++) {
            float dd = Math.abs(gpu[4 * n + a] - ref[4 * n + a]);
            // The negated comparison also catches NaN, not only infinity.
            if (!(dd < Float.POSITIVE_INFINITY)) {
                return new float[]{Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            }
            if (dd > maxConf) {
                maxConf = dd;
            }
        }
        // Box channels 0 to 3 are compared only on the 20 most confident reference anchors, where
        // boxes matter.
        for (int t = 0; t < k; t++) {
            for (int ch = 0; ch < 4; ch++) {
                float dd = Math.abs(gpu[ch * n + idx[t]] - ref[ch * n + idx[t]]);
                if (!(dd < Float.POSITIVE_INFINITY)) {
                    return new float[]{Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
                }
                if (dd > maxBox) {
                    maxBox = dd;
                }
            }
        }
        return new float[]{maxBox, maxConf};
    }

    /** Synthetic stripe image in detBlob for comparing detector backends. */
    private void fillDetCheckInput() {
        for (int y = 0; y < DETECTOR_SIZE; y++) {
            for (int x = 0; x < DETECTOR_SIZE; x++) {
                int i = y * DETECTOR_SIZE + x;
                // Each channel is a sine in 0..1 with its own frequency and phase. The image is
                // reproducible, so both backends see identical input.
                detBlob[i] = (float) (0.5 + 0.5 * Math.sin(x * 0.02));
                detBlob[DETECTOR_SIZE * DETECTOR_SIZE + i]
                    = (float) (0.5 + 0.5 * Math.sin(y * 0.03 + 1));
                detBlob[2 * DETECTOR_SIZE * DETECTOR_SIZE + i]
                    = (float) (0.5 + 0.5 * Math.sin((x + y) * 0.015 + 2));
            }
        }
    }

    /**
     * Closes the GPU detector. Resetting the backend name and the checks makes runDetector use ORT
     * again.
     */
    private void closeDetectorGpu() {
        if (detTflite != null) {
            try {
                detTflite.close();
            } catch (Throwable ignored) {
            }
        }
        if (detGpu != null) {
            try {
                detGpu.close();
            } catch (Throwable ignored) {
            }
        }
        detTflite = null;
        detGpu = null;
        detBackend = "ort";
        detChecksLeft = 0;
    }

    /**
     * Runs with the current interpreter, CPU or GPU, into the shared lmOut array.
     */
    private float[] runLandmark(double[] intr, double[] rot) throws OrtException {
        return runLandmarkWith(lmTflite, intr, rot, lmOut);
    }

    /** Runs the backbone on cropBlob with the given interpreter, then the ORT head; writes joints3d into {@code out}. */
    private float[] runLandmarkWith(Interpreter tflite, double[] intr, double[] rot, float[] out)
        throws OrtException {
        tfInput.rewind();
        FloatBuffer inF = tfInput.asFloatBuffer();
        // Same interleaving as the detector input, for the 256x256 crop.
        for (int i = 0; i < CROP_SIZE * CROP_SIZE; i++) {
            int o = i * 3;
            inF.put(o, cropBlob[i]);
            inF.put(o + 1, cropBlob[CROP_SIZE * CROP_SIZE + i]);
            inF.put(o + 2, cropBlob[2 * CROP_SIZE * CROP_SIZE + i]);
        }
        tfInput.rewind();
        tfOut.rewind();
        // The backbone run is bracketed by GpuTurn.amodeBegin(40) and amodeEnd. The finally block
        // makes sure amodeEnd runs even if the interpreter throws.
        GpuTurn.amodeBegin(40);
        try {
            tflite.run(tfInput, tfOut);
        } finally {
            GpuTurn.amodeEnd();
        }
        tfOut.rewind();
        tfOut.asFloatBuffer().get(logitsNhwc);
        // NHWC [64][4995] -> NCHW [4995][64] for the head
        for (int hw = 0; hw < LOGITS_HW; hw++) {
            for (int c = 0; c < LOGITS_C; c++) {
                // Example: position hw 9 (row 1, column 1), channel 2 moves from NHWC index 9 x
                // 4995 + 2 = 44957 to NCHW index 2 x 64 + 9 = 137.
                logitsNchw[c * LOGITS_HW + hw] = logitsNhwc[hw * LOGITS_C + c];
            }
        }
        logitsDirect.rewind();
        logitsDirect.put(logitsNchw);
        intrDirect.rewind();
        rotDirect.rewind();
        // Both 3x3 matrices are written row-major as floats into their pinned input buffers.
        for (int i = 0; i < 9; i++) {
            intrDirect.put((float) intr[i]);
            rotDirect.put((float) rot[i]);
        }
        Map<String, OnnxTensor> pinned = lmPinned;
        OrtSession head = lmHead;
        if (pinned != null) {
            try (OrtSession.Result result = head.run(lmFeed, pinned)) {
                lmOutDirect.rewind();
                lmOutDirect.get(out);
                return out;
            }
        }
        try (OrtSession.Result result = head.run(lmFeed)) {
            FloatBuffer pred = ((OnnxTensor) result.get(0)).getFloatBuffer();
            // Copies at most out.length floats, so a larger output cannot overflow the joint
            // array.
            pred.get(out, 0, Math.min(out.length, pred.remaining()));
        }
        return out;
    }

    /**
     * Loads the backbone and the ORT head, and creates all landmark buffers and tensors once. It
     * then records a CPU reference on the stripe image and tries the GPU delegate in fp16, then
     * fp32. The first acceptable GPU backend is kept, with the CPU interpreter held for real-frame
     * checks.
     */
    private void loadLandmark(AssetManager assets) throws IOException, OrtException {
        long startMs = SystemClock.uptimeMillis();
        ByteBuffer backbone = ModelCrypto.readDirect(assets, LANDMARK_BACKBONE_ASSET);
        ByteBuffer head = ModelCrypto.readDirect(assets, LANDMARK_HEAD_ASSET);
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        opts.setIntraOpNumThreads(1);
        opts.addConfigEntry("session.intra_op.allow_spinning", "0");
        try {
            lmHead = env.createSession(head, opts);
        } finally {
            opts.close();
        }
        // The logits input is whichever input is not named intr or rot. If there are several such
        // inputs, the last one found wins.
        for (String input : lmHead.getInputNames()) {
            if (!"intr".equals(input) && !"rot".equals(input)) {
                lmHeadInput = input;
            }
        }
        lmHeadOutput = lmHead.getOutputNames().iterator().next();

        tfInput = ByteBuffer.allocateDirect(3 * CROP_SIZE * CROP_SIZE * 4).order(ByteOrder.nativeOrder());
        tfOut = ByteBuffer.allocateDirect(LOGITS_HW * LOGITS_C * 4).order(ByteOrder.nativeOrder());
        logitsDirect = directFloats(LOGITS_HW * LOGITS_C);
        intrDirect = directFloats(9);
        rotDirect = directFloats(9);

        // The logits tensor has shape {1, 4995, 8, 8}, which is why runLandmarkWith transposes the
        // NHWC backbone output.
        logitsTensor = OnnxTensor.createTensor(env, logitsDirect,
            new long[]{1, LOGITS_C, 8, 8});
        intrTensor = OnnxTensor.createTensor(env, intrDirect, new long[]{1, 3, 3});
        rotTensor = OnnxTensor.createTensor(env, rotDirect, new long[]{1, 3, 3});
        lmFeed = new HashMap<>();
        lmFeed.put(lmHeadInput, logitsTensor);
        lmFeed.put("intr", intrTensor);
        lmFeed.put("rot", rotTensor);
        long[] shp = outputShape(lmHead, lmHeadOutput);
        if (shp != null) {
            int n = 1;
            for (long s : shp) {
                n *= (int) s;
            }
            // The output is pinned only when its static size is exactly 555 x 3.
            if (n == JOINT_COUNT * 3) {
                lmOutDirect = directFloats(n);
                lmOutTensor = OnnxTensor.createTensor(env, lmOutDirect, shp);
                lmPinned = Collections.singletonMap(lmHeadOutput, lmOutTensor);
            }
        }

        Interpreter.Options iOpts = new Interpreter.Options();
        iOpts.setNumThreads(4);
        // Four-thread CPU interpreter. It is the fallback backend and the reference for the GPU
        // checks.
        Interpreter tflite = new Interpreter(backbone, iOpts);

        backboneModel = backbone;
        lmTflite = tflite;
        // CPU reference on the stripe image, then try the GPU in fp16 and fp32.
        fillGpuCheckInput();
        // Cloned because lmOut is overwritten by the next landmark run.
        float[] testJoints = runLandmark(GPU_CHECK_KC, GPU_CHECK_R).clone();
        // The debug property debug.saya.amode.lm set to cpu skips the GPU attempts.
        if (!"cpu".equals(NativeHolisticTracker.getDebugProp("debug.saya.amode.lm"))) {
            boolean[] precisions = {true, false};
            for (int i = 0; i < 2; i++) {
                boolean fp16 = precisions[i];
                if (!running) {
                    break;
                }
                String backend = fp16 ? "tflite_gpu_fp16" : "tflite_gpu_fp32";
                try {
                    openLandmarkGpu(backbone, fp16);
                    fillGpuCheckInput();
                    float diff = maxJointDiff(runLandmark(GPU_CHECK_KC, GPU_CHECK_R), testJoints);
                    Log.i(TAG, String.format(Locale.ROOT,
                        "AMode landmark %s: init %d ms, stripe-image diff vs CPU %.1f mm",
                        backend, SystemClock.uptimeMillis() - startMs, diff));
                    // fp16 only has to be finite; fp32 has to be within GPU_CHECK_MAX_MM
                    if (fp16 ? diff < Float.POSITIVE_INFINITY : diff <= GPU_CHECK_MAX_MM) {
                        lmBackend = backend;
                        // The CPU interpreter stays as the reference for the real-frame checks.
                        lmCpu = tflite;
                        gpuChecksLeft = GPU_REAL_CHECKS;
                        return;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "AMode landmark " + backend + " failed: " + t);
                }
                // A rejected or failed GPU attempt closes only the GPU interpreter and delegate,
                // then restores the CPU interpreter before the next precision.
                closeGpuOnly();
                lmTflite = tflite;
            }
        }
        // Reached when no GPU backend was accepted or the GPU was skipped. The CPU interpreter
        // stays in use.
        lmTflite = tflite;
        lmBackend = "tflite_cpu";
        Log.i(TAG, "AMode landmark on TFLite CPU: init " + (SystemClock.uptimeMillis() - startMs) + " ms");
    }

    /**
     * Compares a GPU landmark result with the CPU interpreter on the same crop. Beyond GPU_CHECK_MAX_MM the GPU
     * backend is replaced by fp32 GPU or, failing that, by the CPU; after GPU_REAL_CHECKS passes the CPU
     * interpreter is released. Returns the CPU result.
     */
    private float[] checkGpuOnRealFrame(float[] gpu, double[] intr, double[] rot)
        throws OrtException {
        // The CPU reference runs on the same cropBlob, intrinsics and rotation as the GPU result
        // being checked.
        float[] ref = runLandmarkWith(lmCpu, intr, rot, lmRefOut);
        float diff = maxJointDiff(gpu, ref);
        gpuCheckMax = Math.max(gpuCheckMax, diff);
        gpuChecksLeft--;
        if (diff > GPU_CHECK_MAX_MM) {
            Log.w(TAG, String.format(Locale.ROOT,
                "AMode landmark %s: real-frame diff vs CPU %.1f mm, switching",
                lmBackend, diff));
            closeGpuOnly();
            // The CPU interpreter is kept in a local. This way closeGpuOnly and openLandmarkGpu
            // cannot close it, and it can be restored if fp32 fails.
            Interpreter cpu = lmCpu;
            lmCpu = null;
            gpuChecksLeft = 0;
            try {
                // fp32 is compared against the same CPU reference. On success the CPU interpreter
                // is closed with no further checks.
                openLandmarkGpu(backboneModel, false);
                float fp32Diff = maxJointDiff(runLandmark(intr, rot), ref);
                Log.i(TAG, String.format(Locale.ROOT,
                    "AMode landmark %s: real-frame diff vs CPU %.1f mm",
                    "tflite_gpu_fp32", fp32Diff));
                if (fp32Diff <= GPU_CHECK_MAX_MM) {
                    cpu.close();
                    lmBackend = "tflite_gpu_fp32";
                    // The CPU result is returned in every branch, so this frame never uses a
                    // rejected GPU output.
                    return ref;
                }
            } catch (Throwable t) {
                Log.w(TAG, "AMode landmark tflite_gpu_fp32 failed: " + t);
            }
            // Falls back to the CPU interpreter for good once fp32 fails or is out of tolerance.
            closeGpuOnly();
            lmTflite = cpu;
            lmBackend = "tflite_cpu";
            Log.i(TAG, "AMode landmark on TFLite CPU");
        } else if (gpuChecksLeft <= 0) {
            Log.i(TAG, String.format(Locale.ROOT,
                "AMode landmark %s: verified on %d real frames, max diff vs CPU %.1f mm",
                lmBackend, GPU_REAL_CHECKS, gpuCheckMax));
            lmCpu.close();
            lmCpu = null;
        }
        return ref;
    }

    /** Synthetic stripe image in cropBlob for comparing landmark backends. */
    private void fillGpuCheckInput() {
        for (int y = 0; y < CROP_SIZE; y++) {
            for (int x = 0; x < CROP_SIZE; x++) {
                int i = y * CROP_SIZE + x;
                // Stripes with frequencies and phases of their own, different from the detector's
                // test image.
                cropBlob[i] = (float) (0.5 + 0.5 * Math.sin(x * 0.05));
                cropBlob[CROP_SIZE * CROP_SIZE + i] = (float) (0.5 + 0.5 * Math.sin(y * 0.07 + 1));
                cropBlob[2 * CROP_SIZE * CROP_SIZE + i] =
                    (float) (0.5 + 0.5 * Math.sin((x + y) * 0.03 + 2));
            }
        }
    }

    /**
     * Creates the GPU delegate and interpreter for the backbone. The fp16 flag allows precision
     * loss. The debug property debug.saya.amode.lm.backend can force OpenGL (gl) or OpenCL (cl).
     */
    private void openLandmarkGpu(ByteBuffer backbone, boolean fp16) {
        GpuDelegate.Options gpu = new GpuDelegate.Options();
        gpu.setPrecisionLossAllowed(fp16);
        gpu.setInferencePreference(GpuDelegate.Options.INFERENCE_PREFERENCE_SUSTAINED_SPEED);
        String backend = NativeHolisticTracker.getDebugProp("debug.saya.amode.lm.backend");
        if ("gl".equals(backend)) {
            gpu.setForceBackend(GpuDelegateFactory.Options.GpuBackend.OPENGL);
        } else if ("cl".equals(backend)) {
            gpu.setForceBackend(GpuDelegateFactory.Options.GpuBackend.OPENCL);
        }
        // Callers keep their own reference to the interpreter replaced here. It is cleared first so
        // that, if the GPU interpreter fails, closeGpuOnly closes only the delegate.
        lmTflite = null;
        lmGpu = new GpuDelegate(gpu);
        Interpreter.Options opts = new Interpreter.Options();
        opts.addDelegate(lmGpu);
        opts.setNumThreads(1);
        lmTflite = new Interpreter(backbone, opts);
    }

    /** Closes the GPU landmark interpreter and delegate, if a GPU delegate is open. */
    private void closeGpuOnly() {
        // Without a GPU delegate, lmTflite is the CPU interpreter and must stay open, so nothing
        // is closed.
        if (lmGpu == null) {
            return;
        }
        if (lmTflite != null) {
            try {
                lmTflite.close();
            } catch (Throwable ignored) {
            }
        }
        if (lmGpu != null) {
            try {
                lmGpu.close();
            } catch (Throwable ignored) {
            }
        }
        lmTflite = null;
        lmGpu = null;
    }

    /** Releases all landmark resources. */
    private void closeLandmarkGpu() {
        // The CPU interpreter is closed separately only if it is not also lmTflite. This avoids
        // closing the same interpreter twice.
        if (lmCpu != null && lmCpu != lmTflite) {
            try {
                lmCpu.close();
            } catch (Throwable ignored) {
            }
        }
        lmCpu = null;
        gpuChecksLeft = 0;
        if (lmTflite != null) {
            try {
                lmTflite.close();
            } catch (Throwable ignored) {
            }
        }
        if (lmGpu != null) {
            try {
                lmGpu.close();
            } catch (Throwable ignored) {
            }
        }
        for (OnnxTensor t : new OnnxTensor[]{logitsTensor, intrTensor, rotTensor, lmOutTensor}) {
            if (t != null) {
                t.close();
            }
        }
        logitsTensor = intrTensor = rotTensor = lmOutTensor = null;
        lmPinned = null;
        lmFeed = null;
        closeQuietly(lmHead);
        lmTflite = null;
        lmGpu = null;
        lmHead = null;
        lmBackend = "none";
    }

    /**
     * Largest Euclidean distance between matching joints of two 555x3 arrays. Any NaN or infinite
     * distance returns infinity, which fails every tolerance check.
     */
    private static float maxJointDiff(float[] a, float[] b) {
        float m = 0;
        for (int i = 0; i < JOINT_COUNT; i++) {
            float dx = a[3 * i] - b[3 * i];
            float dy = a[3 * i + 1] - b[3 * i + 1];
            float dz = a[3 * i + 2] - b[3 * i + 2];
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (!(d < Float.POSITIVE_INFINITY)) {
                return Float.POSITIVE_INFINITY;
            }
            m = Math.max(m, d);
        }
        return m;
    }

    // ---- Detection decoding ----
    private static List<Person> parseDetections(float[] pred, int anchors, boolean chFirst,
                                               float scaleX, float scaleY) {
        List<Integer> cand = new ArrayList<>();
        for (int a = 0; a < anchors; a++) {
            if (at(pred, anchors, chFirst, 4, a) >= DET_CONF_THRESHOLD) {
                cand.add(a);
            }
        }
        // by confidence, descending
        cand.sort((p, q) -> Float.compare(at(pred, anchors, chFirst, 4, q), at(pred, anchors, chFirst, 4, p)));
        List<Person> kept = new ArrayList<>();
        for (int a : cand) {
            Person b = new Person();
            // Example: a 1280x720 frame gives scaleX 2.0 and scaleY 1.125. A detector center of
            // (320, 320) maps to (640, 360).
            b.cx = at(pred, anchors, chFirst, 0, a) * scaleX;
            b.cy = at(pred, anchors, chFirst, 1, a) * scaleY;
            b.w = at(pred, anchors, chFirst, 2, a) * scaleX;
            b.h = at(pred, anchors, chFirst, 3, a) * scaleY;
            b.conf = at(pred, anchors, chFirst, 4, a);
            b.col = a;
            boolean ok = true;
            // A candidate is suppressed when it overlaps any already kept, more confident box by
            // more than the IoU threshold.
            for (Person p : kept) {
                if (iou(b, p) > NMS_IOU_THRESHOLD) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                kept.add(b);
                if (kept.size() >= MAX_PERSONS) {
                    break;
                }
            }
        }
        return kept;
    }

    /** Value of channel {@code row} for anchor {@code anchor} in either output layout. */
    private static float at(float[] pred, int anchors, boolean chFirst, int row, int anchor) {
        // Example with 100 anchors, row 4, anchor 7: channels-first reads index 4 x 100 + 7 = 407,
        // and anchors-first reads 7 x 56 + 4 = 396.
        return chFirst ? pred[row * anchors + anchor] : pred[anchor * YOLO_CHANNELS + row];
    }

    /**
     * Intersection over union of two center-size boxes, or 0 when the union has no area. Example:
     * two 100x100 boxes offset 50 px in x overlap 5000 over a union of 15000, giving 0.33.
     */
    private static double iou(Person a, Person b) {
        double ax0 = a.cx - a.w / 2;
        double ay0 = a.cy - a.h / 2;
        double ax1 = a.cx + a.w / 2;
        double ay1 = a.cy + a.h / 2;
        double bx0 = b.cx - b.w / 2;
        double by0 = b.cy - b.h / 2;
        double bx1 = b.cx + b.w / 2;
        double by1 = b.cy + b.h / 2;
        double inter = Math.max(0, Math.min(ax1, bx1) - Math.max(ax0, bx0))
            * Math.max(0, Math.min(ay1, by1) - Math.max(ay0, by0));
        double union = a.w * a.h + b.w * b.h - inter;
        return union > 0 ? inter / union : 0;
    }

    // ---- Camera model ----
    private static double[] intrinsics(int width, int height) {
        // Pinhole camera with the field of view across the larger side, centered on the frame.
        // Example: for 1280x720, tan(27.5°) ≈ 0.5206, so focal ≈ 1280 / 1.0411 ≈ 1229.4, with
        // center (640, 360).
        double focal = Math.max(width, height) / (2 * Math.tan(Math.toRadians(FOV_DEGREES) / 2));
        return new double[]{focal, 0, width / 2.0, 0, focal, height / 2.0, 0, 0, 1};
    }

    /**
     * Virtual crop camera looking at the box center: returns {rotation, crop intrinsics, crop-to-frame
     * homography}. The crop scale fits the box's larger angular extent into CROP_SIZE.
     */
    private static double[][] cropCamera(double[] box, double[] K) {
        double cx0 = (box[0] + box[2]) / 2;
        double cy0 = (box[1] + box[3]) / 2;
        double[] invK = inv3(K);
        // Unit ray through the box center. It becomes the crop camera's viewing axis and the third
        // row of rot.
        double[] ray = mulVec(invK, cx0, cy0, 1);
        normalize(ray);
        double[] up = {0, -1, 0};
        // right = ray x up and down = ray x right. For a ray of (0, 0, 1) this gives right (1, 0,
        // 0) and down (0, 1, 0), so a box centered on the principal point yields the identity
        // rotation.
        double[] right = cross(ray, up);
        normalize(right);
        double[] down = cross(ray, right);
        double[] rot = {right[0], right[1], right[2], down[0], down[1], down[2], ray[0], ray[1], ray[2]};
        // Angular width and height of the box as tangent spans in the rotated camera, measured
        // through the box center lines.
        double wTan = Math.abs(projectRotated(rot, invK, box[2], cy0)[0] - projectRotated(rot, invK, box[0], cy0)[0]);
        double hTan = Math.abs(projectRotated(rot, invK, cx0, box[3])[1] - projectRotated(rot, invK, cx0,
            box[1])[1]);
        // Crop focal length that fits the larger span into 256 pixels. Example: a centered 400x600
        // box with focal 1229.4 has tangent spans of about 0.325 and 0.488, so alpha ≈ 256 / 0.488
        // ≈ 524.5.
        double alpha = CROP_SIZE / Math.max(wTan, hTan);
        double[] crop = {alpha, 0, CROP_SIZE / 2.0, 0, alpha,
            CROP_SIZE / 2.0, 0, 0, 1};
        // Maps a crop pixel to a ray through the inverse crop intrinsics, rotates it back into the
        // frame camera with the transpose, and projects it with K.
        double[] homography = mul3(mul3(K, transpose3(rot)), inv3(crop));
        return new double[][]{rot, crop, homography};
    }

    /** Projects a frame pixel into the rotated camera's normalized image plane. */
    private static double[] projectRotated(double[] m, double[] invK, double x, double y) {
        double[] ray = mulVec(invK, x, y, 1);
        double[] rotated = mulVec(m, ray[0], ray[1], ray[2]);
        // Dividing by the rotated z gives tangent coordinates in the crop camera.
        return new double[]{rotated[0] / rotated[2], rotated[1] / rotated[2]};
    }

    /** Projects 3D joints to frame coordinates normalized to 0..1; joints with z <= 0.001 become NaN. */
    private static float[] project2d(float[] j, double[] K, int width, int height, float[] out) {
        for (int i = 0; i < JOINT_COUNT; i++) {
            float x = j[3 * i];
            float y = j[3 * i + 1];
            float z = j[3 * i + 2];
            if (!(z > 0.001f)) {
                out[2 * i] = out[2 * i + 1] = Float.NaN;
            } else {
                // Standard pinhole projection, divided by the frame size. The test is written as a
                // negation, so NaN depths also become NaN.
                out[2 * i] = (float) ((K[0] * x / z + K[2]) / width);
                out[2 * i + 1] = (float) ((K[4] * y / z + K[5]) / height);
            }
        }
        return out;
    }

    // ---- Resampling ----

    /** Scales the whole frame to 640x640 through Canvas and fills detBlob. */
    private void resizeToBlobCanvas(Bitmap bmp, int width, int height) {
        if (detBitmap == null) {
            detBitmap = Bitmap.createBitmap(DETECTOR_SIZE, DETECTOR_SIZE, Bitmap.Config.ARGB_8888);
            detPixels = new int[DETECTOR_SIZE * DETECTOR_SIZE];
        }
        // The whole frame is stretched onto the square input without keeping its aspect ratio,
        // matching the per-axis scaling in parseDetections.
        srcRect.set(0, 0, width, height);
        dstRect.set(0, 0, DETECTOR_SIZE, DETECTOR_SIZE);
        detCanvas.setBitmap(detBitmap);
        detCanvas.drawBitmap(bmp, srcRect, dstRect, resamplePaint);
        detCanvas.setBitmap(null);
        detBitmap.getPixels(detPixels, 0, DETECTOR_SIZE, 0, 0, DETECTOR_SIZE, DETECTOR_SIZE);
        pixelsToPlanes(detPixels, detBlob, DETECTOR_SIZE * DETECTOR_SIZE);
    }

    /** Warps the frame into the 256x256 crop through Canvas and fills cropBlob. */
    private void warpToBlobCanvas(Bitmap bmp, int width, int height, double[] C) {
        if (cropBitmap == null) {
            cropBitmap = Bitmap.createBitmap(CROP_SIZE, CROP_SIZE, Bitmap.Config.ARGB_8888);
            cropPixels = new int[CROP_SIZE * CROP_SIZE];
        }
        // Canvas maps source to destination: invert the crop-to-frame homography in pixel-corner coordinates.
        double[] base = inv3(mul3(mul3(HALF_FWD, C), HALF_BACK));
        // Scales the matrix so its last element is 1. The 1e-12 guard leaves it unscaled when that
        // element is about zero.
        double div = Math.abs(base[8]) > 1e-12 ? 1.0 / base[8] : 1;
        for (int k = 0; k < 9; k++) {
            matrixValues[k] = (float) (base[k] * div);
        }
        warpMatrix.setValues(matrixValues);
        // The bitmap is cleared first, so crop areas outside the frame stay transparent black and
        // become 0 in every plane.
        cropBitmap.eraseColor(0);
        workCanvas.setBitmap(cropBitmap);
        workCanvas.drawBitmap(bmp, warpMatrix, resamplePaint);
        workCanvas.setBitmap(null);
        cropBitmap.getPixels(cropPixels, 0, CROP_SIZE, 0, 0, CROP_SIZE, CROP_SIZE);
        pixelsToPlanes(cropPixels, cropBlob, CROP_SIZE * CROP_SIZE);
    }

    /** ARGB pixels -> planar RGB floats in 0..1. */
    private static void pixelsToPlanes(int[] src, float[] dst, int n) {
        for (int i = 0; i < n; i++) {
            int argb = src[i];
            // 0.003921569 is 1/255, giving the same 0..1 scale as the Java path's division by 255.
            dst[i] = ((argb >> 16) & 0xff) * 0.003921569f;
            dst[n + i] = ((argb >> 8) & 0xff) * 0.003921569f;
            dst[2 * n + i] = (argb & 0xff) * 0.003921569f;
        }
    }

    /** Bilinear resize of WxH ARGB pixels into a planar RGB blob of dw x dh. */
    private static void resizeToBlob(int[] src, int width, int height, float[] dst, int dw, int dh) {
        int dstPlane = dw * dh;
        float scaleX = width / (float) dw;
        float scaleY = height / (float) dh;
        for (int y = 0; y < dh; y++) {
            // Pixel-center mapping. Example: 1280 to 640 gives scale 2. Output x 0 samples at 0.5,
            // halfway between source pixels 0 and 1. Neighbors past the edges are clamped to the
            // border pixel.
            float fy = (y + 0.5f) * scaleY - 0.5f;
            int y0 = (int) Math.floor(fy);
            float wy = fy - y0;
            int yy0 = clamp(y0, 0, height - 1);
            int yy1 = clamp(y0 + 1, 0, height - 1);
            for (int x = 0; x < dw; x++) {
                float fx = (x + 0.5f) * scaleX - 0.5f;
                int x0 = (int) Math.floor(fx);
                float wx = fx - x0;
                int xx0 = clamp(x0, 0, width - 1);
                int xx1 = clamp(x0 + 1, 0, width - 1);
                int p00 = src[yy0 * width + xx0];
                int p01 = src[yy0 * width + xx1];
                int p10 = src[yy1 * width + xx0];
                int p11 = src[yy1 * width + xx1];
                int o = y * dw + x;
                dst[o] = lerp2(p00 >> 16, p01 >> 16, p10 >> 16, p11 >> 16, wx, wy) / 255f;
                dst[dstPlane + o] = lerp2(p00 >> 8, p01 >> 8, p10 >> 8, p11 >> 8, wx, wy) / 255f;
                dst[2 * dstPlane + o] = lerp2(p00, p01, p10, p11, wx, wy) / 255f;
            }
        }
    }

    /** Bilinear warp of ARGB pixels into the 256x256 planar crop; H maps crop pixels to frame pixels, outside is 0. */
    private static void warpToBlob(int[] src, int width, int height, double[] H, float[] dst) {
        for (int y = 0; y < CROP_SIZE; y++) {
            for (int x = 0; x < CROP_SIZE; x++) {
                double xx = H[0] * x + H[1] * y + H[2];
                double yy = H[3] * x + H[4] * y + H[5];
                double ww = H[6] * x + H[7] * y + H[8];
                int o = y * CROP_SIZE + x;
                // A crop pixel whose homogeneous weight is about zero, or NaN, maps to no frame
                // point and is set to black.
                if (!(Math.abs(ww) > 1e-12)) {
                    dst[2 * CROP_SIZE * CROP_SIZE + o] = 0;
                    dst[CROP_SIZE * CROP_SIZE + o] = 0;
                    dst[o] = 0;
                    continue;
                }
                double fx = xx / ww;
                double fy = yy / ww;
                int x0 = (int) Math.floor(fx);
                int y0 = (int) Math.floor(fy);
                // Neighbors outside the frame read as 0, so crop edges near the frame border blend
                // toward black.
                int p00 = pixelOrZero(src, width, height, x0, y0);
                int p10 = pixelOrZero(src, width, height, x0 + 1, y0);
                int p01 = pixelOrZero(src, width, height, x0, y0 + 1);
                int p11 = pixelOrZero(src, width, height, x0 + 1, y0 + 1);
                float fxf = (float) (fx - x0);
                float fyf = (float) (fy - y0);
                dst[o] = lerp2(p00 >> 16, p10 >> 16, p01 >> 16, p11 >> 16, fxf, fyf) / 255f;
                dst[CROP_SIZE * CROP_SIZE + o]
                    = lerp2(p00 >> 8, p10 >> 8, p01 >> 8, p11 >> 8, fxf, fyf) / 255f;
                dst[2 * CROP_SIZE * CROP_SIZE + o]
                    = lerp2(p00, p10, p01, p11, fxf, fyf) / 255f;
            }
        }
    }

    /**
     * Returns the ARGB value at (x, y), or 0 for any coordinate outside the frame.
     */
    private static int pixelOrZero(int[] src, int width, int height, int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return src[y * width + x];
    }

    // ---- 3x3 math ----
    private static double[] mul3(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[3 * i + j] =
                    a[3 * i] * b[j] + a[3 * i + 1] * b[3 + j] + a[3 * i + 2] * b[6 + j];
            }
        }
        return r;
    }

    /**
     * Row-major 3x3 matrix times the column vector (x, y, z).
     */
    private static double[] mulVec(double[] m, double x, double y, double z) {
        return new double[]{
            m[0] * x + m[1] * y + m[2] * z,
            m[3] * x + m[4] * y + m[5] * z,
            m[6] * x + m[7] * y + m[8] * z
        };
    }

    /**
     * Swaps rows and columns. For the rotation built in cropCamera this is also its inverse.
     */
    private static double[] transpose3(double[] m) {
        return new double[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /**
     * Inverse through the adjugate divided by the determinant, in row-major order.
     */
    private static double[] inv3(double[] m) {
        double a = m[0];
        double b = m[1];
        double c = m[2];
        double d = m[3];
        double e = m[4];
        double f = m[5];
        double g = m[6];
        double h = m[7];
        double i = m[8];
        double det = a * (e * i - f * h) + b * (f * g - d * i) + c * (d * h - e * g);
        double s = 1 / det;
        return new double[]{
            (e * i - f * h) * s, (c * h - b * i) * s, (b * f - c * e) * s,
            (f * g - d * i) * s, (a * i - c * g) * s, (c * d - a * f) * s,
            (d * h - e * g) * s, (b * g - a * h) * s, (a * e - b * d) * s
        };
    }

    /**
     * Cross product a x b.
     */
    private static double[] cross(double[] a, double[] b) {
        return new double[]{
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    /**
     * Scales v to unit length in place. A zero vector is left unchanged.
     */
    private static void normalize(double[] v) {
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (n > 0) {
            v[0] /= n;
            v[1] /= n;
            v[2] /= n;
        }
    }

    /**
     * Copies each element, narrowed to float, into a new array of the same length.
     */
    private static float[] toFloat(double[] r) {
        float[] f = new float[r.length];
        for (int i = 0; i < r.length; i++) {
            f[i] = (float) r[i];
        }
        return f;
    }

    /**
     * Closes the session, ignoring null and any exception from close.
     */
    private static void closeQuietly(OrtSession session) {
        if (session == null) {
            return;
        }
        try {
            session.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Limits v to the inclusive range lo..hi.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Bilinear interpolation of the low 8 bits of four pixel values. */
    private static float lerp2(int p00, int p01, int p10, int p11, float wx, float wy) {
        // Masking with 0xff keeps only the low byte. Callers shift by 16 for red and 8 for green
        // and pass blue unshifted. p01 is always the right-hand neighbor of p00, and p10 the
        // neighbor below.
        float top = (p00 & 0xff) + ((p01 & 0xff) - (p00 & 0xff)) * wx;
        float bot = (p10 & 0xff) + ((p11 & 0xff) - (p10 & 0xff)) * wx;
        return top + (bot - top) * wy;
    }
}
