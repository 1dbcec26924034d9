/*
 * Runs front-camera body, hand and face tracking with MediaPipe and writes the latest results into
 * one fixed little-endian direct buffer that a caller reads by polling. start() takes a new
 * generation number and spawns an init thread. That thread loads the holistic model, tries GPU and
 * CPU configurations in order, then starts the orientation listener, binds CameraX analysis on the
 * main thread and optionally starts a face rig. Each camera frame in analyze() is rotated,
 * mirrored and scaled into a ring bitmap, which then feeds preview staging, async holistic
 * inference, an optional face landmarker and other consumers. Result callbacks build their output
 * outside the lock and copy it into shared arrays and counters under the lock; copyLatestFrame(),
 * getPreviewInfo() and copyPreview() serialize that state for the reader. stop() and setPaused()
 * unbind the camera on the main thread, and native instances are detached under the lock but
 * closed outside it.
 */
package tech.lorbedor.saya.nativeholistic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PerformanceHintManager;
import android.os.SystemClock;
import android.os.WorkDuration;
import android.provider.Settings;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Landmark;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.google.mediapipe.tasks.vision.holisticlandmarker.HolisticLandmarker;
import com.google.mediapipe.tasks.vision.holisticlandmarker.HolisticLandmarkerResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Public methods may be called from any thread; shared state is read and written under lock, and
 * camera and listener objects are touched from tasks posted to the main looper.
 */
public final class NativeHolisticTracker {
    /**
     * Written at INFO_ABI when the frame buffer is created and again on every copyLatestFrame, so
     * the version is present even before the first copy; any move of the offsets below changes the
     * layout that this number labels.
     */
    public static final int ABI_VERSION = 5;
    /**
     * start() itself returns only START_OK or START_CAMERA_PERMISSION_DENIED; the remaining codes
     * come from initializeMediaPipe on the init thread, whose failures reach the caller through
     * setError, that is through getLastError() and FLAG_ERROR.
     */
    public static final int START_OK = 0;
    public static final int START_INVALID_ARGUMENTS = -1;
    public static final int START_MEDIAPIPE_SDK_MISSING = -2;
    public static final int START_MODEL_MISSING = -3;
    public static final int START_HOLISTIC_INIT_FAILED = -4;
    public static final int START_CAMERA_PERMISSION_DENIED = -7;

    /**
     * setOrientation maps any value outside 1..4 to portrait; deviceAngle and orientationFromAngle
     * convert these codes to and from 0, 90, 180 and 270 degrees.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 4;

    /**
     * Ends exactly where the last field ends: OFF_FACE_FPS is 3720 and the float stored there
     * takes 4 bytes, giving 3724.
     */
    public static final int FRAME_BUFFER_BYTES = 3724;

    private static final String TAG = "NativeHolistic";
    private static final String PREFS_NAME = "saya_native_holistic";
    private static final String PREF_CONFIG = "mediapipe_config_v2";
    /**
     * copyLatestFrame promotes the face rig from loading to ready once the rig reports ready and
     * is either verified or has been ready for at least this many milliseconds.
     */
    private static final long FACERIG_READY_TIMEOUT_MS = 3000;
    /**
     * faceRigActiveLocked drops FLAG_FACERIG when the last rig result is older than this, which
     * lets face landmarker or holistic blend shapes write blendShapes again.
     */
    private static final long FACERIG_STALE_MS = 500;
    /**
     * A pause waits this long before unbinding; a resume that arrives inside the window removes
     * the posted unbind, so the camera never leaves its bound state.
     */
    private static final long PAUSE_UNBIND_DELAY_MS = 700;
    /**
     * 33,333,333 ns is one frame period at 30 fps; it is the hint-session target unless
     * debug.saya.adpftarget gives another value in milliseconds.
     */
    private static final long ADPF_TARGET_NS = 33_333_333L;
    /**
     * These names are also what PREF_CONFIG stores. gpu_split creates holistic on GPU without
     * blend shapes and adds a solver or a face landmarker, while gpu_full and cpu ask holistic
     * itself for blend shapes.
     */
    private static final String CONFIG_GPU_SPLIT = "gpu_split";
    private static final String CONFIG_GPU_FULL = "gpu_full";
    private static final String CONFIG_CPU = "cpu";

    /**
     * Values of faceRigState; copyLatestFrame turns LOADING, READY and FAILED into the three
     * FACERIG status bits, while OFF and FALLBACK set none of them.
     */
    private static final int FR_OFF = 0;
    private static final int FR_LOADING = 1;
    private static final int FR_READY = 2;
    private static final int FR_FAILED = 3;
    private static final int FR_FALLBACK = 4;

    /**
     * Each landmark takes five floats (x, y, z, visibility, presence), so one landmark is 20
     * bytes, which is LANDMARK_BYTES.
     */
    private static final int POSE_COUNT = 33;
    private static final int HAND_COUNT = 21;
    private static final int BLEND_COUNT = 52;
    private static final int FACE_ARM_COUNT = 4;
    /**
     * Face mesh indices copied into the face-arm block; onHolisticResult copies them only when the
     * face list is longer than the largest of them, 362.
     */
    private static final int[] FACE_ARM_INDICES = {13, 14, 133, 362};

    /**
     * Cap on the longer side of the bitmap used for both inference and preview; startCamera and
     * analyze take the smaller of this and previewMaxDimension.
     */
    private static final int INFERENCE_MAX_DIMENSION = 640;

    private static final int INFO_BYTES = 136;
    private static final int LANDMARK_BYTES = 20;
    /**
     * Worked offsets: pose image 136, pose world 796, left image 1456, left world 1876, right
     * image 2296, right world 2716, face arm 3136, blend 3216, transform 3424; each pose block is
     * 33 x 20 = 660 bytes and each hand block 21 x 20 = 420.
     */
    private static final int OFF_INFO = 0;
    private static final int OFF_POSE_IMAGE = OFF_INFO + INFO_BYTES;
    private static final int OFF_POSE_WORLD = OFF_POSE_IMAGE + POSE_COUNT * LANDMARK_BYTES;
    private static final int OFF_LEFT_IMAGE = OFF_POSE_WORLD + POSE_COUNT * LANDMARK_BYTES;
    private static final int OFF_LEFT_WORLD = OFF_LEFT_IMAGE + HAND_COUNT * LANDMARK_BYTES;
    private static final int OFF_RIGHT_IMAGE = OFF_LEFT_WORLD + HAND_COUNT * LANDMARK_BYTES;
    private static final int OFF_RIGHT_WORLD = OFF_RIGHT_IMAGE + HAND_COUNT * LANDMARK_BYTES;
    private static final int OFF_FACE_ARM = OFF_RIGHT_WORLD + HAND_COUNT * LANDMARK_BYTES;
    private static final int OFF_BLEND = OFF_FACE_ARM + FACE_ARM_COUNT * LANDMARK_BYTES;
    private static final int OFF_TRANSFORM = OFF_BLEND + BLEND_COUNT * Float.BYTES;
    private static final int PREVIEW_INFO_BYTES = 24;
    /**
     * Fixed at 3488, which equals OFF_TRANSFORM 3424 plus the 64 bytes of the 16-float transform,
     * so the preview info sits right after the transform; moving any earlier block means updating
     * this number by hand.
     */
    private static final int OFF_PREVIEW_INFO = 3488;
    /**
     * 3488 + 24 = 3512; the second blend block then takes 52 x 4 = 208 bytes, so OFF_FACE_FPS
     * lands at 3720.
     */
    private static final int OFF_BLEND_MP = OFF_PREVIEW_INFO + PREVIEW_INFO_BYTES;
    private static final int OFF_FACE_FPS = OFF_BLEND_MP + BLEND_COUNT * Float.BYTES;

    /**
     * Header offsets: ints and floats take 4 bytes, sequence counters and timestamps take 8, and
     * the last field at 132 ends at 136, which is INFO_BYTES.
     */
    private static final int INFO_ABI = 0;
    private static final int INFO_FLAGS = 4;
    private static final int INFO_FRAME_SEQ = 8;
    private static final int INFO_POSE_SEQ = 16;
    private static final int INFO_HAND_SEQ = 24;
    private static final int INFO_FACE_SEQ = 32;
    private static final int INFO_PREVIEW_SEQ = 40;
    private static final int INFO_FRAME_TS = 48;
    private static final int INFO_POSE_TS = 56;
    private static final int INFO_HAND_TS = 64;
    private static final int INFO_FACE_TS = 72;
    private static final int INFO_CAM_W = 80;
    private static final int INFO_CAM_H = 84;
    private static final int INFO_PREV_W = 88;
    private static final int INFO_PREV_H = 92;
    private static final int INFO_ORIENTATION = 96;
    private static final int INFO_POSE_COUNT = 100;
    private static final int INFO_LEFT_COUNT = 104;
    private static final int INFO_RIGHT_COUNT = 108;
    private static final int INFO_CAM_FPS = 112;
    private static final int INFO_POSE_FPS = 116;
    private static final int INFO_HAND_FPS = 120;
    private static final int INFO_LEFT_SCORE = 124;
    private static final int INFO_RIGHT_SCORE = 128;
    private static final int INFO_UPRIGHTNESS = 132;

    /**
     * Bits of the flags word published at INFO_FLAGS; the three FACERIG_LOADING, READY and FAILED
     * bits are masked out of flags and added only to the copy that copyLatestFrame writes.
     */
    private static final int FLAG_RUNNING = 1 << 0;
    private static final int FLAG_PREVIEW_READY = 1 << 8;
    private static final int FLAG_PAUSED = 1 << 9;
    private static final int FLAG_MP_FACE_LANDMARKS = 1 << 10;
    private static final int FLAG_MP_COMPARE = 1 << 11;
    private static final int FLAG_FACERIG = 1 << 12;
    private static final int FLAG_FACERIG_LOADING = 1 << 13;
    private static final int FLAG_FACERIG_READY = 1 << 14;
    private static final int FLAG_FACERIG_FAILED = 1 << 15;
    private static final int FLAG_CAMERA_FRAME = 1 << 1;
    private static final int FLAG_FACE_SUPPORTED = 1 << 2;
    private static final int FLAG_FACE_TRACKED = 1 << 3;
    private static final int FLAG_MEDIAPIPE_READY = 1 << 4;
    private static final int FLAG_POSE_TRACKED = 1 << 5;
    private static final int FLAG_LEFT_HAND_TRACKED = 1 << 6;
    private static final int FLAG_RIGHT_HAND_TRACKED = 1 << 7;
    /**
     * Set by setError; only start() clears it, by resetting flags to FLAG_FACE_SUPPORTED, and
     * stop() leaves it in place.
     */
    private static final int FLAG_ERROR = 1 << 31;

    /**
     * Static and shared by every tracker in the process; created non-reference-counted in
     * acquireMulticastLock, so one release undoes any number of acquires.
     */
    private static WifiManager.MulticastLock sMulticastLock;

    private final Activity activity;
    /**
     * Guards the tracking state, flags, counters and buffers below; the analysis thread, result
     * callbacks, the init thread and public calls all synchronize on it.
     */
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so frames are processed one at a time and the scratch bitmaps, matrix and
     * row buffers used only in analyze need no locking.
     */
    private final ExecutorService analysisExecutor =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "HolisticAnalysis"));
    /**
     * Replaced in start() after stop() destroyed it, because a registry that reached DESTROYED
     * cannot move to any other state.
     */
    private CameraLifecycle lifecycle = new CameraLifecycle();

    /**
     * frameBuffer is the direct buffer the caller reads; previewStaging is a heap buffer filled on
     * each published preview; previewShared is the direct buffer that copyPreview copies staging
     * into.
     */
    private ByteBuffer frameBuffer;
    private ByteBuffer previewStaging;
    private ByteBuffer previewShared;

    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis imageAnalysis;
    private OrientationEventListener orientationListener;
    private boolean stopping;
    private boolean paused;
    private boolean cameraBound;
    /**
     * Unbind task posted by setPaused; kept so that resume, startCamera and stop can remove it
     * before it runs.
     */
    private Runnable pendingUnbind;
    private int unityOrientation = ORIENTATION_PORTRAIT;
    /**
     * Cosine of the angle between the sensor reading and the nearest multiple of 90 degrees,
     * copied from sensorUprightness on each frame; 1 means exactly on a right angle.
     */
    private float uprightness = 1f;
    private volatile String activeConfig = "";
    private volatile long initMillis;
    private long initStartUptimeMs;
    /**
     * Session creation gate: the first attempt happens at the third result, later ones 90 results
     * apart, with at most three attempts until closeAdpfLocked resets the counters.
     */
    private int adpfAttempts;
    private int adpfNextAttemptAt = 3;
    private int adpfResultCount;
    /**
     * WorkDuration exists only from API 35, so on older devices this stays null and reportAdpf
     * sends a plain duration in nanoseconds.
     */
    private final WorkDuration adpfWork =
            Build.VERSION.SDK_INT >= 35 ? new WorkDuration() : null;

    /**
     * Each counter rises when its block is rewritten or cleared, so a change in value marks new
     * data even if the contents are equal.
     */
    private long frameSequence;
    private long poseSequence;
    private long handSequence;
    private long faceSequence;
    private long previewSequence;
    /**
     * Frame-clock milliseconds taken from the camera image timestamp; analyze keeps them strictly
     * increasing, and results carry the same values back.
     */
    private long frameTimestampMs;
    private long poseTimestampMs;
    private long handTimestampMs;
    private long faceTimestampMs;
    private long lastFrameTimestampMs;
    private long lastInferenceMs;
    private long lastPreviewMs;
    private long lastStatsMs;
    private long lastHolisticResultUptimeMs;
    /**
     * Zero means no limit, which is also what parseDebugInt returns when the property is unset or
     * malformed.
     */
    private int debugMaxHolisticFps;
    private int debugMaxDim;
    private int previewWidth;
    private int previewHeight;
    private int previewByteCount;
    private int cameraWidth;
    private int cameraHeight;
    private int poseCount;
    private int leftHandCount;
    private int rightHandCount;
    private float cameraFps;
    private float poseFps;
    private float handFps;
    private float leftHandednessScore;
    private float rightHandednessScore;

    /**
     * Five floats per landmark in the order written by putNormalized and putWorld; each holistic
     * result overwrites them fully, with zeros past the detected count, and an orientation change
     * zeroes them.
     */
    private final float[] poseImage = new float[POSE_COUNT * 5];
    private final float[] poseWorld = new float[POSE_COUNT * 5];
    private final float[] leftImage = new float[HAND_COUNT * 5];
    private final float[] leftWorld = new float[HAND_COUNT * 5];
    private final float[] rightImage = new float[HAND_COUNT * 5];
    private final float[] rightWorld = new float[HAND_COUNT * 5];
    private final float[] faceArmImage = new float[FACE_ARM_COUNT * 5];
    private final float[] blendShapes = new float[BLEND_COUNT];

    /**
     * Written under lock but volatile, since analyze and startFaceRig read it without the lock.
     */
    private volatile FaceRigAndroid faceRig;
    private volatile boolean faceRigEnabled;
    /**
     * Holds one of the FR_ values; volatile because startFaceRig writes it without the lock.
     */
    private volatile int faceRigState;

    private String lastError = "";

    private FaceLandmarker faceLandmarker;
    private FaceBlendshapeSolver blendSolver;
    private FaceGeometry faceGeometry;
    /**
     * True when debug.saya.headpose is "4pt"; FaceGeometry is then not loaded and only the
     * four-landmark head solve runs.
     */
    private boolean headPoseFourPoint;
    /**
     * Scratch reused on every holistic result: x, y, z per canonical landmark for
     * FaceGeometry.estimate, and the 4x4 matrix it fills.
     */
    private final float[] faceGeometryInput = new float[FaceGeometry.LANDMARK_COUNT * 3];
    private final float[] faceGeometryMatrix = new float[4 * 4];
    private long faceRigResultUptimeMs;
    /**
     * mpBlendShapes is published at OFF_BLEND_MP for comparison; solverBlend keeps the last
     * holistic-path blend so onFaceResult can measure the difference.
     */
    private final float[] mpBlendShapes = new float[BLEND_COUNT];
    private final float[] solverBlend = new float[BLEND_COUNT];
    /**
     * Moving averages with weight 0.1 of per-channel, maximum and mean differences between face
     * landmarker blend shapes and holistic-path blend shapes.
     */
    private final float[] bsChannelDiff = new float[BLEND_COUNT];
    private float bsDiffMax, bsDiffMean;
    private boolean bsCompare;
    private boolean bsLog;
    private boolean bsLogHasData;
    /**
     * Per-channel minimum and maximum of the channels in BS_LOG_CHANNELS since the last stats
     * line; bsLogSummary starts a new window.
     */
    private final float[] bsLogMin = new float[BS_LOG_CHANNELS.length];
    private final float[] bsLogMax = new float[BS_LOG_CHANNELS.length];
    /**
     * Indices into BLEND_SHAPE_NAMES: EyeBlinkLeft, EyeBlinkRight, EyeLookInLeft, EyeLookOutLeft,
     * EyeLookUpLeft, EyeLookDownLeft, the order bsLogSummary prints. Being static, it is set
     * before the instance arrays above take its length.
     */
    private static final int[] BS_LOG_CHANNELS = {0, 7, 2, 3, 4, 1};
    /**
     * Position in this array is the channel index in every 52-float blend array and in both blend
     * blocks of the frame buffer.
     */
    private static final String[] BLEND_SHAPE_NAMES = {
            "EyeBlinkLeft", "EyeLookDownLeft", "EyeLookInLeft", "EyeLookOutLeft",
            "EyeLookUpLeft", "EyeSquintLeft", "EyeWideLeft",
            "EyeBlinkRight", "EyeLookDownRight", "EyeLookInRight", "EyeLookOutRight",
            "EyeLookUpRight", "EyeSquintRight", "EyeWideRight",
            "JawForward", "JawLeft", "JawRight", "JawOpen",
            "MouthClose", "MouthFunnel", "MouthPucker", "MouthLeft", "MouthRight",
            "MouthSmileLeft", "MouthSmileRight", "MouthFrownLeft", "MouthFrownRight",
            "MouthDimpleLeft", "MouthDimpleRight", "MouthStretchLeft", "MouthStretchRight",
            "MouthRollLower", "MouthRollUpper", "MouthShrugLower", "MouthShrugUpper",
            "MouthPressLeft", "MouthPressRight", "MouthLowerDownLeft", "MouthLowerDownRight",
            "MouthUpperUpLeft", "MouthUpperUpRight",
            "BrowDownLeft", "BrowDownRight", "BrowInnerUp", "BrowOuterUpLeft", "BrowOuterUpRight",
            "CheekPuff", "CheekSquintLeft", "CheekSquintRight",
            "NoseSneerLeft", "NoseSneerRight", "TongueOut"};
    /**
     * Lowercased name to channel index; every lookup lowercases the category name first, and names
     * not in the map are skipped.
     */
    private static final Map<String, Integer> BLEND_INDEX = new HashMap<>();

    static {
        // Filled once at class load, before any result callback can look up a category.
        for (int i = 0; i < BLEND_SHAPE_NAMES.length; i++) {
            BLEND_INDEX.put(BLEND_SHAPE_NAMES[i].toLowerCase(Locale.ROOT), i);
        }
    }

    /**
     * Gaps between consecutive holistic results, kept only when stats logging is on and reset
     * after each stats line; jitMin starts at Long.MAX_VALUE so the first gap sets it.
     */
    private boolean holisticOnGpu;
    private boolean solverBlendValid;
    private float holisticLatencyMs;
    private long jitMin = Long.MAX_VALUE, jitMax, jitSum, jitN, jitGaps;

    /**
     * 0 means not yet computed, 1 prefer CPU, -1 prefer GPU; static, so the sysfs scan runs at
     * most once per process unless a debug property decides first.
     */
    private static int prefersCpuCache;

    /**
     * 4x4 head rotation from headTransformFromPoints: three basis vectors in elements 0-2, 4-6 and
     * 8-10, element 15 set to 1 and the rest 0.
     */
    private final float[] faceTransform = new float[16];

    /**
     * initGeneration rises on every start(); initThread is the most recent init thread, which the
     * next start() waits for.
     */
    private int initGeneration;
    private Thread initThread;

    /**
     * Allows one face landmarker detection at a time; cleared by the result listener, the error
     * listener or a failed submit.
     */
    private boolean faceBusy;
    private long faceResultTimestampMs;

    /**
     * Share of each holistic work duration reported as GPU time when holistic runs on GPU;
     * debug.saya.adpfgpu can set it from 0 to 100.
     */
    private int adpfGpuPercent = 75;
    private PerformanceHintManager.Session adpfSession;
    private long adpfTargetNs = ADPF_TARGET_NS;

    private int previewOrientation = ORIENTATION_PORTRAIT;

    /**
     * Used twice: analyze flips the drawn bitmap, and putNormalized applies it when mapping
     * landmark x.
     */
    private boolean mirrorPreview = true;

    public int getCameraAuthorizationStatus() {
        // Returns 3 when the permission is granted; otherwise 2 if markCameraPermissionDenied
        // stored the denial earlier, else 0. The grant check comes first, so a later grant still
        // yields 3.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return 3;
        }
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("camera_permission_denied", false) ? 2 : 0;
    }

    public void markCameraPermissionDenied() {
        // apply() writes the preference asynchronously; the next read through the same
        // SharedPreferences already sees it.
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("camera_permission_denied", true).apply();
    }

    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            // NEW_TASK lets a context that is not an activity start the settings screen; any
            // failure is only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "openAppSettings failed: " + e);
        }
    }

    public NativeHolisticTracker(Activity activity) {
        this.activity = activity;
    }

    public ByteBuffer getFrameBuffer() {
        // Created lazily under the lock, and the version is written at once so even a read before
        // the first copyLatestFrame sees it.
        synchronized (lock) {
            if (frameBuffer == null) {
                frameBuffer = ByteBuffer.allocateDirect(FRAME_BUFFER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                frameBuffer.putInt(INFO_ABI, ABI_VERSION);
            }
            return frameBuffer;
        }
    }

    public ByteBuffer getPreviewBuffer() {
        synchronized (lock) {
            if (previewShared == null) {
                // 640 x 640 x 4 = 1,638,400 bytes, one RGBA frame up to 640 on each side;
                // copyPreview refuses any preview larger than this capacity.
                previewShared = ByteBuffer.allocateDirect(640 * 640 * 4).order(ByteOrder.LITTLE_ENDIAN);
            }
            return previewShared;
        }
    }

    public String getLastError() {
        synchronized (lock) {
            return lastError;
        }
    }

    public int start(
            String holisticModelPath,
            int maxInferenceFps,
            int maxPreviewDimension,
            int previewFps,
            boolean mirrorPreview) {
        final int generation;
        // Clamps settings: inference fps to 1..60, preview dimension to 128..1440, preview fps to
        // 1..30; e.g. a preview dimension of 2000 becomes 1440.
        synchronized (lock) {
            // Each start takes a new generation before stopping is cleared. An init that finishes
            // after stop() or a newer start() sees a mismatch and closes what it built.
            generation = ++initGeneration;
            // Clears run state and the in-flight and face-busy counters left by an earlier run, so
            // analyze can submit from the first frame.
            stopping = false;
            paused = false;
            if (lifecycle.isDestroyed()) {
                lifecycle = new CameraLifecycle();
            }
            cameraBound = false;
            inflightCount = 0;
            faceBusy = false;
            this.maxInferenceFps = Math.max(1, Math.min(maxInferenceFps, 60));
            this.previewMaxDimension = Math.max(128, Math.min(maxPreviewDimension, 1440));
            this.previewFps = Math.max(1, Math.min(previewFps, 30));
            this.mirrorPreview = mirrorPreview;
            // Debug properties are read once per start; each getDebugProp call spawns a getprop
            // process.
            statsLog = "1".equals(getDebugProp("debug.saya.stats"));
            debugMaxHolisticFps = parseDebugInt("debug.saya.mp.maxfps");
            debugMaxDim = parseDebugInt("debug.saya.mp.maxdim");
            GpuTurn.enabled = "1".equals(getDebugProp("debug.saya.gpu.serial"));
            GpuTurn.reset();
            mpCompare = "1".equals(getDebugProp("debug.saya.mpcompare"));
            // Reports loading from the start when the face rig is wanted, before the init thread
            // reaches startFaceRig.
            faceRigState = faceRigWanted() ? FR_LOADING : FR_OFF;
            // Resets flags to FLAG_FACE_SUPPORTED alone, dropping error, paused, ready and
            // tracking bits left by an earlier run.
            flags = FLAG_FACE_SUPPORTED;
            lastError = "";
        }
        // Both shared buffers exist before init starts, so later writes find them allocated.
        getFrameBuffer();
        getPreviewBuffer();
        // The permission is checked after the reset, so a denied start leaves FLAG_ERROR and
        // lastError set for the caller to read.
        int cameraPermission = getCameraAuthorizationStatus();
        if (cameraPermission != 3) {
            setError("Camera permission not granted.");
            return START_CAMERA_PERMISSION_DENIED;
        }
        // Waits up to 20 s for an earlier init thread; after that timeout the new thread starts
        // anyway.
        Thread previous = initThread;
        if (previous != null && previous.isAlive()) {
            try {
                previous.join(20_000);
            } catch (InterruptedException ignored) {
            }
        }

        // Init failure returns quietly because initializeMediaPipe has already called setError; a
        // stale init closes what it built; otherwise the orientation listener, camera binding and
        // face rig start in that order.
        initThread = new Thread(() -> {
            int init = initializeMediaPipe(holisticModelPath);
            boolean stale;
            synchronized (lock) {
                // Stale when stop() ran or a newer start() took another generation while the model
                // was loading.
                stale = stopping || generation != initGeneration;
            }
            if (init != START_OK) {
                return;
            }
            if (stale) {
                closeLandmarkersAfterCancel();
                return;
            }
            startOrientationListener();
            startCamera();
            startFaceRig();
        }, "HolisticInit");
        initThread.start();
        return START_OK;
    }

    public void setFaceRigEnabled(boolean enabled) {
        // Enabling starts the rig now only if holistic is already loaded and not stopping;
        // otherwise the init thread's startFaceRig picks up the flag. Disabling detaches the rig
        // under the lock and closes it on its own thread, off the caller's thread.
        faceRigEnabled = enabled;
        if (enabled) {
            boolean holisticReady;
            synchronized (lock) {
                holisticReady = landmarker != null && !stopping;
                if (faceRig == null) {
                    faceRigState = faceRigWanted() ? FR_LOADING : FR_OFF;
                }
            }
            if (holisticReady) {
                startFaceRig();
            }
        } else {
            FaceRigAndroid rig;
            synchronized (lock) {
                rig = faceRig;
                faceRig = null;
                faceRigResultUptimeMs = 0;
                faceRigState = FR_OFF;
                flags &= ~FLAG_FACERIG;
            }
            if (rig != null) {
                new Thread(rig::close, "FaceRigClose").start();
            }
        }
    }

    private void startFaceRig() {
        // With the rig not wanted the state goes to FR_OFF; the rig is created outside the lock
        // and kept only if no stop began and no rig was installed meanwhile, otherwise it is
        // closed at once.
        if (!faceRigWanted()) {
            faceRigState = FR_OFF;
            return;
        }
        FaceRigAndroid rig = FaceRigAndroid.start(activity, this::onFaceRigResult);
        boolean discard;
        synchronized (lock) {
            discard = stopping || faceRig != null;
            if (!discard) {
                faceRig = rig;
            }
        }
        if (discard) {
            rig.close();
        }
    }

    private boolean faceRigWanted() {
        // debug.saya.facerig set to "on" forces the rig on and "off" forces it off; otherwise
        // faceRigEnabled decides. A value of "0" counts as unset because getDebugProp returns null
        // for it.
        String prop = getDebugProp("debug.saya.facerig");
        if ("on".equals(prop)) return true;
        return faceRigEnabled && !"off".equals(prop);
    }

    private void onFaceRigResult(long timestampMs, boolean hasShapes, float[] blendShapes) {
        // Results are ignored until the current rig is verified; a result with shapes overwrites
        // blendShapes and stamps both face times, which keeps the rig active for FACERIG_STALE_MS.
        // A result without shapes changes nothing.
        long uptimeMs = SystemClock.uptimeMillis();
        synchronized (lock) {
            if (stopping || paused) return;
            if (faceRig == null || !faceRig.isVerified()) {
                return;
            }
            if (hasShapes) {
                System.arraycopy(blendShapes, 0, this.blendShapes, 0, BLEND_COUNT);
                faceResultTimestampMs = uptimeMs;
                faceRigResultUptimeMs = uptimeMs;
                flags |= FLAG_FACERIG | FLAG_FACE_TRACKED;
            }
        }
    }

    private boolean faceRigActiveLocked(long uptimeMs) {
        // Caller holds lock. The flag is cleared lazily here: with the last rig result at 1000 ms,
        // a call at 1400 returns true and a call at 1600 clears the flag and returns false.
        if ((flags & FLAG_FACERIG) == 0) return false;
        if (uptimeMs - faceRigResultUptimeMs <= FACERIG_STALE_MS) return true;
        flags &= ~FLAG_FACERIG;
        return false;
    }

    private void closeLandmarkersAfterCancel() {
        // Used when init finishes after stop() or a newer start(); instances are detached under
        // the lock and closed outside it, and close errors are ignored.
        HolisticLandmarker closingHolistic;
        FaceLandmarker closingFace;
        FaceBlendshapeSolver closingSolver;
        FaceRigAndroid closingRig;
        synchronized (lock) {
            closingHolistic = landmarker;
            landmarker = null;
            closingFace = faceLandmarker;
            faceLandmarker = null;
            closingSolver = blendSolver;
            blendSolver = null;
            closingRig = faceRig;
            faceRig = null;
        }
        if (closingHolistic != null) {
            try {
                closingHolistic.close();
            } catch (Exception ignored) {
            }
        }
        if (closingFace != null) {
            try {
                closingFace.close();
            } catch (Exception ignored) {
            }
        }
        if (closingSolver != null) {
            try {
                closingSolver.close();
            } catch (Exception ignored) {
            }
        }
        if (closingRig != null) closingRig.close();
        Log.i(TAG, "MediaPipe init finished after stop(); instances closed");
    }

    public String getConfigSummary() {
        synchronized (lock) {
            // Example output: "config=gpu_split;init_ms=850;adpf=1;inflight=2"; adpf is 1 only
            // while a hint session is open.
            return "config=" + activeConfig
                    + ";init_ms=" + initMillis
                    + ";adpf=" + (adpfSession != null ? 1 : 0)
                    + ";inflight=" + maxInflight;
        }
    }

    public void setCapture(int fps, int maxDimension) {
        boolean restartCamera;
        synchronized (lock) {
            // Same clamps as start(); the camera is rebound only when holistic is loaded and not
            // stopping. Otherwise analyze reads previewMaxDimension on the next frame.
            maxInferenceFps = Math.max(1, Math.min(fps, 60));
            previewMaxDimension = Math.max(128, Math.min(maxDimension, 1440));
            restartCamera = landmarker != null && !stopping;
        }
        if (restartCamera) {
            startCamera();
        }
    }

    public void stop() {
        // Set first, so analyze and every result callback drop their work from here on while the
        // rest of the teardown runs.
        synchronized (lock) {
            stopping = true;
        }
        stopOrientationListener();
        // Unbinds on the main thread and waits up to 3 s; destroying the lifecycle forces start()
        // to build a new one.
        runOnMainAndWait(() -> {
            if (pendingUnbind != null) {
                mainHandler.removeCallbacks(pendingUnbind);
                pendingUnbind = null;
            }
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
            cameraBound = false;
            lifecycle.destroy();
        });
        HolisticLandmarker closingLandmarker;
        FaceLandmarker closingFaceLandmarker;
        FaceBlendshapeSolver closingSolver;
        FaceRigAndroid closingRig;
        synchronized (lock) {
            closingLandmarker = landmarker;
            landmarker = null;
            closingFaceLandmarker = faceLandmarker;
            faceLandmarker = null;
            closingSolver = blendSolver;
            blendSolver = null;
            closingRig = faceRig;
            faceRig = null;
            faceRigResultUptimeMs = 0;
            closeAdpfLocked();
            faceRigState = FR_OFF;
            if (inflightCount > 0) inflightCount--;
            GpuTurn.reset();
            faceBusy = false;
            // Clears the run and tracking bits; FLAG_MEDIAPIPE_READY, FLAG_PREVIEW_READY,
            // FLAG_PAUSED and FLAG_ERROR keep their values.
            flags &= ~(FLAG_RUNNING | FLAG_CAMERA_FRAME | FLAG_POSE_TRACKED
                    | FLAG_LEFT_HAND_TRACKED | FLAG_RIGHT_HAND_TRACKED
                    | FLAG_FACE_TRACKED | FLAG_MP_FACE_LANDMARKS
                    | FLAG_MP_COMPARE | FLAG_FACERIG);
        }
        // Closed after leaving the lock; callbacks that arrive meanwhile take the lock, see
        // stopping and return.
        if (closingLandmarker != null) {
            try {
                closingLandmarker.close();
            } catch (Exception e) {
                Log.w(TAG, "HolisticLandmarker close failed", e);
            }
        }
        if (closingFaceLandmarker != null) {
            try {
                closingFaceLandmarker.close();
            } catch (Exception e) {
                Log.w(TAG, "FaceLandmarker close failed", e);
            }
        }
        if (closingSolver != null) closingSolver.close();
        if (closingRig != null) closingRig.close();
    }

    public void setPaused(boolean shouldPause) {
        // No effect while stopping or when the state is unchanged; FLAG_PAUSED changes at once,
        // and from then on analyze and the callbacks drop work.
        synchronized (lock) {
            if (stopping || shouldPause == paused) {
                return;
            }
            paused = shouldPause;
            if (shouldPause) {
                flags |= FLAG_PAUSED;
            } else {
                flags &= ~FLAG_PAUSED;
            }
        }
        if (shouldPause) {
            // A new pause replaces any earlier pending unbind, so only one delayed unbind is ever
            // queued.
            mainHandler.post(() -> {
                if (pendingUnbind != null) {
                    mainHandler.removeCallbacks(pendingUnbind);
                }
                // Moves the lifecycle to CREATED rather than destroying it, so a later startCamera
                // can resume the same owner.
                pendingUnbind = () -> {
                    pendingUnbind = null;
                    if (cameraProvider != null) {
                        cameraProvider.unbindAll();
                    }
                    lifecycle.stop();
                    cameraBound = false;
                };
                mainHandler.postDelayed(pendingUnbind, PAUSE_UNBIND_DELAY_MS);
            });
        } else {
            mainHandler.post(() -> {
                if (pendingUnbind != null) {
                    mainHandler.removeCallbacks(pendingUnbind);
                    pendingUnbind = null;
                }
                // After a short pause the posted unbind has just been removed and the camera is
                // still bound, so nothing is rebound; startCamera runs only after a real unbind.
                if (!cameraBound) {
                    startCamera();
                }
            });
        }
    }

    public void setOrientation(int orientation) {
        // Stored as the fallback orientation; effectiveOrientation uses it only until the sensor
        // listener has settled on an angle.
        if (orientation < ORIENTATION_PORTRAIT || orientation > ORIENTATION_LANDSCAPE_RIGHT) {
            orientation = ORIENTATION_PORTRAIT;
        }
        synchronized (lock) {
            unityOrientation = orientation;
        }
    }

    public int copyLatestFrame() {
        synchronized (lock) {
            if (frameBuffer == null) {
                return 0;
            }
            long stampNow = SystemClock.uptimeMillis();
            // Compares uptimeMillis with the stored result timestamp; more than 750 ms apart
            // clears pose state, and the sequence rises only if something was cleared, so repeated
            // polls do not keep bumping it.
            if (poseTimestampMs > 0 && stampNow - poseTimestampMs > 750) {
                boolean hadPose = (flags & (FLAG_POSE_TRACKED | FLAG_MP_FACE_LANDMARKS)) != 0
                        || poseCount > 0;
                flags &= ~(FLAG_POSE_TRACKED | FLAG_MP_FACE_LANDMARKS);
                poseCount = 0;
                if (hadPose) poseSequence++;
            }
            if (handTimestampMs > 0 && stampNow - handTimestampMs > 750) {
                boolean hadHands = (flags & (FLAG_LEFT_HAND_TRACKED | FLAG_RIGHT_HAND_TRACKED)) != 0
                        || leftHandCount > 0 || rightHandCount > 0;
                flags &= ~(FLAG_LEFT_HAND_TRACKED | FLAG_RIGHT_HAND_TRACKED);
                leftHandCount = 0;
                rightHandCount = 0;
                if (hadHands) handSequence++;
            }
            // faceResultTimestampMs is on the uptime clock, so the face flag drops 500 ms after
            // the last face result from any source.
            if (faceResultTimestampMs > 0 && stampNow - faceResultTimestampMs > 500) {
                flags &= ~FLAG_FACE_TRACKED;
            }
            frameBuffer.putInt(INFO_ABI, ABI_VERSION);
            // The stored rig status bits are masked off and rebuilt below from faceRigState.
            int outFlags = flags
                    & ~(FLAG_FACERIG_LOADING | FLAG_FACERIG_READY | FLAG_FACERIG_FAILED);
            FaceRigAndroid rig = faceRig;
            // Example: a rig that has been ready for 3200 ms without verifying is promoted; one
            // ready for 1000 ms and not verified stays loading.
            if (faceRigState == FR_LOADING
                    && rig != null && rig.isReady()
                    && (rig.isVerified() || rig.msSinceReady() >= FACERIG_READY_TIMEOUT_MS)) {
                faceRigState = FR_READY;
            }
            switch (faceRigState) {
                case FR_LOADING:
                    outFlags |= FLAG_FACERIG_LOADING;
                    break;
                case FR_READY:
                    outFlags |= FLAG_FACERIG_READY;
                    break;
                case FR_FAILED:
                    outFlags |= FLAG_FACERIG_FAILED;
                    break;
                default:
                    break;
            }
            frameBuffer.putInt(INFO_FLAGS, outFlags);
            frameBuffer.putLong(INFO_FRAME_SEQ, frameSequence);
            frameBuffer.putLong(INFO_POSE_SEQ, poseSequence);
            frameBuffer.putLong(INFO_HAND_SEQ, handSequence);
            frameBuffer.putLong(INFO_FACE_SEQ, faceSequence);
            frameBuffer.putLong(INFO_PREVIEW_SEQ, previewSequence);
            frameBuffer.putLong(INFO_FRAME_TS, frameTimestampMs);
            frameBuffer.putLong(INFO_POSE_TS, poseTimestampMs);
            frameBuffer.putLong(INFO_HAND_TS, handTimestampMs);
            frameBuffer.putLong(INFO_FACE_TS, faceTimestampMs);
            frameBuffer.putInt(INFO_CAM_W, cameraWidth);
            frameBuffer.putInt(INFO_CAM_H, cameraHeight);
            frameBuffer.putInt(INFO_PREV_W, previewWidth);
            frameBuffer.putInt(INFO_PREV_H, previewHeight);
            // Reports the orientation last applied in analyze, or the setOrientation value before
            // any frame arrived.
            frameBuffer.putInt(INFO_ORIENTATION,
                    lastEffectiveOrientation != 0 ? lastEffectiveOrientation : unityOrientation);
            frameBuffer.putInt(INFO_POSE_COUNT, poseCount);
            frameBuffer.putInt(INFO_LEFT_COUNT, leftHandCount);
            frameBuffer.putInt(INFO_RIGHT_COUNT, rightHandCount);
            frameBuffer.putFloat(INFO_CAM_FPS, cameraFps);
            frameBuffer.putFloat(INFO_POSE_FPS, poseFps);
            frameBuffer.putFloat(INFO_HAND_FPS, handFps);
            frameBuffer.putFloat(INFO_LEFT_SCORE, leftHandednessScore);
            frameBuffer.putFloat(INFO_RIGHT_SCORE, rightHandednessScore);
            frameBuffer.putFloat(INFO_UPRIGHTNESS, uprightness);

            // Blocks are written in layout order with absolute puts, so the buffer's position and
            // limit are never changed.
            putFloats(frameBuffer, OFF_POSE_IMAGE, poseImage);
            putFloats(frameBuffer, OFF_POSE_WORLD, poseWorld);
            putFloats(frameBuffer, OFF_LEFT_IMAGE, leftImage);
            putFloats(frameBuffer, OFF_LEFT_WORLD, leftWorld);
            putFloats(frameBuffer, OFF_RIGHT_IMAGE, rightImage);
            putFloats(frameBuffer, OFF_RIGHT_WORLD, rightWorld);
            putFloats(frameBuffer, OFF_FACE_ARM, faceArmImage);
            putFloats(frameBuffer, OFF_BLEND, blendShapes);
            putFloats(frameBuffer, OFF_TRANSFORM, faceTransform);
            putFloats(frameBuffer, OFF_BLEND_MP, mpBlendShapes);
            // Face fps comes from the rig when it is active, else from face landmarker results,
            // else from holistic fps, since holistic results then carry the blend shapes.
            frameBuffer.putFloat(OFF_FACE_FPS,
                    ((flags & FLAG_FACERIG) != 0 && rig != null) ? rig.fps()
                            : faceLandmarker != null ? faceFpsMeasured : poseFps);
            return 1;
        }
    }

    public int getPreviewInfo() {
        // Writes 24 bytes at 3488: the sequence as 8 bytes, then width, height, byte count and
        // orientation as 4 bytes each; returns 1 once any preview has been published.
        synchronized (lock) {
            if (frameBuffer == null) {
                return 0;
            }
            frameBuffer.putLong(OFF_PREVIEW_INFO, previewSequence);
            frameBuffer.putInt(OFF_PREVIEW_INFO + 8, previewWidth);
            frameBuffer.putInt(OFF_PREVIEW_INFO + 12, previewHeight);
            frameBuffer.putInt(OFF_PREVIEW_INFO + 16, previewByteCount);
            frameBuffer.putInt(OFF_PREVIEW_INFO + 20, previewOrientation);
            return previewByteCount > 0 ? 1 : 0;
        }
    }

    public int copyPreview(long expectedSequence) {
        // Copies only when the caller passes the current preview sequence, so the pixels match the
        // header it read; returns the byte count, e.g. 921,600 for a 640x360 preview, or 0.
        synchronized (lock) {
            if (previewStaging == null || previewShared == null) {
                return 0;
            }
            if (expectedSequence != previewSequence
                    || previewByteCount <= 0
                    || previewByteCount > previewShared.capacity()) {
                return 0;
            }
            previewStaging.rewind();
            // Staging may be larger than the frame, so the limit is cut to the byte count before
            // the bulk put; clearing afterwards resets the limit to capacity for the next publish.
            previewStaging.limit(previewByteCount);
            previewShared.clear();
            previewShared.put(previewStaging);
            previewStaging.clear();
            return previewByteCount;
        }
    }

    private HolisticLandmarker landmarker;
    private boolean mpCompare;
    private int flags;
    /**
     * Stored by start() and setCapture(), clamped to 1..60.
     */
    private int maxInferenceFps = 30;
    private int previewMaxDimension = 640;
    private int previewFps = 30;
    private boolean statsLog;
    private float faceFpsMeasured;
    private long lastFaceSubmitMs;
    private long lastFaceResultUptimeMs;
    /**
     * Default of two detections in flight; debug.saya.inflight sets 1..4, and CPU holistic raises
     * it to 3 unless the property is set.
     */
    private int maxInflight = 2;
    private int inflightCount;
    /**
     * -1 until the orientation listener settles on an angle; written on the main thread and read
     * on the analysis thread.
     */
    private volatile int sensorAngle = -1;
    private volatile float sensorUprightness = 1f;
    /**
     * 0 until the first frame applies an orientation; compared with each frame's orientation to
     * detect changes.
     */
    private int lastEffectiveOrientation;
    /**
     * 16-slot ring filled at submit time and searched by frame timestamp when a result arrives,
     * giving that frame's orientation, size and submit time.
     */
    private final long[] inferenceTimestamps = new long[16];
    private final int[] inferenceOrientations = new int[16];
    private final long[] inferenceSubmitUptimes = new long[16];
    private final int[] inferenceWidths = new int[16];
    private final int[] inferenceHeights = new int[16];
    private int inferenceCursor;
    private Bitmap sourceBitmap;
    private byte[] packedRow;
    private ByteBuffer packedRows;
    /**
     * Three target bitmaps cycled, so each is redrawn only on every third frame while earlier
     * frames may still be with async detection.
     */
    private final Bitmap[] targetRing = new Bitmap[3];
    private int targetIndex;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int initializeMediaPipe(String modelPath) {
            // Steps: read the model into a buffer, order configurations, create the first
            // landmarker that works, load face geometry, then publish all instances together under
            // the lock.
            initStartUptimeMs = SystemClock.uptimeMillis();
            if (modelPath == null || modelPath.isEmpty()) {
                setError("Holistic model path is empty.");
                return START_INVALID_ARGUMENTS;
            }

            BaseOptions.Builder builderBase = BaseOptions.builder();
            // Paths that contain "!/assets/" are read through ModelCrypto from the app's assets;
            // any other path is read from disk.
            boolean usingEncryptedBundle = modelPath.indexOf("!/assets/") >= 0;
            if (!usingEncryptedBundle) {
                File modelFile = new File(modelPath);
                if (!modelFile.isFile()) {
                    setError("Holistic model missing: " + modelPath);
                    return START_MODEL_MISSING;
                }
                try (FileInputStream fis = new FileInputStream(modelFile);
                     FileChannel channel = fis.getChannel()) {
                    // Reads the whole file into a direct buffer; the int cast caps the size near 2
                    // GB, and the loop runs until the buffer is full or the channel hits end of
                    // file.
                    ByteBuffer buf = ByteBuffer.allocateDirect((int) channel.size());
                    while (buf.hasRemaining() && channel.read(buf) >= 0) {
                    }
                    // flip() sets position 0 and limit to the bytes read, which is the range
                    // MediaPipe will read.
                    buf.flip();
                    builderBase.setModelAssetBuffer(buf);
                } catch (Exception e) {
                    setError("Failed to read holistic model: " + e.getMessage());
                    return START_MODEL_MISSING;
                }
            } else {
                try {
                    builderBase.setModelAssetBuffer(ModelCrypto.readDirect(activity.getAssets(),
                            ModelCrypto.HOLISTIC_TASK));
                } catch (Exception e) {
                    setError("Failed to read holistic model: " + e.getMessage());
                    return START_MODEL_MISSING;
                }
            }

            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String savedConfig = prefs.getString(PREF_CONFIG, null);
            String[] candidates = {CONFIG_GPU_SPLIT, CONFIG_GPU_FULL, CONFIG_CPU};
            final String propConfig = getDebugProp("debug.saya.mpconfig");
            // With no forced config and a CPU-preferring device, CPU goes first and the saved
            // choice is ignored, so the device check decides the order.
            if ((propConfig == null || propConfig.isEmpty()) && prefersCpuHolistic()) {
                candidates = new String[]{CONFIG_CPU, CONFIG_GPU_SPLIT, CONFIG_GPU_FULL};
                savedConfig = null;
            }

            // Values are clamped to 1..4 and malformed text keeps the default; "0" cannot be given
            // because getDebugProp treats it as unset.
            String inflightProp = getDebugProp("debug.saya.inflight");
            if (inflightProp != null) {
                try {
                    maxInflight = Math.max(1, Math.min(4, Integer.parseInt(inflightProp)));
                } catch (NumberFormatException ignored) {
                }
            }
            Log.i(TAG, "Holistic max in-flight = " + maxInflight);
            final boolean propFaceOnGpu = "1".equals(getDebugProp("debug.saya.facegpu"));
            // The configuration that is already known, so the preference is only rewritten on change.
            final String knownConfig;
            // A forced config is the only candidate and also counts as known, so it is never
            // written to preferences; a name other than gpu_split or gpu_full takes the CPU branch
            // below.
            if (propConfig != null && !propConfig.isEmpty()) {
                candidates = new String[]{propConfig};
                Log.i(TAG, "MediaPipe config forced by debug prop: " + propConfig
                        + (propFaceOnGpu ? " (face on GPU)" : ""));
                knownConfig = propConfig;
            } else {
                // Puts the saved config first and the rest in their original order; e.g. a saved
                // gpu_full gives gpu_full, gpu_split, cpu.
                if (savedConfig != null) {
                    List<String> ordered = new ArrayList<>();
                    ordered.add(savedConfig);
                    for (String candidate : candidates) {
                        if (!candidate.equals(savedConfig)) {
                            ordered.add(candidate);
                        }
                    }
                    candidates = ordered.toArray(new String[0]);
                }
                knownConfig = savedConfig;
            }

            String winningConfig = null;
            String faceDelegateName = "none";
            HolisticLandmarker localLandmarker = null;
            FaceLandmarker localFaceLandmarker = null;
            // The loop stops at the first configuration whose landmarker is created.
            for (String config : candidates) {
                if (CONFIG_GPU_SPLIT.equals(config)) {
                    // Split mode creates holistic without blend shapes; a face landmarker is added
                    // when asked for, when comparing, or when no blend-shape solver loads.
                    localLandmarker = createLandmarker(builderBase, Delegate.GPU, false);
                    if (localLandmarker != null) {
                        boolean useTask = "1".equals(getDebugProp("debug.saya.facelandmarker"));
                        // bsCompare and bsLog are set only in this branch, so other configurations
                        // keep their previous values, false at first.
                        bsCompare = "1".equals(getDebugProp("debug.saya.bscompare"));
                        bsLog = "1".equals(getDebugProp("debug.saya.bslog"));
                        FaceBlendshapeSolver loadedSolver = FaceBlendshapeSolver.create(
                                activity.getAssets(), modelPath, BLEND_INDEX);
                        if (loadedSolver != null) {
                            synchronized (lock) {
                                blendSolver = loadedSolver;
                            }
                        }
                        boolean needTask = useTask || bsCompare || loadedSolver == null;
                        if (needTask) {
                            // The face landmarker runs on CPU unless debug.saya.facegpu is 1, and
                            // falls back to the other delegate if creation fails.
                            Delegate taskDelegate = propFaceOnGpu ? Delegate.GPU : Delegate.CPU;
                            Delegate fallbackDelegate = propFaceOnGpu ? Delegate.CPU
                                    : Delegate.GPU;
                            localFaceLandmarker =
                                    createFaceLandmarker(modelPath, taskDelegate);
                            faceDelegateName = taskDelegate.name();
                            if (localFaceLandmarker == null) {
                                localFaceLandmarker = createFaceLandmarker(modelPath,
                                        fallbackDelegate);
                                faceDelegateName = localFaceLandmarker != null
                                        ? fallbackDelegate.name() : "none";
                            }
                        }
                    }
                } else if (CONFIG_GPU_FULL.equals(config)) {
                    localLandmarker = createLandmarker(builderBase, Delegate.GPU, true);
                } else {
                    localLandmarker = createLandmarker(builderBase, Delegate.CPU, true);
                }
                if (localLandmarker != null) {
                    winningConfig = config;
                    break;
                }
                Log.w(TAG, "MediaPipe config " + config + " failed; trying next.");
            }
            // Reached only when every candidate failed; lastError already holds the last creation
            // error, which goes into the message.
            if (localLandmarker == null) {
                setError("Holistic Landmarker initialization failed: " + lastError);
                return START_HOLISTIC_INIT_FAILED;
            }
            // Preferences are written only when the winner differs from the saved or forced
            // config.
            if (!winningConfig.equals(knownConfig)) {
                prefs.edit().putString(PREF_CONFIG, winningConfig).apply();
            }
            boolean holisticGpu = !CONFIG_CPU.equals(winningConfig);
            // CPU holistic allows three detections in flight unless the property chose a value.
            if (!holisticGpu && getDebugProp("debug.saya.inflight") == null) {
                maxInflight = 3;
            }

            FaceGeometry loadedGeometry = null;
            headPoseFourPoint = "4pt".equals(getDebugProp("debug.saya.headpose"));
            if (!headPoseFourPoint) {
                try {
                    InputStream geoIn;
                    // Asset-bundle paths read the canonical geometry through ModelCrypto; disk
                    // paths read face_geometry_canonical.txt from the model's directory.
                    int marker = modelPath.indexOf("!/assets/");
                    if (marker >= 0) {
                        geoIn = new ByteArrayInputStream(
                                ModelCrypto.readBytes(activity.getAssets(),
                                        ModelCrypto.FACE_GEOMETRY));
                    } else {
                        File dir = new File(modelPath).getParentFile();
                        geoIn = new FileInputStream(new File(dir, "face_geometry_canonical.txt"));
                    }
                    // The stream is closed even if parsing throws; any failure leaves geometry
                    // null, and the four-point head solve is then used.
                    try {
                        loadedGeometry = new FaceGeometry(geoIn);
                    } finally {
                        geoIn.close();
                    }
                    Log.i(TAG, "FaceGeometry ready (head pose from MediaPipe face geometry)");
                } catch (Exception e) {
                    Log.w(TAG, "FaceGeometry unavailable, falling back to 4-point head solve: " + e);
                }
            }
            // Publishing landmarker here is what lets analyze start submitting frames and
            // setCapture and setFaceRigEnabled act.
            synchronized (lock) {
                faceGeometry = loadedGeometry;
                landmarker = localLandmarker;
                faceLandmarker = localFaceLandmarker;
                holisticOnGpu = holisticGpu;
                flags |= FLAG_MEDIAPIPE_READY;
                activeConfig = winningConfig != null ? winningConfig : "";
            }
            // Measured from the start of initializeMediaPipe and shown in getConfigSummary.
            initMillis = SystemClock.uptimeMillis() - initStartUptimeMs;
            Log.i(TAG, "MediaPipe ready: config=" + winningConfig
                    + " holistic on " + (holisticGpu ? "GPU" : "CPU")
                    + ", blend shapes via "
                    + (localFaceLandmarker != null
                    ? "FaceLandmarker(" + faceDelegateName + ")"
                    : blendSolver != null ? "Holistic mesh + blendshape MLP(CPU)"
                    : "Holistic")
                    + (bsCompare ? " [bscompare]" : "")
                    + String.format(Locale.ROOT, " (init %d ms)",
                    SystemClock.uptimeMillis() - initStartUptimeMs));
            return START_OK;
    }

    public static boolean acquireMulticastLock(Context context) {
        try {
            // Created once from the application context; returns whether the lock is held
            // afterwards, and false if no WifiManager exists or anything throws.
            if (sMulticastLock == null) {
                WifiManager wifiManager =
                        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) return false;
                sMulticastLock = wifiManager.createMulticastLock("saya_ndi");
                sMulticastLock.setReferenceCounted(false);
            }
            if (!sMulticastLock.isHeld()) {
                sMulticastLock.acquire();
            }
            return sMulticastLock.isHeld();
        } catch (Exception e) {
            Log.w(TAG, "Multicast lock acquire failed: " + e.getMessage());
            return false;
        }
    }

    public static void releaseMulticastLock() {
        try {
            if (sMulticastLock != null && sMulticastLock.isHeld()) {
                sMulticastLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    private String packageUpdateStamp() {
        // The package's lastUpdateTime as text, so every install or update yields a different GPU
        // cache token; "0" if the lookup fails.
        try {
            return Long.toString(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).lastUpdateTime);
        } catch (Exception e) {
            return "0";
        }
    }

    static boolean prefersCpuHolistic() {
        // A forced config decides first, giving true only for "cpu". Otherwise the cached answer
        // is used, or the device is checked: Qualcomm by SOC_MANUFACTURER on API 31+ or by
        // ro.hardware, plus cores whose cpuinfo_max_freq, in kHz, is at least 2,800,000.
        String prop = getDebugProp("debug.saya.mpconfig");
        if (prop != null && !prop.isEmpty()) {
            return CONFIG_CPU.equals(prop);
        }
        int cached = prefersCpuCache;
        if (cached != 0) {
            return cached > 0;
        }
        boolean qualcomm = false;
        if (Build.VERSION.SDK_INT >= 31) {
            String soc = Build.SOC_MANUFACTURER;
            qualcomm = soc != null && (soc.equalsIgnoreCase("QTI")
                    || soc.toLowerCase(Locale.ROOT).contains("qualcomm"));
        }
        if (!qualcomm) {
            String hardware = getDebugProp("ro.hardware");
            qualcomm = hardware != null && hardware.toLowerCase(Locale.ROOT).contains("qcom");
        }
        int fastCores = 0;
        File[] cpus = new File("/sys/devices/system/cpu").listFiles(
                (dir, name) -> name.matches("cpu\\d+"));
        if (cpus != null) {
            for (File cpu : cpus) {
                try (BufferedReader reader = new BufferedReader(
                        new FileReader(new File(cpu, "cpufreq/cpuinfo_max_freq")))) {
                    String line = reader.readLine();
                    if (line != null && Long.parseLong(line.trim()) >= 2_800_000L) {
                        fastCores++;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Example: a Qualcomm device with eight cores, five of which report 3,000,000 kHz, prefers
        // CPU; with four such cores it prefers GPU.
        boolean cpu = qualcomm && fastCores >= 5;
        prefersCpuCache = cpu ? 1 : -1;
        Log.i(TAG, "Holistic placement: " + (cpu ? "CPU (Snapdragon flagship)" : "GPU")
                + " (qcom=" + qualcomm + ", cores>=2.8GHz=" + fastCores + ")");
        return cpu;
    }

    static int parseDebugInt(String prop) {
        // Missing, malformed or empty values give 0, and negatives are clamped to 0, so 0 always
        // means unset.
        String v = getDebugProp(prop);
        if (v == null || v.trim().isEmpty()) return 0;
        try {
            return Math.max(0, Integer.parseInt(v.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getDebugProp(String key) {
        // Runs the getprop command; an empty value or "0" gives null, so "0" reads as unset for
        // every property, and any failure also gives null.
        try {
            Process p = new ProcessBuilder("getprop", key)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line = reader.readLine();
                String value = line != null ? line.trim() : "";
                return value.isEmpty() || value.equals("0") ? null : value;
            } finally {
                // Closes the process's pipes and ends it if it has not exited.
                p.destroy();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private BaseOptions.Builder siblingModelOptions(String modelPath, String siblingName) {
        // For a disk path the sibling sits in the same directory: "/data/m/holistic.task" with
        // "face_landmarker.task" gives "/data/m/face_landmarker.task", and a path with no slash
        // gives the bare name.
        BaseOptions.Builder builderBase = BaseOptions.builder();
        int marker = modelPath.indexOf("!/assets/");
        String entry = marker >= 0 ? modelPath.substring(marker + "!/assets/".length()) : modelPath;
        int slash = entry.lastIndexOf('/');
        String siblingEntry = (slash >= 0 ? entry.substring(0, slash + 1) : "")
                + siblingName;
        // Asset-bundle paths support only face_landmarker.task, read through ModelCrypto; any
        // other name returns null.
        if (marker >= 0) {
            if (!"face_landmarker.task".equals(siblingName)) {
                return null;
            }
            try {
                builderBase.setModelAssetBuffer(ModelCrypto.readDirect(activity.getAssets(),
                        ModelCrypto.FACE_LANDMARKER_TASK));
                return builderBase;
            } catch (Exception e) {
                Log.w(TAG, "face_landmarker.task unavailable: " + e.getMessage());
                return null;
            }
        } else {
            File sibling = new File(siblingEntry);
            if (!sibling.isFile()) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(sibling);
                 FileChannel channel = fis.getChannel()) {
                // Same full read as for the holistic model; any failure returns null and the
                // caller treats the landmarker as unavailable.
                ByteBuffer buf = ByteBuffer.allocateDirect((int) channel.size());
                while (buf.hasRemaining() && channel.read(buf) >= 0) {
                }
                buf.flip();
                builderBase.setModelAssetBuffer(buf);
            } catch (Exception e) {
                return null;
            }
            return builderBase;
        }
    }

    private FaceLandmarker createFaceLandmarker(final String modelPath, Delegate delegate) {
        // Live-stream mode for one face with blend shapes only; returns null when the sibling
        // model is missing or creation fails.
        try {
            BaseOptions.Builder base = siblingModelOptions(modelPath, "face_landmarker.task");
            if (base == null) return null;
            base.setDelegate(delegate);
            FaceLandmarker.FaceLandmarkerOptions options = FaceLandmarker.FaceLandmarkerOptions.builder()
                    .setBaseOptions(base.build())
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setNumFaces(1)
                    .setMinFaceDetectionConfidence(0.5f)
                    .setMinFacePresenceConfidence(0.5f)
                    .setMinTrackingConfidence(0.5f)
                    .setOutputFaceBlendshapes(true)
                    .setOutputFacialTransformationMatrixes(false)
                    .setResultListener(this::onFaceResult)
                    .setErrorListener(error -> {
                        // Clears faceBusy so the next frame can submit; "Packet is empty" errors
                        // are not logged.
                        synchronized (lock) {
                            faceBusy = false;
                            flags &= ~FLAG_FACE_TRACKED;
                        }
                        String m = error.getMessage() != null ? error.getMessage() : "";
                        if (!m.contains("Packet is empty")) {
                            Log.w(TAG, "Face inference failed: " + m);
                        }
                    })
                    .build();
            return FaceLandmarker.createFromOptions(activity, options);
        } catch (Exception e) {
            Log.w(TAG, "FaceLandmarker createFromOptions(" + delegate + ") failed: "
                    + e.getMessage());
            return null;
        }
    }

    private void onFaceResult(FaceLandmarkerResult result, MPImage ignored) {
        // Scores of the first face are mapped by lowercased name, and unknown names are skipped;
        // the mapping runs before taking the lock.
        final float[] mpShapes = new float[BLEND_COUNT];
        boolean hasShapes = false;
        Optional<List<List<Category>>> categories = result.faceBlendshapes();
        if (categories.isPresent() && !categories.get().isEmpty()
                && !categories.get().get(0).isEmpty()) {
            for (Category category : categories.get().get(0)) {
                Integer index = BLEND_INDEX.get(category.categoryName().toLowerCase(Locale.ROOT));
                if (index != null) {
                    mpShapes[index] = category.score();
                }
            }
            hasShapes = true;
        }
        long stampNow = SystemClock.uptimeMillis();
        synchronized (lock) {
            // faceBusy is cleared before the stopping check, so a pause does not leave the face
            // landmarker blocked.
            faceBusy = false;
            if (stopping || paused) {
                return;
            }
            // Example of the averages: a first max difference of 0.4 gives bsDiffMax 0.4, then 0.2
            // gives 0.4 x 0.9 + 0.2 x 0.1 = 0.38.
            if (bsCompare && hasShapes && solverBlendValid) {
                float maxDiff = 0f;
                float sumDiff = 0f;
                for (int i = 0; i < BLEND_COUNT; i++) {
                    float delta = Math.abs(mpShapes[i] - solverBlend[i]);
                    if (delta > maxDiff) maxDiff = delta;
                    sumDiff += delta;
                    bsChannelDiff[i] = bsChannelDiff[i] * 0.9f + delta * 0.1f;
                }
                bsDiffMax = bsDiffMax <= 0f ? maxDiff : bsDiffMax * 0.9f + maxDiff * 0.1f;
                bsDiffMean = bsDiffMean <= 0f
                        ? sumDiff / BLEND_COUNT
                        : bsDiffMean * 0.9f + (sumDiff / BLEND_COUNT) * 0.1f;
            }
            // While the face rig is active it owns blendShapes; face landmarker results then only
            // feed comparison and fps.
            if (!faceRigActiveLocked(stampNow)) {
                if (hasShapes) {
                    System.arraycopy(mpShapes, 0, blendShapes, 0, BLEND_COUNT);
                    faceResultTimestampMs = stampNow;
                    flags |= FLAG_FACE_TRACKED;
                    if (bsLog) {
                        accumulateBsLog(mpShapes);
                    }
                } else {
                    flags &= ~FLAG_FACE_TRACKED;
                }
            }
            // Example: results 40 ms apart give 25 fps; with 30 before, 30 x 0.85 + 25 x 0.15 =
            // 29.25.
            if (lastFaceResultUptimeMs > 0 && stampNow > lastFaceResultUptimeMs) {
                faceFpsMeasured = faceFpsMeasured <= 0f
                        ? 1000f / (stampNow - lastFaceResultUptimeMs)
                        : faceFpsMeasured * 0.85f
                        + (1000f / (stampNow - lastFaceResultUptimeMs)) * 0.15f;
            }
            lastFaceResultUptimeMs = stampNow;
        }
    }

    private static int[] inferenceThreadIds() {
        // Lists threads of this process by their comm name; Linux cuts names to 15 characters,
        // which is why "HolisticAnalysis" is matched as "HolisticAnalysi". Unreadable entries are
        // skipped.
        ArrayList<Integer> ids = new ArrayList<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return new int[0];
        for (File task : tasks) {
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(new File(task, "comm")))) {
                String comm = reader.readLine();
                if (comm == null) continue;
                comm = comm.trim();
                if (comm.startsWith("HolisticAnalysi")
                        || comm.startsWith("drishti")
                        || comm.startsWith("Thread-")
                        || comm.startsWith("CameraX-camerax")
                        || comm.startsWith("mediapipe")) {
                    ids.add(Integer.parseInt(task.getName()));
                }
            } catch (Exception ignored) {
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
        return result;
    }

    private void reportAdpf(long submitUptime, long resultUptime) {
        // Called under lock from onHolisticResult. Before a session exists, results are only
        // counted: attempts happen at the 3rd, 93rd and 183rd results, and the property set to
        // "off" still uses up an attempt.
        if (Build.VERSION.SDK_INT < 31) return;
        if (adpfSession == null) {
            if (adpfAttempts >= 3) return;
            if (++adpfResultCount < adpfNextAttemptAt) return;
            adpfAttempts++;
            adpfNextAttemptAt = adpfResultCount + 90;
            if ("off".equals(getDebugProp("debug.saya.adpf"))) {
                Log.i(TAG, "ADPF off (debug.saya.adpf)");
                return;
            }
            String target = getDebugProp("debug.saya.adpftarget");
            String gpu = getDebugProp("debug.saya.adpfgpu");
            try {
                // Target in milliseconds, clamped to 1..100: "16.6" gives 16,600,000 ns. A
                // malformed target also skips the GPU percent, since both parses share one try.
                if (target != null) {
                    adpfTargetNs = (long) (Math.max(1.0, Math.min(100.0,
                            Double.parseDouble(target))) * 1_000_000);
                }
                if (gpu != null) {
                    adpfGpuPercent = Math.max(0, Math.min(100, Integer.parseInt(gpu)));
                }
            } catch (NumberFormatException ignored) {
            }
            try {
                PerformanceHintManager phm =
                        activity.getSystemService(PerformanceHintManager.class);
                int[] tids = inferenceThreadIds();
                if (phm == null || tids.length == 0) {
                    Log.i(TAG, "ADPF unavailable: manager=" + (phm != null)
                            + " tids=" + tids.length);
                    return;
                }
                PerformanceHintManager.Session session =
                        phm.createHintSession(tids, adpfTargetNs);
                if (session == null) {
                    Log.i(TAG, "ADPF: createHintSession returned null");
                    return;
                }
                if (Build.VERSION.SDK_INT >= 35) {
                    // Available from API 35; asks the session not to favour power efficiency.
                    session.setPreferPowerEfficiency(false);
                }
                adpfSession = session;
                Log.i(TAG, String.format(Locale.ROOT,
                        "ADPF session: %d threads, target %.1fms, gpu share %d%%, gpu reports=%b, "
                                + "preferred rate %.1fms",
                        tids.length, adpfTargetNs / 1e6, adpfGpuPercent, adpfWork != null,
                        phm.getPreferredUpdateRateNanos() / 1e6));
            } catch (Throwable t) {
                Log.w(TAG, "ADPF init failed: " + t);
            }
            // The result that opened the session is not reported; reporting begins with the next
            // one.
            return;
        }
        // Uptime milliseconds become nanoseconds, at least 1 ms. Example: submit at 1000, result
        // at 1028, 75% GPU gives 28,000,000 total, 21,000,000 GPU and 7,000,000 CPU; on CPU the
        // GPU part is 0 and is sent as 1.
        long workNs = Math.max(1_000_000, (resultUptime - submitUptime) * 1_000_000);
        try {
            if (adpfWork != null) {
                adpfWork.setWorkPeriodStartTimestampNanos(submitUptime * 1_000_000);
                adpfWork.setActualTotalDurationNanos(workNs);
                long gpuNs = holisticOnGpu ? workNs * adpfGpuPercent / 100 : 0;
                adpfWork.setActualCpuDurationNanos(Math.max(1, workNs - gpuNs));
                adpfWork.setActualGpuDurationNanos(Math.max(1, gpuNs));
                adpfSession.reportActualWorkDuration(adpfWork);
            } else {
                adpfSession.reportActualWorkDuration(workNs);
            }
        } catch (Throwable t) {
            // Any report failure closes the session and resets the counters, so creation starts
            // over at the third result after.
            Log.w(TAG, "ADPF report failed, disabling: " + t);
            closeAdpfLocked();
        }
    }

    private void closeAdpfLocked() {
        // Caller holds lock; the counters reset too, so a new session can be tried after stop and
        // start.
        if (adpfSession != null) {
            try {
                adpfSession.close();
            } catch (Throwable ignored) {
            }
            adpfSession = null;
        }
        adpfAttempts = 0;
        adpfResultCount = 0;
        adpfNextAttemptAt = 3;
    }

    private void accumulateBsLog(float[] shapes) {
        // The first sample after a reset sets min and max; wink is blink left minus blink right,
        // e.g. 0.9 and 0.1 give 0.8 in the left-right direction.
        for (int i = 0; i < BS_LOG_CHANNELS.length; i++) {
            float value = shapes[BS_LOG_CHANNELS[i]];
            if (!bsLogHasData) {
                bsLogMin[i] = value;
                bsLogMax[i] = value;
            } else {
                if (value < bsLogMin[i]) bsLogMin[i] = value;
                if (value > bsLogMax[i]) bsLogMax[i] = value;
            }
        }
        float wink = shapes[0] - shapes[7];
        if (!bsLogHasData) {
            bsLogWinkLR = wink;
            bsLogWinkRL = -wink;
        } else {
            if (wink > bsLogWinkLR) bsLogWinkLR = wink;
            if (-wink > bsLogWinkRL) bsLogWinkRL = -wink;
        }
        bsLogHasData = true;
    }

    private float bsLogWinkLR, bsLogWinkRL;

    private String bsLogSummary() {
        // Slots 0 and 1 are the two blink channels; clearing bsLogHasData makes the next sample
        // overwrite the old ranges.
        if (!bsLogHasData) return " eyes=none";
        String message = String.format(Locale.ROOT,
                " eyes blinkL=%.2f-%.2f blinkR=%.2f-%.2f"
                        + " lookL(in/out/up/down)max=%.2f/%.2f/%.2f/%.2f"
                        + " wink(L-R/R-L)max=%.2f/%.2f",
                bsLogMin[0], bsLogMax[0], bsLogMin[1], bsLogMax[1],
                bsLogMax[2], bsLogMax[3], bsLogMax[4], bsLogMax[5],
                bsLogWinkLR, bsLogWinkRL);
        bsLogHasData = false;
        return message;
    }

    private String topChannelDiffs() {
        // Top three channels by smoothed difference.
        int i1 = -1, i2 = -1, i3 = -1;
        // A single pass keeps the three largest, shifting slots down when a larger value arrives;
        // strict comparisons keep the earlier channel on ties.
        for (int i = 0; i < BLEND_COUNT; i++) {
            float v = bsChannelDiff[i];
            if (i1 < 0 || v > bsChannelDiff[i1]) {
                i3 = i2;
                i2 = i1;
                i1 = i;
            } else if (i2 < 0 || v > bsChannelDiff[i2]) {
                i3 = i2;
                i2 = i;
            } else if (i3 < 0 || v > bsChannelDiff[i3]) {
                i3 = i;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int idx : new int[]{i1, i2, i3}) {
            if (idx < 0) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(BLEND_SHAPE_NAMES[idx])
                    .append(String.format(Locale.ROOT, "=%.2f", bsChannelDiff[idx]));
        }
        return sb.toString();
    }

    private HolisticLandmarker createLandmarker(BaseOptions.Builder builderBase, Delegate delegate,
                                                final boolean includeFaceBlendshapes) {
        try {
            // On GPU, compiled kernels are cached in the no-backup directory; the token includes
            // whether blend shapes are on and the package update stamp. If the directory cannot be
            // made, no cache options are set.
            builderBase.setDelegate(delegate);
            if (delegate == Delegate.GPU) {
                File cacheDir = new File(activity.getNoBackupFilesDir(),
                        "mp_gpu_cache");
                if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
                    String token = "holistic_" + (includeFaceBlendshapes ? "bs_" : "")
                            + packageUpdateStamp();
                    builderBase.setDelegateOptions(
                            BaseOptions.DelegateOptions.GpuOptions.builder()
                                    .setCachedKernelPath(cacheDir.getPath())
                                    .setSerializedModelDir(cacheDir.getPath())
                                    .setModelToken(token)
                                    .build());
                }
            }
            HolisticLandmarker.HolisticLandmarkerOptions options =
                    HolisticLandmarker.HolisticLandmarkerOptions.builder()
                            .setBaseOptions(builderBase.build())
                            .setRunningMode(RunningMode.LIVE_STREAM)
                            .setMinFaceDetectionConfidence(0.6f)
                            .setMinFaceSuppressionThreshold(0.3f)
                            .setMinFacePresenceConfidence(0.6f)
                            .setMinPoseDetectionConfidence(0.6f)
                            .setMinPoseSuppressionThreshold(0.3f)
                            .setMinPosePresenceConfidence(0.6f)
                            .setMinHandLandmarksConfidence(0.6f)
                            .setOutputFaceBlendshapes(includeFaceBlendshapes)
                            .setOutputPoseSegmentationMasks(false)
                            .setResultListener(this::onHolisticResult)
                            .setErrorListener(error -> {
                                // "Packet is empty" is treated as a frame with nothing found and
                                // published as an empty result; other errors give back the
                                // in-flight slot and GPU turn and record the error.
                                String m = error.getMessage() != null ? error.getMessage() : "";
                                if (m.contains("Packet is empty")) {
                                    publishEmptyResult();
                                    return;
                                }
                                synchronized (lock) {
                                    if (inflightCount > 0) inflightCount--;
                                }
                                GpuTurn.holisticDone();
                                setError("Holistic inference failed: " + m);
                            })
                            .build();
            return HolisticLandmarker.createFromOptions(activity, options);
        } catch (Exception e) {
            // Sets lastError without FLAG_ERROR; if every config fails, initializeMediaPipe adds
            // this text to its own setError message.
            synchronized (lock) {
                lastError = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            Log.w(TAG, "createFromOptions(" + delegate + ") failed", e);
            return null;
        }
    }

    private void onHolisticResult(HolisticLandmarkerResult result, MPImage ignored) {
        // The slot and GPU turn are given back before the stopping check, so a dropped result
        // still lets analyze submit again.
        GpuTurn.holisticDone();
        synchronized (lock) {
            if (inflightCount > 0) inflightCount--;
            if (stopping || paused) {
                return;
            }
        }
        long timestamp = result.timestampMs();
        // Uses the orientation recorded when this frame was submitted, so rotation matches the
        // bitmap that was analyzed.
        int orientation = inferenceOrientationFor(timestamp);
        boolean mirror = mirrorPreview;

        final float[] outPoseImage = new float[POSE_COUNT * 5];
        final float[] outPoseWorld = new float[POSE_COUNT * 5];
        final float[] outLeftImage = new float[HAND_COUNT * 5];
        final float[] outLeftWorld = new float[HAND_COUNT * 5];
        final float[] outRightImage = new float[HAND_COUNT * 5];
        final float[] outRightWorld = new float[HAND_COUNT * 5];
        final float[] outFaceArm = new float[FACE_ARM_COUNT * 5];
        final float[] outBlend = new float[BLEND_COUNT];

        List<NormalizedLandmark> posePoints = result.poseLandmarks();
        List<Landmark> poseWorldPoints = result.poseWorldLandmarks();
        List<NormalizedLandmark> leftPoints = result.leftHandLandmarks();
        List<Landmark> leftWorldPoints = result.leftHandWorldLandmarks();
        List<NormalizedLandmark> rightPoints = result.rightHandLandmarks();
        List<Landmark> rightWorldPoints = result.rightHandWorldLandmarks();
        List<NormalizedLandmark> facePoints = result.faceLandmarks();
        // Counts are clamped to the block sizes; fresh local arrays stay zero past the count, and
        // their copy clears old landmarks in the shared arrays.
        int countPose = Math.min(POSE_COUNT, posePoints.size());
        int countPoseWorld = Math.min(POSE_COUNT, poseWorldPoints.size());
        int countLeft = Math.min(HAND_COUNT, leftPoints.size());
        int countLeftWorld = Math.min(HAND_COUNT, leftWorldPoints.size());
        int countRight = Math.min(HAND_COUNT, rightPoints.size());
        int countRightWorld = Math.min(HAND_COUNT, rightWorldPoints.size());
        for (int i = 0; i < countPose; i++) {
            putNormalized(outPoseImage, i, posePoints.get(i), orientation, mirror);
        }
        for (int i = 0; i < countPoseWorld; i++) {
            putWorld(outPoseWorld, i, poseWorldPoints.get(i));
        }
        for (int i = 0; i < countLeft; i++) {
            putNormalized(outLeftImage, i, leftPoints.get(i), orientation, mirror);
        }
        for (int i = 0; i < countLeftWorld; i++) {
            putWorld(outLeftWorld, i, leftWorldPoints.get(i));
        }
        for (int i = 0; i < countRight; i++) {
            putNormalized(outRightImage, i, rightPoints.get(i), orientation, mirror);
        }
        for (int i = 0; i < countRightWorld; i++) {
            putWorld(outRightWorld, i, rightWorldPoints.get(i));
        }
        boolean faceVisible = facePoints.size() > FACE_ARM_INDICES[3];
        if (faceVisible) {
            for (int i = 0; i < FACE_ARM_COUNT; i++) {
                putNormalized(outFaceArm, i, facePoints.get(FACE_ARM_INDICES[i]),
                        orientation, mirror);
            }
        }

        int inferenceWidth;
        int inferenceHeight;
        // Sizes are 0 when the ring slot was overwritten, after 16 more submissions; both head
        // solves then fail and the transform stays all zeros.
        synchronized (lock) {
            inferenceWidth = inferenceSizeFor(timestamp, false);
            inferenceHeight = inferenceSizeFor(timestamp, true);
        }
        final float[] outTransform = new float[16];
        // The geometry-based solve comes first; the four-point solve on the same landmarks runs
        // when it fails or no geometry is loaded.
        if (!computeHeadTransformFromGeometry(facePoints, inferenceWidth, inferenceHeight, outTransform)) {
            computeHeadTransform(facePoints, mirror, inferenceWidth, inferenceHeight, outTransform);
        }
        // Holistic blend shapes exist only in configs that asked for them; otherwise the solver
        // runs when at least 478 face points are present.
        Optional<List<Category>> blend = result.faceBlendshapes();
        boolean blendValid = false;
        if (blend.isPresent() && !blend.get().isEmpty()) {
            blendValid = true;
            for (Category category : blend.get()) {
                Integer index = BLEND_INDEX.get(category.categoryName().toLowerCase(Locale.ROOT));
                if (index != null) {
                    outBlend[index] = category.score();
                }
            }
        } else {
            FaceBlendshapeSolver solver = blendSolver;
            if (solver != null && facePoints.size() >= 478) {
                blendValid = solver.solve(facePoints, inferenceWidth, inferenceHeight, outBlend);
            }
        }

        long nowUptime = SystemClock.uptimeMillis();
        synchronized (lock) {
            // Latency (moving average, weight 0.15) and the ADPF report are updated before the
            // stopping check, so every timed result counts.
            long submitUptime = inferenceSubmitUptimeFor(timestamp);
            if (submitUptime > 0) {
                float d = nowUptime - submitUptime;
                holisticLatencyMs = holisticLatencyMs <= 0f ? d : holisticLatencyMs * 0.85f + d * 0.15f;
                reportAdpf(submitUptime, nowUptime);
            }
            if (stopping || paused) {
                return;
            }
            // A result from a frame taken in an older orientation is dropped, since
            // applyOrientationChangeLocked already cleared the state for the new one.
            if (lastEffectiveOrientation != 0 && lastEffectiveOrientation != orientation) {
                return;
            }
            // Only gaps under 1 s enter the stats, and gaps over 100 ms are also counted
            // separately.
            if (statsLog && lastHolisticResultUptimeMs > 0) {
                long gap = nowUptime - lastHolisticResultUptimeMs;
                if (gap < 1000) {
                    jitSum += gap;
                    jitN++;
                    if (gap < jitMin) jitMin = gap;
                    if (gap > jitMax) jitMax = gap;
                    if (gap > 100) jitGaps++;
                }
            }
            poseFps = smoothedFps(poseFps, lastHolisticResultUptimeMs, nowUptime);
            // Hands come from the same holistic result, so their fps, timestamps and sequence move
            // with pose.
            handFps = poseFps;
            lastHolisticResultUptimeMs = nowUptime;
            poseTimestampMs = timestamp;
            handTimestampMs = timestamp;
            faceTimestampMs = timestamp;
            poseSequence++;
            handSequence++;
            faceSequence++;
            poseCount = countPose;
            leftHandCount = countLeft;
            rightHandCount = countRight;
            // 1 only when all 21 points are present; this is not a model confidence score.
            leftHandednessScore = countLeft == HAND_COUNT ? 1f : 0f;
            rightHandednessScore = countRight == HAND_COUNT ? 1f : 0f;
            System.arraycopy(outPoseImage, 0, poseImage, 0, outPoseImage.length);
            System.arraycopy(outPoseWorld, 0, poseWorld, 0, outPoseWorld.length);
            System.arraycopy(outLeftImage, 0, leftImage, 0, outLeftImage.length);
            System.arraycopy(outLeftWorld, 0, leftWorld, 0, outLeftWorld.length);
            System.arraycopy(outRightImage, 0, rightImage, 0, outRightImage.length);
            System.arraycopy(outRightWorld, 0, rightWorld, 0, outRightWorld.length);
            System.arraycopy(outFaceArm, 0, faceArmImage, 0, outFaceArm.length);
            System.arraycopy(outTransform, 0, faceTransform, 0, outTransform.length);
            // In compare mode the holistic-path blend goes to both solverBlend and the comparison
            // block, so onFaceResult can diff against it.
            if (bsCompare) {
                solverBlendValid = blendValid;
                if (blendValid) {
                    System.arraycopy(outBlend, 0, solverBlend, 0, BLEND_COUNT);
                    System.arraycopy(outBlend, 0, mpBlendShapes, 0, BLEND_COUNT);
                    flags |= FLAG_MP_COMPARE;
                } else {
                    flags &= ~FLAG_MP_COMPARE;
                }
            }
            // Active face rig: holistic blend goes only to the comparison block when mpCompare is
            // on. No face landmarker: it becomes blendShapes. With a face landmarker, onFaceResult
            // owns blendShapes.
            if (faceRigActiveLocked(nowUptime)) {
                if (mpCompare) {
                    if (blendValid) {
                        System.arraycopy(outBlend, 0, mpBlendShapes, 0, BLEND_COUNT);
                        flags |= FLAG_MP_COMPARE;
                    } else {
                        flags &= ~FLAG_MP_COMPARE;
                    }
                }
            } else if (faceLandmarker == null) {
                if (blendValid) {
                    System.arraycopy(outBlend, 0, blendShapes, 0, BLEND_COUNT);
                    faceResultTimestampMs = nowUptime;
                    flags |= FLAG_FACE_TRACKED;
                    if (bsLog) {
                        accumulateBsLog(outBlend);
                    }
                } else {
                    flags &= ~FLAG_FACE_TRACKED;
                }
            }
            // Tracked bits need complete landmark sets; a partial hand list leaves its bit clear
            // even though the points are copied.
            flags = setFlag(flags, FLAG_POSE_TRACKED, countPose == POSE_COUNT);
            flags = setFlag(flags, FLAG_LEFT_HAND_TRACKED, countLeft == HAND_COUNT);
            flags = setFlag(flags, FLAG_RIGHT_HAND_TRACKED, countRight == HAND_COUNT);
            flags = setFlag(flags, FLAG_MP_FACE_LANDMARKS, faceVisible);
        }
    }

    private void publishEmptyResult() {
        // Stamps pose, hand and face with the last submitted frame's timestamp and zeroes counts
        // and flags; landmark arrays keep their old values, and the counts of zero mark them as
        // empty.
        GpuTurn.holisticDone();
        synchronized (lock) {
            if (inflightCount > 0) inflightCount--;
            if (stopping || paused) {
                return;
            }
            poseTimestampMs = lastInferenceMs;
            handTimestampMs = lastInferenceMs;
            faceTimestampMs = lastInferenceMs;
            poseSequence++;
            handSequence++;
            faceSequence++;
            poseCount = 0;
            leftHandCount = 0;
            rightHandCount = 0;
            leftHandednessScore = 0f;
            rightHandednessScore = 0f;
            flags &= ~(FLAG_POSE_TRACKED | FLAG_LEFT_HAND_TRACKED
                    | FLAG_RIGHT_HAND_TRACKED | FLAG_FACE_TRACKED
                    | FLAG_MP_FACE_LANDMARKS);
        }
    }

    private static void putNormalized(float[] out, int index, NormalizedLandmark point, int orientation, boolean mirror) {
        // Mirror is applied before and after rotation, so in portrait the two flips cancel.
        // Example, landscape left with mirror: (0.2, 0.3) becomes x 0.8, then (0.3, 0.2), then
        // (0.7, 0.2).
        float x = point.x();
        float y = point.y();
        if (mirror) {
            x = 1f - x;
        }
        // Rotate normalized image coordinates into the device orientation.
        float outX = x;
        float outY = y;
        switch (orientation) {
            case ORIENTATION_PORTRAIT_UPSIDE_DOWN:
                outX = 1f - x;
                outY = 1f - y;
                break;
            case ORIENTATION_LANDSCAPE_LEFT:
                outX = y;
                outY = 1f - x;
                break;
            case ORIENTATION_LANDSCAPE_RIGHT:
                outX = 1f - y;
                outY = x;
                break;
        }
        if (mirror) {
            outX = 1f - outX;
        }
        int offset = index * 5;
        out[offset] = outX;
        out[offset + 1] = outY;
        out[offset + 2] = point.z();
        // Landmarks that have no visibility or presence value get 1.
        out[offset + 3] = point.visibility().orElse(1f);
        out[offset + 4] = point.presence().orElse(1f);
    }

    private static void putWorld(float[] out, int index, Landmark point) {
        // World coordinates are copied as given, with no rotation or mirroring.
        int offset = index * 5;
        out[offset] = point.x();
        out[offset + 1] = point.y();
        out[offset + 2] = point.z();
        out[offset + 3] = point.visibility().orElse(1f);
        out[offset + 4] = point.presence().orElse(1f);
    }

    private void startCamera() {
        // Runs on the main thread; getting the provider blocks that thread for up to 5 s, and
        // everything is unbound before the new analysis use case is bound.
        mainHandler.post(() -> {
            // Binding clears paused below, so a pause's pending unbind must not fire afterwards.
            if (pendingUnbind != null) {
                mainHandler.removeCallbacks(pendingUnbind);
                pendingUnbind = null;
            }
            try {
                if (cameraProvider == null) {
                    cameraProvider = ProcessCameraProvider.getInstance(activity).get(5, TimeUnit.SECONDS);
                }
                cameraProvider.unbindAll();
                // Example: a 640 budget asks for 640x360 at 16:9 or 640x480 with
                // debug.saya.cam.aspect set to 43; the closest size above, else below, is chosen.
                int captureBudget = Math.min(previewMaxDimension, INFERENCE_MAX_DIMENSION);
                boolean wide = !"43".equals(getDebugProp("debug.saya.cam.aspect"));
                int captureWidth = captureBudget;
                int captureHeight = wide ? captureBudget * 9 / 16 : captureBudget * 3 / 4;
                ResolutionSelector selector = new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(wide
                                ? AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                                : AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(new ResolutionStrategy(
                                new Size(captureWidth, captureHeight),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build();
                Log.i(TAG, "Camera capture target "
                        + captureWidth + "x" + captureHeight + (wide ? " (16:9)" : " (4:3)"));
                // RGBA output matches the row copy in analyze; keep-only-latest drops frames while
                // analysis is busy, and rotation is left at 0 because analyze rotates the pixels
                // itself.
                ImageAnalysis.Builder analysis = new ImageAnalysis.Builder()
                        .setResolutionSelector(selector)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setTargetRotation(Surface.ROTATION_0);
                try {
                    // Asks auto-exposure to hold a fixed 30 fps range; failure is only logged and
                    // binding continues.
                    new Camera2Interop.Extender<>(analysis).setCaptureRequestOption(
                            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, 30));
                } catch (Throwable t) {
                    Log.w(TAG, "Camera2 fps range not applied: " + t.getMessage());
                }
                imageAnalysis = analysis.build();
                imageAnalysis.setAnalyzer(analysisExecutor, this::analyze);
                // The lifecycle is resumed before binding, so the analysis use case becomes active
                // at once.
                lifecycle.start();
                cameraProvider.bindToLifecycle(lifecycle, CameraSelector.DEFAULT_FRONT_CAMERA, imageAnalysis);
                cameraBound = true;
                synchronized (lock) {
                    paused = false;
                    flags = (flags | FLAG_RUNNING) & ~FLAG_PAUSED;
                }
            } catch (Exception e) {
                setError("Camera start failed: " + e.getMessage());
                Log.e(TAG, "Camera start failed", e);
            }
        });
    }

    private void analyze(ImageProxy image) {
        // All early returns and exceptions still reach the finally block, which closes the image
        // so CameraX can deliver the next one.
        try {
            synchronized (lock) {
                if (stopping || paused) {
                    return;
                }
            }
            // Nanoseconds to milliseconds, forced strictly increasing because live-stream
            // detection needs rising timestamps: two frames at 1000 ms become 1000 and 1001.
            long timestamp = image.getImageInfo().getTimestamp() / 1_000_000L;
            if (timestamp <= lastFrameTimestampMs) {
                timestamp = lastFrameTimestampMs + 1;
            }
            lastFrameTimestampMs = timestamp;

            int orientation = effectiveOrientation();
            int width = image.getWidth();
            int height = image.getHeight();
            // Camera rotation minus the device angle, folded into 0..359; e.g. 90 in landscape
            // left (270) is -180, which becomes 180.
            int rotation = ((image.getImageInfo().getRotationDegrees() - deviceAngle(orientation)) % 360 + 360) % 360;
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer source = plane.getBuffer();
            int rowStride = plane.getRowStride();
            ensureSourceBitmap(width, height);
            source.rewind();
            int rowBytes = width * 4;
            // Tight rows are copied directly; padded rows are packed into packedRows first.
            // Example: width 640 with stride 2816 copies 2560 bytes from each row.
            if (rowStride == rowBytes) {
                sourceBitmap.copyPixelsFromBuffer(source);
            } else {
                if (packedRows == null || packedRows.capacity() < rowBytes * height) {
                    packedRows = ByteBuffer.allocateDirect(rowBytes * height);
                }
                packedRows.clear();
                if (packedRow == null || packedRow.length != rowBytes) {
                    packedRow = new byte[rowBytes];
                }
                for (int y = 0; y < height; y++) {
                    source.position(y * rowStride);
                    source.get(packedRow, 0, rowBytes);
                    packedRows.put(packedRow);
                }
                packedRows.rewind();
                sourceBitmap.copyPixelsFromBuffer(packedRows);
            }
            // Example: budget 640 and a 1280x720 frame give scale 0.5, and a 90-degree rotation
            // makes a 360x640 target; & ~1 rounds each side down to even, with a minimum of 2.
            int effectiveDim = Math.min(previewMaxDimension, INFERENCE_MAX_DIMENSION);
            if (debugMaxDim > 0) effectiveDim = Math.min(effectiveDim, debugMaxDim);
            float scale = Math.min(1f, effectiveDim / (float) Math.max(width, height));
            boolean rotated = rotation == 90 || rotation == 270;
            int targetWidth = Math.max(2, Math.round((rotated ? height : width) * scale) & ~1);
            int targetHeight = Math.max(2, Math.round((rotated ? width : height) * scale) & ~1);
            Bitmap target = nextTarget(targetWidth, targetHeight);
            // Moves the centre to the origin, rotates, mirrors horizontally in rotated space,
            // scales, then moves to the target's centre; filtering smooths the downscale.
            matrix.reset();
            matrix.postTranslate(-width / 2f, -height / 2f);
            matrix.postRotate(rotation);
            if (mirrorPreview) {
                matrix.postScale(-1f, 1f);
            }
            matrix.postScale(scale, scale);
            matrix.postTranslate(targetWidth / 2f, targetHeight / 2f);
            new Canvas(target).drawBitmap(sourceBitmap, matrix, paint);

            final boolean publishPreview;
            final boolean inferHolistic;
            final boolean inferFace;
            String statsLine = null;
            long nowUptimeMs = SystemClock.uptimeMillis();
            synchronized (lock) {
                // Checked again after drawing, so a stop or pause during that work drops the frame
                // before any counter changes.
                if (stopping || paused) {
                    return;
                }
                cameraFps = smoothedFps(cameraFps, frameTimestampMs, timestamp);
                frameTimestampMs = timestamp;
                frameSequence++;
                cameraWidth = width;
                cameraHeight = height;
                uprightness = sensorUprightness;
                flags |= FLAG_CAMERA_FRAME | FLAG_RUNNING;
                // The orientation change is applied before any submission, so results for older
                // frames are filtered out by orientation.
                if (lastEffectiveOrientation != orientation) {
                    applyOrientationChangeLocked(orientation);
                }
                // Example: preview fps 30 gives 1000 / 30 = 33 ms between previews, measured on
                // the frame clock.
                publishPreview = timestamp - lastPreviewMs >= Math.max(1, 1000 / previewFps);
                // Needs a loaded landmarker, a free in-flight slot, the optional debug fps cap
                // with 5 ms slack (15 fps allows 61 ms) and a GPU turn; the slot and turn are
                // taken under the lock before submitting.
                inferHolistic = landmarker != null
                        && inflightCount < maxInflight
                        && !(debugMaxHolisticFps > 0
                        && timestamp - lastInferenceMs < 1000 / debugMaxHolisticFps - 5)
                        && GpuTurn.holisticMaySubmit();
                inferFace = faceLandmarker != null && !faceBusy;
                if (publishPreview) {
                    lastPreviewMs = timestamp;
                }
                if (inferHolistic) {
                    inflightCount++;
                    GpuTurn.holisticSubmitted();
                    lastInferenceMs = timestamp;
                }
                if (inferFace) {
                    faceBusy = true;
                    lastFaceSubmitMs = timestamp;
                }
                // Every 5 s of uptime, one stats line is built under the lock and the gap window
                // is reset; the line is logged after the lock is released.
                if (statsLog && nowUptimeMs - lastStatsMs >= 5000) {
                    lastStatsMs = nowUptimeMs;
                    statsLine = String.format(Locale.ROOT,
                            "stats cam=%.1ffps holistic=%.1ffps/%.0fms(%s,inflight=%d) "
                                    + "face=%.1ffps preview=%dx%d orient=%d%s%s%s%s",
                            cameraFps, poseFps, holisticLatencyMs,
                            holisticOnGpu ? "GPU" : "CPU", maxInflight,
                            faceLandmarker != null ? faceFpsMeasured : poseFps,
                            targetWidth, targetHeight, orientation,
                            (blendSolver != null ? String.format(Locale.ROOT, " bs=%.1fms",
                                    blendSolver.solveMs()) : "")
                                    + (faceRig != null ? " " + faceRig.stats() : ""),
                            jitN > 0
                                    ? String.format(Locale.ROOT, " gap=%d/%d/%dms(>100ms:%d)",
                                    jitMin, jitSum / jitN, jitMax, jitGaps) : "",
                            bsCompare
                                    ? String.format(Locale.ROOT, " bsdiff=max%.3f/mean%.3f top=%s",
                                    bsDiffMax, bsDiffMean, topChannelDiffs()) : "",
                            bsLog ? bsLogSummary() : "");
                    jitMin = Long.MAX_VALUE;
                    jitMax = 0;
                    jitSum = 0;
                    jitN = 0;
                    jitGaps = 0;
                }
            }
            if (statsLine != null) {
                Log.i(TAG, statsLine);
            }

            if (publishPreview) {
                publishPreview(target, orientation);
            }
            // The ring entry is recorded before submitting, because the result may arrive any time
            // after detectAsync; a failed submit gives back the slot and the turn.
            if (inferHolistic) {
                recordInferenceOrientation(timestamp, orientation, targetWidth, targetHeight);
                try {
                    landmarker.detectAsync(new BitmapImageBuilder(target).build(), timestamp);
                } catch (Exception e) {
                    synchronized (lock) {
                        if (inflightCount > 0) inflightCount--;
                    }
                    GpuTurn.holisticDone();
                    setError("Holistic submission failed: " + e.getMessage());
                }
            }
            if (inferFace) {
                try {
                    faceLandmarker.detectAsync(new BitmapImageBuilder(target).build(), timestamp);
                } catch (Exception e) {
                    synchronized (lock) {
                        faceBusy = false;
                    }
                    Log.w(TAG, "Face submission failed: " + e.getMessage());
                }
            }
            // The same target bitmap also goes to AModeBodyAndroid and the face rig on every
            // frame.
            AModeBodyAndroid.submitShared(target, timestamp);
            FaceRigAndroid rig = faceRig;
            if (rig != null) {
                // A failed rig is detached only if it is still the current one; its state becomes
                // FR_FAILED on load failure or FR_FALLBACK otherwise, and it is closed outside the
                // lock.
                if (rig.isFailed()) {
                    synchronized (lock) {
                        if (faceRig == rig) {
                            faceRig = null;
                            flags &= ~FLAG_FACERIG;
                            faceRigResultUptimeMs = 0;
                            faceRigState = rig.isLoadFailed() ? FR_FAILED : FR_FALLBACK;
                        }
                    }
                    rig.close();
                } else {
                    rig.submit(target, timestamp);
                }
            }
        } catch (Exception e) {
            setError("Frame processing failed: " + e.getMessage());
            Log.e(TAG, "analyze failed", e);
        } finally {
            image.close();
        }
    }

    private void publishPreview(Bitmap bitmap, int orientation) {
        // Staging is a heap buffer of at least 640x640x4 bytes, grown when a frame is bigger; the
        // sequence rise is what lets copyPreview accept the new frame.
        int byteCount = bitmap.getWidth() * bitmap.getHeight() * 4;
        synchronized (lock) {
            if (previewStaging == null || previewStaging.capacity() < byteCount) {
                previewStaging = ByteBuffer.allocate(Math.max(byteCount, 640 * 640 * 4));
            }
            previewStaging.clear();
            bitmap.copyPixelsToBuffer(previewStaging);
            previewStaging.rewind();
            previewByteCount = byteCount;
            previewWidth = bitmap.getWidth();
            previewHeight = bitmap.getHeight();
            previewOrientation = orientation;
            previewSequence++;
            flags |= FLAG_PREVIEW_READY;
        }
    }

    private void ensureSourceBitmap(int width, int height) {
        // A new bitmap is made only when the camera frame size changes.
        if (sourceBitmap == null || sourceBitmap.getWidth() != width
                || sourceBitmap.getHeight() != height) {
            sourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    private Bitmap nextTarget(int width, int height) {
        // Advances before use, cycling slots 1, 2, 0; a slot is reallocated only when the target
        // size changes.
        targetIndex = (targetIndex + 1) % targetRing.length;
        Bitmap bitmap = targetRing[targetIndex];
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            targetRing[targetIndex] = bitmap;
        }
        return bitmap;
    }

    private void startOrientationListener() {
        // Runs on the main thread and creates at most one listener; devices that cannot detect
        // orientation never set sensorAngle.
        mainHandler.post(() -> {
            if (orientationListener != null) {
                return;
            }
            orientationListener = new OrientationEventListener(activity,
                    SensorManager.SENSOR_DELAY_UI) {
                private int candidate = -1;
                private int candidateCount;

                @Override
                public void onOrientationChanged(int degrees) {
                    if (degrees == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // Example: 130 degrees snaps to 90, off by 40, giving uprightness cos 40° ≈
                    // 0.77; 350 snaps to 0, off by 10, giving about 0.98.
                    int snapped = (((degrees + 45) / 90) % 4) * 90;
                    int diff = Math.abs(degrees - snapped);
                    if (diff > 180) {
                        diff = 360 - diff;
                    }
                    sensorUprightness = (float) Math.cos(Math.toRadians(diff));
                    // Six readings in a row at the same snapped angle are needed before
                    // sensorAngle changes.
                    if (snapped != candidate) {
                        candidate = snapped;
                        candidateCount = 0;
                    }
                    if (++candidateCount >= 6 && sensorAngle != snapped) {
                        sensorAngle = snapped;
                    }
                }
            };
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        });
    }

    private void stopOrientationListener() {
        // Posted without waiting; a listener reading that is already queued may still set
        // sensorAngle.
        mainHandler.post(() -> {
            if (orientationListener != null) {
                orientationListener.disable();
                orientationListener = null;
            }
        });
    }

    private int effectiveOrientation() {
        // Once the sensor has settled on an angle it wins; before that the value from
        // setOrientation is used.
        int angle = sensorAngle;
        if (angle >= 0) {
            return orientationFromAngle(angle);
        }
        synchronized (lock) {
            return unityOrientation;
        }
    }

    private void applyOrientationChangeLocked(int orientation) {
        // Caller holds lock. Clears tracking flags, timestamps, counts and landmark arrays and
        // resets rig tracking; blendShapes, faceTransform and the sequence counters keep their
        // values.
        lastEffectiveOrientation = orientation;
        flags &= ~(FLAG_FACE_TRACKED | FLAG_POSE_TRACKED
                | FLAG_LEFT_HAND_TRACKED | FLAG_RIGHT_HAND_TRACKED
                | FLAG_MP_FACE_LANDMARKS);
        faceTimestampMs = 0;
        poseTimestampMs = 0;
        handTimestampMs = 0;
        poseCount = 0;
        leftHandCount = 0;
        rightHandCount = 0;
        Arrays.fill(poseImage, 0f);
        Arrays.fill(poseWorld, 0f);
        Arrays.fill(leftImage, 0f);
        Arrays.fill(leftWorld, 0f);
        Arrays.fill(rightImage, 0f);
        Arrays.fill(rightWorld, 0f);
        Arrays.fill(faceArmImage, 0f);
        if (faceRig != null) {
            faceRig.resetTracking();
        }
    }

    private void recordInferenceOrientation(long timestampMs, int orientation, int width, int height) {
        // 16-slot ring; the 17th submission overwrites slot 0.
        synchronized (lock) {
            int slot = inferenceCursor % inferenceTimestamps.length;
            inferenceTimestamps[slot] = timestampMs;
            inferenceOrientations[slot] = orientation;
            inferenceSubmitUptimes[slot] = SystemClock.uptimeMillis();
            inferenceWidths[slot] = width;
            inferenceHeights[slot] = height;
            inferenceCursor++;
        }
    }

    private int inferenceSizeFor(long timestampMs, boolean height) {
        // Caller holds lock; searches linearly and returns 0 when no slot holds the timestamp.
        for (int i = 0; i < inferenceTimestamps.length; i++) {
            if (inferenceTimestamps[i] == timestampMs) {
                return height ? inferenceHeights[i] : inferenceWidths[i];
            }
        }
        return 0;
    }

    /**
     * Builds the head rotation matrix from four face mesh landmarks mapped into view space.
     */
    private static boolean computeHeadTransform(List<NormalizedLandmark> points, boolean mirror,
                                                int inferenceWidth, int inferenceHeight,
                                                float[] out) {
        // The output is zeroed first, so a failure leaves all zeros; at least 455 points are
        // needed because index 454 is read.
        Arrays.fill(out, 0f);
        if (points == null || points.size() <= 454
                || inferenceWidth <= 0 || inferenceHeight <= 0) {
            return false;
        }
        float[] p10L = viewPoint(points.get(10), mirror, inferenceWidth, inferenceHeight);
        float[] p152L = viewPoint(points.get(152), mirror, inferenceWidth, inferenceHeight);
        float[] pLeftL = viewPoint(points.get(234), mirror, inferenceWidth, inferenceHeight);
        float[] pRightL = viewPoint(points.get(454), mirror, inferenceWidth, inferenceHeight);
        return headTransformFromPoints(p10L, p152L, pLeftL, pRightL, out);
    }

    private boolean computeHeadTransformFromGeometry(List<NormalizedLandmark> points,
                                                     int inferenceWidth, int inferenceHeight,
                                                     float[] out) {
        // Runs outside the lock from the result callback and reuses the shared scratch arrays;
        // when estimate succeeds, four canonical points posed by its matrix feed the same basis
        // builder.
        FaceGeometry geometry = faceGeometry;
        if (geometry == null || points == null || points.size() < FaceGeometry.LANDMARK_COUNT
                || inferenceWidth <= 0 || inferenceHeight <= 0) {
            return false;
        }
        float[] buffer = faceGeometryInput;
        for (int i = 0; i < FaceGeometry.LANDMARK_COUNT; i++) {
            NormalizedLandmark point = points.get(i);
            buffer[i * 3] = point.x();
            buffer[i * 3 + 1] = point.y();
            buffer[i * 3 + 2] = point.z();
        }
        if (!geometry.estimate(buffer, inferenceWidth, inferenceHeight, faceGeometryMatrix)) {
            return false;
        }
        float[] p10 = new float[3];
        float[] p152 = new float[3];
        float[] pLeft = new float[3];
        float[] pRight = new float[3];
        geometry.posedPoint(faceGeometryMatrix, 10, p10);
        geometry.posedPoint(faceGeometryMatrix, 152, p152);
        geometry.posedPoint(faceGeometryMatrix, 234, pLeft);
        geometry.posedPoint(faceGeometryMatrix, 454, pRight);
        Arrays.fill(out, 0f);
        return headTransformFromPoints(p10, p152, pLeft, pRight, out);
    }

    /** Orthonormal basis from the cheek-to-cheek and chin-to-forehead axes, written into rows of a 4x4 matrix. */
    private static boolean headTransformFromPoints(float[] p10L, float[] p152L, float[] pLeftL,
                                                   float[] pRightL, float[] out) {
        // right = forward × up, flipped with forward when its z is negative, so right always has z
        // >= 0; up and forward are then rebuilt by cross products to be orthogonal. Cheeks along
        // +x and forehead along +y give the identity.
        float[] forward = sub(pRightL, pLeftL);
        float[] up = sub(p10L, p152L);
        // Any degenerate vector returns false before out is written, leaving the caller's zeros.
        if (!normalize(forward) || !normalize(up)) {
            return false;
        }
        float[] right = cross(forward, up);
        if (!normalize(right)) {
            return false;
        }
        if (right[2] < 0f) {
            forward[0] = -forward[0];
            forward[1] = -forward[1];
            forward[2] = -forward[2];
            right[0] = -right[0];
            right[1] = -right[1];
            right[2] = -right[2];
        }
        float[] orthoUp = cross(up, right);
        if (!normalize(orthoUp)) {
            return false;
        }
        float[] orthoForward = cross(right, orthoUp);
        if (!normalize(orthoForward)) {
            return false;
        }
        out[0] = orthoUp[0];
        out[1] = orthoUp[1];
        out[2] = orthoUp[2];
        out[4] = orthoForward[0];
        out[5] = orthoForward[1];
        out[6] = orthoForward[2];
        out[8] = right[0];
        out[9] = right[1];
        out[10] = right[2];
        out[15] = 1f;
        return true;
    }

    private static float[] viewPoint(NormalizedLandmark landmark, boolean mirror,
                                     int inferenceWidth, int inferenceHeight) {
        // Scales normalized coordinates to pixels and flips y and z into view space; z is scaled
        // by width, like x.
        float vx = landmark.x() * inferenceWidth;
        float vy = -landmark.y() * inferenceHeight;
        float vz = -landmark.z() * inferenceWidth;
        return new float[]{vx, vy, vz};
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    private static boolean normalize(float[] v) {
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Vectors shorter than 1e-6, or whose length is NaN, are rejected and left unchanged.
        if (length <= 1e-6f || Float.isNaN(length)) {
            return false;
        }
        v[0] /= length;
        v[1] /= length;
        v[2] /= length;
        return true;
    }

    private long inferenceSubmitUptimeFor(long timestampMs) {
        // Caller holds lock; 0 when no slot matches, which skips the latency update and the ADPF
        // report.
        for (int i = 0; i < inferenceTimestamps.length; i++) {
            if (inferenceTimestamps[i] == timestampMs) {
                return inferenceSubmitUptimes[i];
            }
        }
        return 0;
    }

    private int inferenceOrientationFor(long timestampMs) {
        // Falls back to the current orientation when the frame left the ring.
        synchronized (lock) {
            for (int i = 0; i < inferenceTimestamps.length; i++) {
                if (inferenceTimestamps[i] == timestampMs) {
                    return inferenceOrientations[i];
                }
            }
            return lastEffectiveOrientation != 0 ? lastEffectiveOrientation : unityOrientation;
        }
    }

    private static void putFloats(ByteBuffer buffer, int offset, float[] values) {
        for (int i = 0; i < values.length; i++) {
            // Absolute puts leave the buffer's position and limit untouched.
            buffer.putFloat(offset + i * Float.BYTES, values[i]);
        }
    }

    private void setError(String message) {
        // Also sets FLAG_ERROR; logging happens after the lock is released.
        synchronized (lock) {
            lastError = message != null ? message : "Unknown native tracking error";
            flags |= FLAG_ERROR;
        }
        Log.w(TAG, message);
    }

    private void runOnMainAndWait(Runnable action) {
        // Runs inline on the main thread; otherwise posts and waits up to 3 s, and after a timeout
        // returns while the action may still run later. An interrupt is restored on the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int deviceAngle(int orientation) {
        // Inverse of orientationFromAngle: landscape left is 270, landscape right 90, upside down
        // 180, and anything else 0.
        switch (orientation) {
            case ORIENTATION_LANDSCAPE_LEFT:
                return 270;
            case ORIENTATION_LANDSCAPE_RIGHT:
                return 90;
            case ORIENTATION_PORTRAIT_UPSIDE_DOWN:
                return 180;
            default:
                return 0;
        }
    }

    private static int orientationFromAngle(int angle) {
        // Any angle that is not 90, 180 or 270 counts as portrait.
        switch (angle) {
            case 90:
                return ORIENTATION_LANDSCAPE_RIGHT;
            case 180:
                return ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            case 270:
                return ORIENTATION_LANDSCAPE_LEFT;
            default:
                return ORIENTATION_PORTRAIT;
        }
    }

    private static int setFlag(int value, int flag, boolean enabled) {
        return enabled ? value | flag : value & ~flag;
    }

    private static float smoothedFps(float previous, long lastTimestampMs, long timestampMs) {
        // Moving average with weight 0.15: starting at 0, a 33 ms gap gives 30.3, then 40 ms (25)
        // gives 30.3 x 0.85 + 25 x 0.15 ≈ 29.5; an unset or non-increasing timestamp keeps the old
        // value.
        long delta = timestampMs - lastTimestampMs;
        if (lastTimestampMs <= 0 || delta <= 0) {
            return previous;
        }
        float current = 1000f / delta;
        return previous <= 0f ? current : previous * 0.85f + current * 0.15f;
    }

    public int getAbiVersion() {
        return ABI_VERSION;
    }

    /**
     * A lifecycle owned by the tracker for CameraX binding, separate from the activity's;
     * createUnsafe skips main-thread checks, so isDestroyed can also be called from start()'s
     * thread.
     */
    private static final class CameraLifecycle implements LifecycleOwner {
        private final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);

        void start() {
            // No-op once destroyed, since the registry cannot leave DESTROYED.
            if (registry.getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }
            registry.setCurrentState(Lifecycle.State.RESUMED);
        }

        void stop() {
            if (registry.getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }
            // CREATED stops the use cases bound to this owner while keeping the owner reusable.
            registry.setCurrentState(Lifecycle.State.CREATED);
        }

        void destroy() {
            // A registry that never started must pass CREATED on its way to DESTROYED.
            if (registry.getCurrentState() == Lifecycle.State.INITIALIZED) {
                registry.setCurrentState(Lifecycle.State.CREATED);
            }
            if (registry.getCurrentState() != Lifecycle.State.DESTROYED) {
                registry.setCurrentState(Lifecycle.State.DESTROYED);
            }
        }

        boolean isDestroyed() {
            return registry.getCurrentState() == Lifecycle.State.DESTROYED;
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

}
