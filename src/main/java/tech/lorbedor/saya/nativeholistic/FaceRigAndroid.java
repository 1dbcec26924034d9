/*
 * Runs a face-tracking pipeline on its own worker thread and turns camera frames into blend shape
 * values. submit() copies each frame into a locked double buffer; the loop then either runs the
 * detector (when no landmarks are tracked) or re-fits a head crop from the last landmarks. It then
 * warps the head crop, gets landmarks from the head backbone and tail, warps a taller solver crop
 * from those landmarks, and gets controls from the solver backbone and tail, which the decoder
 * turns into values. Values are clamped, passed through a temporal gate and sent to the listener
 * by finish(), which also resets state on a miss. load() must finish before frames are accepted,
 * and release() frees every native resource when the loop ends.
 */
package tech.lorbedor.saya.nativeholistic;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.gpu.GpuDelegateFactory;

/**
 * Native FaceRig: face detector -> head network (1573 landmarks) -> face
 * warp -> solver network -> 52 ARKit blend shape values.
 *
 * <p>The head and solver backbones run on fp16 TFLite GPU delegates; the
 * detector, the small tails and the decoder stay on ONNX Runtime CPU. The
 * first {@link #REAL_CHECKS} real frames are also run through CPU backbones,
 * and the GPU path gives up when the results differ by more than
 * {@link #CHECK_MAX_LANDMARK_PX} or {@link #CHECK_MAX_CONTROL}.
 *
 * Worker thread only; the render thread submits frames copy-safely.
 */
final class FaceRigAndroid implements AutoCloseable {
    private static final String TAG = "NativeHolistic";

    /**
     * Keys passed to ModelCrypto.readDirect and readBytes in load(); the tables asset is read as
     * UTF-8 text for the decoder.
     */
    private static final String DETECTOR_ASSET = "464f79ce";
    private static final String HEAD_BACKBONE_ASSET = "687e596d";
    private static final String HEAD_TAIL_ASSET = "ca7ab524";
    private static final String SOLVER_BACKBONE_ASSET = "37592adc";
    private static final String SOLVER_TAIL_ASSET = "852f84a1";
    private static final String TABLES_ASSET = "acc65578";
    /**
     * Only used here to let ModelCrypto.deletePlainCopies clear this directory before the models
     * are read.
     */
    static final String ASSET_DIR = "FaceRig";

    /** Real frames the GPU head+solver path must match CPU on. */
    private static final int REAL_CHECKS = 3;
    /** Largest allowed GPU-vs-CPU landmark difference, in head-crop pixels. */
    private static final float CHECK_MAX_LANDMARK_PX = 6f;
    /** Largest allowed GPU-vs-CPU difference of any solver control. */
    private static final float CHECK_MAX_CONTROL = 0.15f;

    /**
     * Called on the worker thread from finish(); the array passed is the shared held buffer, which
     * is overwritten on the next frame, so a listener that keeps values must copy them.
     */
    interface Listener {
        /**
         * Receives the 52 ARKit blend shape values, clamped to [0,1] and
         * temporally gated; ok is false when no face result was produced.
         */
        void onFaceRigResult(long timestampMs, boolean ok, float[] arkit);
    }

    /**
     * Detector input is a 300x300 NCHW square, the head crop a 256x256 NHWC square, and the solver
     * crop 256 wide by 512 tall.
     */
    private static final int DET_SIZE = 300;
    private static final int HEAD_SIZE = 256;
    private static final int SOLVER_W = 256;
    private static final int SOLVER_H = 512;
    /**
     * Landmarks are x,y pairs; (v + 0.5) * HEAD_SIZE turns a value from the head tail into
     * head-crop pixels.
     */
    private static final int LANDMARK_COUNT = 1573;
    private static final int HEAD_FEATURES = 2048;
    /**
     * 65536 floats, the size of the solver backbone output fed to the solver tail.
     */
    private static final int SOLVER_FEATURES = 256 * 16 * 64;
    // Landmark indices: the crop rotation follows ANGLE_A -> ANGLE_B, the
    // solver crop width follows BOX_L -> BOX_R.
    private static final int ANGLE_A = 894;
    private static final int ANGLE_B = 924;
    private static final int BOX_L = 835;
    private static final int BOX_R = 837;
    private static final float SQRT2 = 1.41421356f;

    // Scale applied to the decoded blend shapes before clamping.
    private static final float GAIN = 1.0f;

    /**
     * The detector's best face score must be strictly above 0.3 and the head tail score strictly
     * above 0.5; a NaN head score counts as a miss.
     */
    private static final float DETECT_THRESHOLD = 0.3f;
    private static final float HEAD_SCORE_THRESHOLD = 0.5f;
    // Base of the temporal gate, scaled by the multiplier picked by sensitivity.
    private static final float GATE_BASE = 0.01837f;
    /**
     * Indexed by sensitivity - 1 after clamping to 1..5; sensitivity 3 gives 1.5, so the gate
     * threshold is 0.01837 * 1.5 = 0.027555. A larger multiplier makes the held values follow more
     * slowly.
     */
    private static final float[] GATE_MULTIPLIER = {2f, 1.75f, 1.5f, 1.25f, 1.0f};

    private final int sensitivity; // 1..5; start() uses 3

    private final Context context;
    private final Listener listener;
    private Thread worker;
    /**
     * Volatile flags are written on the worker thread and read by other threads through the
     * accessors below.
     */
    private volatile boolean running;
    private volatile boolean ready;
    private volatile long readyUptimeMs;
    private volatile boolean failed;
    /** True when the failure came from loading the models, not from the
     * GPU-vs-CPU verification. */
    private volatile boolean loadFailed;
    private volatile boolean verified;
    private volatile String config = "loading";
    /**
     * Smoothed by ema() on the worker thread and only read by fps() and stats().
     */
    private float fps;
    private float msDetect, msHead, msSolver, msTotal;

    /**
     * Native resources created in load() and closed in release() at the end of the loop.
     */
    private OrtEnvironment env;
    private OrtSession detector, headTail, solverTail;
    private String detInput, headTailInput, solverTailInput;
    private Interpreter headBackbone, headCpu, solverBackbone, solverCpu;
    private GpuDelegate headGpu, solverGpu;
    private ByteBuffer headModel, solverModel;
    /**
     * Created once in load() over the direct buffers below and reused for every run; the backbones
     * write into headOut and solverOut right before each tail run.
     */
    private OnnxTensor detInTensor, headFeatTensor, solverFeatTensor;
    private ByteBuffer detIn, headIn, headOut, solverIn, solverOut;
    private MetaHumanDecoder decoder;
    /**
     * Real frames still to verify; 0 means the CPU reference is closed and no more checks run.
     */
    private int checksLeft;
    /**
     * Running maxima over all verification frames, reported in the log when the gate passes.
     */
    private float checkMaxLandmark, checkMaxControl;

    /**
     * Guards hasPending, pending and pendingTimestampMs; pending and work swap in the loop so
     * submit() draws into one bitmap while the worker reads the other.
     */
    private final Object lock = new Object();
    private boolean hasPending;
    /**
     * Volatile and set outside the lock; the worker clears it and resets its own tracking state.
     */
    private volatile boolean resetRequested;
    private Bitmap pending;
    private Bitmap work;
    private long pendingTimestampMs;

    private final Bitmap detBitmap = Bitmap.createBitmap(DET_SIZE, DET_SIZE, Bitmap.Config.ARGB_8888);
    private final Bitmap headBitmap = Bitmap.createBitmap(HEAD_SIZE, HEAD_SIZE, Bitmap.Config.ARGB_8888);
    private final Bitmap solverBitmap = Bitmap.createBitmap(SOLVER_W, SOLVER_H, Bitmap.Config.ARGB_8888);
    /**
     * Sized for the largest image, the 256x512 solver crop: 131072 pixels and 393216 floats, which
     * also covers the 300x300 detector and the 256x256 head crop.
     */
    private final int[] pixels = new int[SOLVER_W * SOLVER_H];
    private final float[] stage = new float[3 * SOLVER_W * SOLVER_H];
    /**
     * landmarks holds normalized head-crop coordinates from the head tail; points holds the same
     * landmarks in frame pixels.
     */
    private final float[] landmarks = new float[LANDMARK_COUNT * 2];
    private final float[] points = new float[LANDMARK_COUNT * 2];
    private final float[] gui = new float[MetaHumanDecoder.GUI_COUNT];
    private final float[] arkit = new float[MetaHumanDecoder.ARKIT_COUNT];
    /**
     * The gated values that the listener receives; hasHeld false means the next good frame copies
     * its values in directly.
     */
    private final float[] held = new float[MetaHumanDecoder.ARKIT_COUNT];
    private boolean hasHeld;
    /**
     * Uptime of the last good result; 0 means none, which makes the decoder assume 1/30 s.
     */
    private long lastResultUptimeMs;
    /**
     * Frames since the last head pass; while tracking, the head runs once every headInterval
     * frames (default 3, debug property 1..10).
     */
    private int headSkip;
    private int headInterval = 3;

    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Crop-to-frame affine of the current head crop, from detect() or transformFromPoints().
     */
    private final float[] affine = new float[6];
    /**
     * Scratch shared by transformFromPoints(), warp() and the solver warp; process() uses them in
     * sequence, so each result is consumed before the next call overwrites it.
     */
    private final float[] s2tTmp = new float[6];
    /**
     * Outputs of the CPU reference runs, compared element by element with landmarks and gui.
     */
    private final float[] refLandmarks = new float[LANDMARK_COUNT * 2];
    private final float[] refGui = new float[MetaHumanDecoder.GUI_COUNT];

    /**
     * Keeps the application context rather than the one passed; start() is the only caller and
     * always passes sensitivity 3.
     */
    private FaceRigAndroid(Context context, Listener listener, int sensitivity) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.sensitivity = sensitivity;
    }

    /**
     * A debug value above 0 sets the head interval, capped at 10 (20 gives 10); 0 or less keeps 3.
     * The worker runs one step above normal priority and begins with load().
     */
    static FaceRigAndroid start(Context context, Listener listener) {
        FaceRigAndroid rig = new FaceRigAndroid(context, listener, 3);
        int skip = NativeHolisticTracker.parseDebugInt(
                "debug.saya.facerig.headinterval");
        if (skip > 0) rig.headInterval = Math.min(skip, 10);
        rig.running = true;
        rig.worker = new Thread(rig::loop, "FaceRig");
        rig.worker.setPriority(Thread.NORM_PRIORITY + 1);
        rig.worker.start();
        return rig;
    }

    /**
     * ready stays true after a failure, so both checks also test failed.
     */
    boolean isReady() { return ready && !failed; }
    boolean isVerified() { return verified && !failed; }
    /** Milliseconds since the models finished loading, or -1 if they have
     * not. */
    long msSinceReady() {
        return ready ? SystemClock.uptimeMillis() - readyUptimeMs : -1L;
    }
    boolean isFailed() { return failed; }
    boolean isLoadFailed() { return loadFailed; }
    String config() { return config; }
    float fps() { return fps; }
    /**
     * For example "fr=29.5fps/31ms(tflite_gpu_fp16 det=12 head=9 solv=14)".
     */
    String stats() {
        return String.format(Locale.ROOT,
                "fr=%.1ffps/%.0fms(%s det=%.0f head=%.0f solv=%.0f)",
                fps, msTotal, config, msDetect, msHead, msSolver);
    }

    /** Copy-safe handoff from the render thread. */
    void submit(Bitmap frameArgb8888, long timestampMs) {
        // Frames before load finishes or after a failure are dropped without copying.
        if (!ready || failed) return;
        synchronized (lock) {
            // Reallocates only on a size change; because pending and work swap, each of the two
            // bitmaps is recreated once as it comes back after a resize.
            if (pending == null
                    || pending.getWidth() != frameArgb8888.getWidth()
                    || pending.getHeight() != frameArgb8888.getHeight()) {
                pending = Bitmap.createBitmap(frameArgb8888.getWidth(),
                        frameArgb8888.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // Drawing a copy lets the caller reuse its bitmap once this returns; a newer submit
            // overwrites an unprocessed frame, so only the latest frame waits.
            new Canvas(pending).drawBitmap(frameArgb8888, 0f, 0f, null);
            pendingTimestampMs = timestampMs;
            hasPending = true;
            lock.notifyAll();
        }
    }

    /** Drop the tracking point so the next frame re-runs the detector. */
    void resetTracking() {
        // Drops any queued frame now; the tracking state itself is cleared by the worker, which
        // owns it, before its next frame.
        synchronized (lock) {
            hasPending = false;
        }
        resetRequested = true;
    }

    @Override
    public void close() {
        // Clears running and wakes the worker, then waits up to 3 s for it; the join is skipped on
        // the worker itself, and release() runs on the worker when the loop exits.
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
        Thread thread = worker;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(3000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void loop() {
        try {
            // A load exception marks the rig failed, so the frame loop is skipped but release()
            // still frees whatever was created.
            load();
        } catch (Throwable error) {
            // Keep the MediaPipe face.
            Log.w(TAG, "FaceRig load failed: " + error);
            loadFailed = true;
            failed = true;
            config = "failed";
        }
        if (!failed) {
            Log.i(TAG, String.format(Locale.ROOT,
                    "FaceRig ready (%s): det %.0f head %.0f solver %.0f ms; "
                            + "blend shapes now from FaceRig, MediaPipe as fallback",
                    config, msDetect, msHead, msSolver));
            // Written before the volatile ready flag, so a thread that sees ready true also sees
            // this time.
            readyUptimeMs = SystemClock.uptimeMillis();
            ready = true;
        }
        // Exits on close() or once giveUp() sets failed after a verification mismatch.
        while (running && !failed) {
            Bitmap frame;
            long timestampMs;
            synchronized (lock) {
                while (running && !hasPending) {
                    try {
                        // Timed wait so running is rechecked at least every 500 ms even without a
                        // notify.
                        lock.wait(500L);
                    } catch (InterruptedException error) {
                        running = false;
                    }
                }
                if (!running) break;
                // Swap: the worker keeps the filled bitmap and hands the previous one back for
                // submit() to draw into.
                frame = pending;
                pending = work;
                work = frame;
                timestampMs = pendingTimestampMs;
                hasPending = false;
            }
            if (resetRequested) {
                resetRequested = false;
                // hasPoints false makes the next frame run the detector.
                hasPoints = false;
                hasHeld = false;
                decoder.reset();
            }
            try {
                process(frame, timestampMs);
            } catch (Throwable error) {
                // A failed frame must not freeze the face: clear the tracked
                // point (detector rescues next frame) and report a miss, which
                // also resets the decoder.
                Log.w(TAG, "FaceRig frame failed: " + error);
                // started 0 tells finish() not to update msTotal for this frame.
                hasPoints = false;
                finish(timestampMs, false, 0L);
            }
        }
        release();
    }

    /**
     * Creates the ONNX sessions, decoder tables, direct buffers and tensors, then the TFLite GPU
     * and CPU interpreters, and finally warms up and times each network; any exception goes to
     * loop() as a load failure.
     */
    private void load() throws Exception {
        long started = SystemClock.uptimeMillis();
        AssetManager assets = context.getAssets();
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
        opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        opts.setIntraOpNumThreads(2);
        // Runs before any model is read from assets.
        ModelCrypto.deletePlainCopies(context, ASSET_DIR);

        try {
            detector = env.createSession(ModelCrypto.readDirect(assets, DETECTOR_ASSET), opts);
            headTail = env.createSession(ModelCrypto.readDirect(assets, HEAD_TAIL_ASSET), opts);
            solverTail = env.createSession(ModelCrypto.readDirect(assets, SOLVER_TAIL_ASSET), opts);
        } finally {
            // The options are only needed while the sessions are created.
            opts.close();
        }
        // Each session is fed through its first input name only.
        detInput = detector.getInputNames().iterator().next();
        headTailInput = headTail.getInputNames().iterator().next();
        solverTailInput = solverTail.getInputNames().iterator().next();

        decoder = new MetaHumanDecoder(new String(
                ModelCrypto.readBytes(assets, TABLES_ASSET), StandardCharsets.UTF_8));

        // Sizes are in floats; direct() multiplies by 4, so solverIn holds 393216 floats in
        // 1572864 bytes.
        detIn = direct(3 * DET_SIZE * DET_SIZE);
        headIn = direct(3 * HEAD_SIZE * HEAD_SIZE);
        headOut = direct(HEAD_FEATURES);
        solverIn = direct(3 * SOLVER_W * SOLVER_H);
        solverOut = direct(SOLVER_FEATURES);
        detInTensor = OnnxTensor.createTensor(env, detIn.asFloatBuffer(),
                new long[]{1, 3, DET_SIZE, DET_SIZE});
        headFeatTensor = OnnxTensor.createTensor(env, headOut.asFloatBuffer(),
                new long[]{1, HEAD_FEATURES});
        solverFeatTensor = OnnxTensor.createTensor(env, solverOut.asFloatBuffer(),
                new long[]{1, SOLVER_FEATURES});

        // Backbones: TFLite FLOAT16 on the GPU delegate, fp32 CPU reference
        // alongside for the real-frame verification. The byte buffers must
        // outlive the interpreters.
        headModel = ModelCrypto.readDirect(assets, HEAD_BACKBONE_ASSET);
        solverModel = ModelCrypto.readDirect(assets, SOLVER_BACKBONE_ASSET);
        headGpu = gpuDelegate();
        headBackbone = gpuInterpreter(headModel, headGpu);
        solverGpu = gpuDelegate();
        solverBackbone = gpuInterpreter(solverModel, solverGpu);
        // One options object serves both CPU reference interpreters, two threads each.
        Interpreter.Options cpuOpts = new Interpreter.Options();
        cpuOpts.setNumThreads(2);
        headCpu = new Interpreter(headModel, cpuOpts);
        solverCpu = new Interpreter(solverModel, cpuOpts);

        checksLeft = REAL_CHECKS;
        config = "tflite_gpu_fp16";

        // Finite-but-meaningless inputs for warm-up and timing only; the GPU
        // path is verified later on real face crops.
        fillCheckInput(headIn, 3 * HEAD_SIZE * HEAD_SIZE);
        fillCheckInput(solverIn, 3 * SOLVER_W * SOLVER_H);
        fillCheckInput(detIn, 3 * DET_SIZE * DET_SIZE);

        // Two warm-up passes, then one timed pass per network.
        for (int i = 0; i < 2; i++) {
            runBackbone(headBackbone, headIn, headOut);
            runBackbone(solverBackbone, solverIn, solverOut);
        }
        // The head and solver timings include their ONNX tails; these first values seed the ema()
        // averages used later.
        long t0 = System.nanoTime();
        runBackbone(headBackbone, headIn, headOut);
        try (OrtSession.Result result = headTail.run(
                Collections.singletonMap(headTailInput, headFeatTensor))) {
            ((OnnxTensor) result.get(0)).getFloatBuffer().get(landmarks);
        }
        long t1 = System.nanoTime();
        runBackbone(solverBackbone, solverIn, solverOut);
        try (OrtSession.Result result = solverTail.run(
                Collections.singletonMap(solverTailInput, solverFeatTensor))) {
            ((OnnxTensor) result.get(0)).getFloatBuffer().get(gui);
        }
        long t2 = System.nanoTime();
        try (OrtSession.Result result = detector.run(
                Collections.singletonMap(detInput, detInTensor))) {
            result.get(0).getValue();
        }
        long t3 = System.nanoTime();
        msHead = (t1 - t0) / 1e6f;
        msSolver = (t2 - t1) / 1e6f;
        msDetect = (t3 - t2) / 1e6f;

        // Only the head and solver outputs are checked; the detector output is read and discarded.
        if (!finite(landmarks) || !finite(gui)) {
            throw new IllegalStateException(
                    "GPU backbone produced NaN / Inf on the check image");
        }
        Log.i(TAG, String.format(Locale.ROOT, "FaceRig models loaded in %d ms (%s)",
                SystemClock.uptimeMillis() - started, config));
    }

    /**
     * Precision loss enables fp16 compute; the debug property accepts "gl" or "cl", and any other
     * value, including none, leaves the backend choice to the delegate.
     */
    private GpuDelegate gpuDelegate() {
        GpuDelegate.Options options = new GpuDelegate.Options();
        options.setPrecisionLossAllowed(true); // fp16 compute
        options.setInferencePreference(GpuDelegate.Options.INFERENCE_PREFERENCE_SUSTAINED_SPEED);
        // A debug property can force the OpenGL or OpenCL backend; otherwise
        // the delegate chooses.
        String backend = NativeHolisticTracker.getDebugProp("debug.saya.amode.lm.backend");
        if ("gl".equals(backend)) {
            options.setForceBackend(GpuDelegateFactory.Options.GpuBackend.OPENGL);
        } else if ("cl".equals(backend)) {
            options.setForceBackend(GpuDelegateFactory.Options.GpuBackend.OPENCL);
        }
        return new GpuDelegate(options);
    }

    /**
     * One CPU thread, because the delegate takes the supported operations.
     */
    private static Interpreter gpuInterpreter(ByteBuffer model, GpuDelegate delegate) {
        Interpreter.Options options = new Interpreter.Options();
        options.addDelegate(delegate);
        options.setNumThreads(1);
        return new Interpreter(model, options);
    }

    /**
     * Rewinds before so the run sees the buffers from position 0, and after so later float views
     * and tensor reads start at 0 too.
     */
    private static void runBackbone(Interpreter backbone, ByteBuffer in, ByteBuffer out) {
        ((Buffer) in).rewind();
        ((Buffer) out).rewind();
        backbone.run(in, out);
        ((Buffer) in).rewind();
        ((Buffer) out).rewind();
    }

    /**
     * Interpreters are closed before the delegates they use; each close is wrapped so one failure
     * does not skip the rest, and the fields are nulled afterwards.
     */
    private void release() {
        if (headBackbone != null) {
            try {
                headBackbone.close();
            } catch (Throwable ignored) {
            }
        }
        if (solverBackbone != null) {
            try {
                solverBackbone.close();
            } catch (Throwable ignored) {
            }
        }
        if (headGpu != null) {
            try {
                headGpu.close();
            } catch (Throwable ignored) {
            }
        }
        if (solverGpu != null) {
            try {
                solverGpu.close();
            } catch (Throwable ignored) {
            }
        }
        closeCpuReference();
        for (OnnxTensor tensor : new OnnxTensor[]{detInTensor, headFeatTensor, solverFeatTensor}) {
            if (tensor != null) {
                tensor.close();
            }
        }
        for (OrtSession session : new OrtSession[]{detector, headTail, solverTail}) {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
            }
        }
        solverBackbone = headBackbone = null;
        solverGpu = headGpu = null;
        detector = headTail = solverTail = null;
        detInTensor = headFeatTensor = solverFeatTensor = null;
        headModel = solverModel = null;
    }

    /**
     * Also zeroes checksLeft, so process() never calls a check on closed interpreters.
     */
    private void closeCpuReference() {
        if (headCpu != null) {
            try {
                headCpu.close();
            } catch (Throwable ignored) {
            }
        }
        if (solverCpu != null) {
            try {
                solverCpu.close();
            } catch (Throwable ignored) {
            }
        }
        headCpu = solverCpu = null;
        checksLeft = 0;
    }

    /**
     * Detects or re-fits the head crop, runs the head pass when due, always runs the solver, then
     * decodes, clamps and gates the result; every exit either reports through finish() or, after a
     * failed check, returns without reporting.
     */
    private void process(Bitmap frame, long timestampMs) throws OrtException {
        long started = System.nanoTime();
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();

        boolean refreshed = false;
        if (!hasPoints) {
            if (!detect(frame, frameWidth, frameHeight, affine)) {
                finish(timestampMs, false, started);
                return;
            }
            // A detector box always needs a head pass.
            refreshed = true;
        } else if (++headSkip >= headInterval) {
            // Re-fit the head crop from its own last landmarks; the solver
            // warp below always re-fits from the ones in points[].
            if (!transformFromPoints(HEAD_SIZE, HEAD_SIZE, false, affine)) {
                hasPoints = false;
                finish(timestampMs, false, started);
                return;
            }
            refreshed = true;
        }

        long afterDet = System.nanoTime();
        if (refreshed) {
            headSkip = 0;
            float score;
            // warp() inverts affine to sample the frame into the 256x256 crop.
            warp(frame, headBitmap, affine);
            toTensorNhwc(headBitmap, headIn);
            runBackbone(headBackbone, headIn, headOut);
            try (OrtSession.Result result = headTail.run(
                    Collections.singletonMap(headTailInput, headFeatTensor))) {
                ((OnnxTensor) result.get(0)).getFloatBuffer().get(landmarks);
                score = ((OnnxTensor) result.get(1)).getFloatBuffer().get(0);
            }
            // Verify BEFORE trusting anything from this frame: during the
            // gate the GPU answer must agree with CPU or the rig gets no
            // frames at all.
            if (checksLeft > 0 && !checkHeadAgainstCpu()) {
                return;
            }
            if (!(score > HEAD_SCORE_THRESHOLD)) {
                hasPoints = false;
                finish(timestampMs, false, started);
                return;
            }
            // Global coordinates for the next frame's re-centering.
            for (int i = 0; i < LANDMARK_COUNT; i++) {
                float sx = (landmarks[2 * i] + 0.5f) * HEAD_SIZE;
                float sy = (landmarks[2 * i + 1] + 0.5f) * HEAD_SIZE;
                points[2 * i] = affine[0] * sx + affine[1] * sy + affine[2];
                points[2 * i + 1] = affine[3] * sx + affine[4] * sy + affine[5];
            }
            hasPoints = true;
        }

        long afterHead = System.nanoTime();
        // The solver warp is re-fitted from points[] on every frame.
        if (!transformFromPointsS2T(SOLVER_W, SOLVER_H, true, s2tTmp)) {
            hasPoints = false;
            finish(timestampMs, false, started);
            return;
        }
        warpS2T(frame, solverBitmap, s2tTmp);
        toTensorNhwc(solverBitmap, solverIn);
        runBackbone(solverBackbone, solverIn, solverOut);
        try (OrtSession.Result result = solverTail.run(
                Collections.singletonMap(solverTailInput, solverFeatTensor))) {
            ((OnnxTensor) result.get(0)).getFloatBuffer().get(gui);
        }
        if (checksLeft > 0 && !checkSolverAgainstCpu()) {
            return;
        }
        long afterSolver = System.nanoTime();

        // Example: a 40 ms gap gives dt 0.04 and a rate of 25; a 0 ms gap gives dt 0.001 and a
        // rate of 1000.
        long nowMs = SystemClock.uptimeMillis();
        // Without a previous good result, dt is assumed to be 1/30 s. Otherwise it is the real
        // gap, with a floor of 1 ms so the decoder never receives an infinite rate. The decoder
        // takes the frame rate, 1 / dt.
        double dt = lastResultUptimeMs > 0
                ? Math.max(1e-3, (nowMs - lastResultUptimeMs) / 1000.0) : 1.0 / 30.0;
        decoder.decode(gui, 1.0 / dt, arkit);
        // Scale and clamp the decoded values to [0,1].
        for (int i = 0; i < arkit.length; i++) {
            arkit[i] = Math.max(0f, Math.min(1f, arkit[i] * GAIN));
        }
        // Temporal gate: the mean per-channel change, relative to the
        // sensitivity-scaled base, sets how far the held values move toward
        // this frame; small changes barely move them.
        float delta = 0f;
        for (int i = 0; i < arkit.length; i++) {
            if (hasHeld) {
                delta += Math.abs(arkit[i] - held[i]);
            }
        }
        if (!hasHeld) {
            System.arraycopy(arkit, 0, held, 0, arkit.length);
            hasHeld = true;
        } else {
            float threshold = GATE_BASE
                    * GATE_MULTIPLIER[Math.min(Math.max(sensitivity, 1), 5) - 1];
            float alpha = Math.min(1f, delta / arkit.length / threshold);
            for (int i = 0; i < arkit.length; i++) {
                held[i] += alpha * (arkit[i] - held[i]);
            }
        }
        // msHead only averages frames that ran the head, so skipped frames do not pull it toward
        // zero; during verification msSolver also includes the CPU check.
        if (refreshed) {
            msHead = ema(msHead, (afterHead - afterDet) / 1e6f);
        }
        msSolver = ema(msSolver, (afterSolver - afterHead) / 1e6f);
        finish(timestampMs, true, started);
    }

    /**
     * True while points[] holds landmarks from the last accepted head pass; false forces the
     * detector on the next frame.
     */
    private boolean hasPoints;

    /**
     * On success updates fps; for example fps 30 and a 25 ms gap give an instant 40 and fps 31.5.
     * A miss zeroes held, so the listener gets zeros with ok false, and clears the decoder and
     * timing state.
     */
    private void finish(long timestampMs, boolean ok, long started) {
        long nowMs = SystemClock.uptimeMillis();
        if (ok) {
            // The nowMs check avoids dividing by zero when two results land in the same
            // millisecond.
            if (lastResultUptimeMs > 0 && nowMs > lastResultUptimeMs) {
                float instant = 1000f / (nowMs - lastResultUptimeMs);
                fps = fps <= 0f ? instant : fps * 0.85f + instant * 0.15f;
            }
            lastResultUptimeMs = nowMs;
        } else {
            // Lost face: the decoder's filters must converge from scratch on
            // the next frame.
            Arrays.fill(held, 0f);
            hasHeld = false;
            lastResultUptimeMs = 0;
            decoder.reset();
        }
        if (started != 0) {
            msTotal = ema(msTotal, (System.nanoTime() - started) / 1e6f);
        }
        listener.onFaceRigResult(timestampMs, ok, held);
    }

    /**
     * Runs the CPU backbone on the same headIn; this overwrites headOut, but the GPU landmarks
     * were already copied out.
     */
    private boolean checkHeadAgainstCpu() {
        // CPU fp32 reference through the identical ONNX tail.
        runBackbone(headCpu, headIn, headOut);
        float[] ref = refLandmarks;
        try (OrtSession.Result result = headTail.run(
                Collections.singletonMap(headTailInput, headFeatTensor))) {
            ((OnnxTensor) result.get(0)).getFloatBuffer().get(ref);
        } catch (OrtException error) {
            // Returning true lets the frame go on with the GPU landmarks.
            return true; // CPU tail trouble must not be blamed on the GPU
        }
        float maxDiff = 0f;
        for (int i = 0; i < ref.length; i++) {
            // Normalized differences are scaled to head-crop pixels: 0.02 gives 5.12 px and
            // passes, 0.03 gives 7.68 px and fails. NaN or infinite differences force a failure.
            float diff = Math.abs(ref[i] - landmarks[i]) * HEAD_SIZE;
            if (!(diff <= Float.MAX_VALUE)) {
                maxDiff = Float.POSITIVE_INFINITY;
                break;
            }
            maxDiff = Math.max(maxDiff, diff);
        }
        checkMaxLandmark = Math.max(checkMaxLandmark, maxDiff);
        if (maxDiff > CHECK_MAX_LANDMARK_PX) {
            giveUp(String.format(Locale.ROOT,
                    "head landmarks differ from CPU by %.1f px", maxDiff));
            return false;
        }
        return true;
    }

    /**
     * Only this check counts down checksLeft, and it runs on every frame while the gate is open;
     * with interval 3, the three gated frames include just one head comparison.
     */
    private boolean checkSolverAgainstCpu() {
        runBackbone(solverCpu, solverIn, solverOut);
        float[] ref = refGui;
        try (OrtSession.Result result = solverTail.run(
                Collections.singletonMap(solverTailInput, solverFeatTensor))) {
            ((OnnxTensor) result.get(0)).getFloatBuffer().get(ref);
        } catch (OrtException error) {
            return true;
        }
        float maxDiff = 0f;
        for (int i = 0; i < ref.length; i++) {
            float diff = Math.abs(ref[i] - gui[i]);
            if (!(diff <= Float.MAX_VALUE)) {
                maxDiff = Float.POSITIVE_INFINITY;
                break;
            }
            maxDiff = Math.max(maxDiff, diff);
        }
        checkMaxControl = Math.max(checkMaxControl, maxDiff);
        if (maxDiff > CHECK_MAX_CONTROL) {
            giveUp(String.format(Locale.ROOT,
                    "solver controls differ from CPU by %.3f", maxDiff));
            return false;
        }
        // The gate passes on the third successful solver check, after which the CPU interpreters
        // are closed and verified is set.
        if (--checksLeft == 0) {
            Log.i(TAG, String.format(Locale.ROOT,
                    "FaceRig GPU fp16 verified on %d real frames: landmarks max %.2f px, "
                            + "controls max %.4f vs CPU",
                    REAL_CHECKS, checkMaxLandmark, checkMaxControl));
            // Gate passed: the CPU reference leaves the hot path for good.
            closeCpuReference();
            verified = true;
        }
        return true;
    }

    /**
     * Sets failed, which stops the loop, so no further frames are processed or reported.
     */
    private void giveUp(String reason) {
        // Permanent: the rig stays off for the rest of the run.
        Log.w(TAG, "FaceRig GPU fp16 unreliable (" + reason
                + "); keeping MediaPipe blend shapes");
        failed = true;
        config = "failed";
        hasPoints = false;
    }

    // --- detector ---

    private boolean detect(Bitmap frame, int frameWidth, int frameHeight, float[] output)
            throws OrtException {
        long t0 = System.nanoTime();
        // Stretch the frame to the detector square.
        matrix.reset();
        // Stretches without keeping the aspect ratio; boxes come back normalized per axis, so
        // multiplying by frame width and height maps them back.
        matrix.setScale(DET_SIZE / (float) frameWidth, DET_SIZE / (float) frameHeight);
        Canvas canvas = new Canvas(detBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(frame, matrix, paint);
        toTensorNchw(detBitmap, detIn);

        int count;
        float bestScore, x0, y0, x1, y1;
        try (OrtSession.Result result = detector.run(
                Collections.singletonMap(detInput, detInTensor))) {
            FloatBuffer scores = ((OnnxTensor) result.get(0)).getFloatBuffer();
            FloatBuffer boxes = ((OnnxTensor) result.get(1)).getFloatBuffer();
            // Scores are pairs per candidate, boxes four values per candidate read as x0, y0, x1,
            // y1; bestScore starts at 0, so all-zero scores select nothing.
            count = scores.remaining() / 2;
            int best = -1;
            bestScore = 0f;
            for (int i = 0; i < count; i++) {
                float score = scores.get(2 * i + 1); // class 1 = face
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
            if (best >= 0) {
                x0 = boxes.get(4 * best);
                y0 = boxes.get(4 * best + 1);
                x1 = boxes.get(4 * best + 2);
                y1 = boxes.get(4 * best + 3);
            } else {
                y0 = x0 = y1 = x1 = 0f;
            }
        }
        msDetect = ema(msDetect, (System.nanoTime() - t0) / 1e6f);
        if (count <= 0 || bestScore <= DETECT_THRESHOLD) {
            return false;
        }

        // Raise the box top by a third of its height, take the diagonal
        // scaled by 256/192 as the crop side and center the square crop on
        // the box.
        float top = y0 - (y1 - y0) * 0.33f;
        // Example on 640x480 with box x 0.4 to 0.6 and y 0.3 to 0.6: top 0.201, width 128 px,
        // height 191.52 px, diagonal 230.36, side 307.15. That gives scale 1.1998, offset x 166.43
        // and offset y 38.67.
        float widthPx = (x1 - x0) * frameWidth;
        float heightPx = (y1 - top) * frameHeight;
        float side = (float) Math.sqrt(widthPx * widthPx + heightPx * heightPx)
                * HEAD_SIZE / 192f;
        // output: crop-to-frame affine; warp() inverts it.
        output[0] = side / HEAD_SIZE;
        output[1] = 0f;
        output[2] = x0 * frameWidth + widthPx * 0.5f - side * 0.5f;
        output[3] = 0f;
        output[4] = output[0];
        output[5] = top * frameHeight + heightPx * 0.5f - side * 0.5f;
        return true;
    }

    /** Frame-to-crop affine for a width x height crop aligned on the tracked
     * points; false if the points give no usable size. */
    private boolean transformFromPointsS2T(int width, int height, boolean softRescale, float[] out) {
        float eyeCX = points[2 * ANGLE_A], eyeCY = points[2 * ANGLE_A + 1];
        float eyeAX = points[2 * ANGLE_B], eyeAY = points[2 * ANGLE_B + 1];
        double angle = -(float) Math.atan2(eyeAY - eyeCY, eyeAX - eyeCX);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);

        float centerX, centerY, scale;
        // With softRescale, the crop spans the BOX_L..BOX_R width plus 8% on each side, and its
        // center sits below the landmarks' mean rotated y by (1.65 − 0.83) / 2 of that width
        // (floors applied). Example: width 100 gives pad 8, span 116 and scale 256 / 116 ≈ 2.207,
        // so the 512-pixel height covers about 232 units.
        if (softRescale) {
            float lx = points[2 * BOX_L], ly = points[2 * BOX_L + 1];
            float rx = points[2 * BOX_R], ry = points[2 * BOX_R + 1];
            float l0 = cos * lx - sin * ly;
            float r0 = cos * rx - sin * ry;
            float mid = (rx * sin + ry * cos + (lx * sin + ly * cos)) * 0.5f;
            float sideX = r0 - l0;
            if (sideX <= 1e-6f) {
                return false;
            }
            float pad = (float) Math.floor(0.08f * sideX);
            float up = (float) Math.floor(0.83f * sideX);
            float down = (float) Math.floor(sideX * 1.65f);
            float left = l0 - pad;
            float right = r0 + pad;
            centerX = (left + right) * 0.5f;
            centerY = (mid - up + (mid + down)) * 0.5f;
            scale = width / (right - left);
        } else {
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < LANDMARK_COUNT; i++) {
                float x = points[2 * i], y = points[2 * i + 1];
                float rx = cos * x - sin * y;
                float ry = sin * x + cos * y;
                if (rx < minX) {
                    minX = rx;
                }
                if (rx > maxX) {
                    maxX = rx;
                }
                if (ry < minY) {
                    minY = ry;
                }
                if (ry > maxY) {
                    maxY = ry;
                }
            }
            centerX = (minX + maxX) * 0.5f;
            centerY = (minY + maxY) * 0.5f;
            float sideX = maxX - minX, sideY = maxY - minY;
            float scaleBase = (float) Math.sqrt(sideX * sideX + sideY * sideY)
                    * HEAD_SIZE / 192f;
            if (scaleBase <= 1e-6f) {
                return false;
            }
            scale = width / scaleBase;
        }
        // Rotates, scales, then moves the rotated center (centerX, centerY) to (width/2, height/2)
        // in the crop.
        out[0] = cos * scale;
        out[1] = -sin * scale;
        out[2] = width * 0.5f - centerX * scale;
        out[3] = sin * scale;
        out[4] = cos * scale;
        out[5] = height * 0.5f - centerY * scale;
        return true;
    }

    /**
     * Returns the inverse, crop-to-frame, which is the form process() keeps in affine and warp()
     * expects; uses s2tTmp as scratch.
     */
    private boolean transformFromPoints(int width, int height, boolean softRescale, float[] out) {
        if (!transformFromPointsS2T(width, height, softRescale, s2tTmp)) {
            return false;
        }
        return invert(s2tTmp, out);
    }

    /** Invert a 2x3 affine; false if it is singular. */
    private static boolean invert(float[] t, float[] out) {
        // For the rotate-and-scale matrices built here the determinant is the squared scale, so
        // only a scale near zero is rejected.
        float det = t[0] * t[4] - t[1] * t[3];
        if (Math.abs(det) < 1e-12f) {
            return false;
        }
        float a = t[4] / det, b = -t[1] / det;
        float c = -t[3] / det, d = t[0] / det;
        out[0] = a;
        out[1] = b;
        out[2] = -(a * t[2] + b * t[5]);
        out[3] = c;
        out[4] = d;
        out[5] = -(c * t[2] + d * t[5]);
        return true;
    }

    /** Warp source into target with the inverse of a crop-to-frame affine. */
    private void warp(Bitmap source, Bitmap target, float[] t) {
        // Overwrites s2tTmp; on a singular affine the target is left black.
        float[] inv = s2tTmp;
        if (!invert(t, inv)) {
            new Canvas(target).drawColor(Color.BLACK);
            return;
        }
        warpS2T(source, target, inv);
    }

    private void warpS2T(Bitmap source, Bitmap target, float[] inv) {
        // Half-pixel compensation between pixel-center and pixel-corner
        // sampling.
        float originX = inv[2] + 0.5f - (inv[0] + inv[1]) * 0.5f;
        float originY = inv[5] + 0.5f - (inv[3] + inv[4]) * 0.5f;
        matrix.reset();
        matrix.setValues(new float[]{
                inv[0], inv[1], originX,
                inv[3], inv[4], originY,
                0f, 0f, 1f
        });
        Canvas canvas = new Canvas(target);
        // Areas outside the frame stay black, which the tensor fill turns into -0.7071 (backbones)
        // or -0.9922 (detector).
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(source, matrix, paint);
    }

    // --- tensor fill: backbones get c * SQRT2 / 255 - SQRT2 / 2, the
    // detector gets (c - 127) / 128

    private void toTensorNhwc(Bitmap bitmap, ByteBuffer out) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int count = width * height;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] buf = stage;
        int index = 0;
        for (int p = 0; p < count; p++) {
            int color = pixels[p];
            buf[index] = ((color >> 16) & 0xff) * 0.0055459356f - 0.70710677f;
            buf[index + 1] = ((color >> 8) & 0xff) * 0.0055459356f - 0.70710677f;
            buf[index + 2] = (color & 0xff) * 0.0055459356f - 0.70710677f;
            index += 3;
        }
        ((Buffer) out).rewind();
        out.asFloatBuffer().put(buf, 0, count * 3);
        ((Buffer) out).rewind();
    }

    /**
     * Writes separate R, G and B planes; 0 maps to -0.9922, 127 to 0 and 255 to 1.0.
     */
    private void toTensorNchw(Bitmap bitmap, ByteBuffer out) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int count = width * height;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] buf = stage;
        for (int p = 0; p < count; p++) {
            int color = pixels[p];
            buf[p] = ((color >> 16) & 0xff) * 0.0078125f - 0.9921875f;
            buf[count + p] = ((color >> 8) & 0xff) * 0.0078125f - 0.9921875f;
            buf[2 * count + p] = (color & 0xff) * 0.0078125f - 0.9921875f;
        }
        ((Buffer) out).rewind();
        out.asFloatBuffer().put(buf, 0, count * 3);
        ((Buffer) out).rewind();
    }

    /**
     * Absolute puts leave the position untouched; the two sines keep every value within ±0.7.
     */
    private static void fillCheckInput(ByteBuffer buffer, int floats) {
        ((Buffer) buffer).rewind();
        FloatBuffer image = buffer.asFloatBuffer();
        for (int i = 0; i < floats; i++) {
            image.put(i, (float) (0.5 * Math.sin(i * 0.013) + 0.2 * Math.sin(i * 0.0007)));
        }
        ((Buffer) buffer).rewind();
    }

    /**
     * NaN fails both comparisons and an infinity fails one of them.
     */
    private static boolean finite(float[] values) {
        for (float value : values) {
            if (!(value <= Float.MAX_VALUE) || !(value >= -Float.MAX_VALUE)) {
                return false;
            }
        }
        return true;
    }

    // --- helpers ---

    private static ByteBuffer direct(int floats) {
        // Native byte order so the float views written from Java hold the values the native
        // inference code reads.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder());
    }

    /**
     * A current value of 0 or less means unset, so the first sample is taken as is; otherwise the
     * sample gets 15%, e.g. 20 and 30 give 21.5.
     */
    private static float ema(float current, float sample) {
        return current <= 0 ? sample : current * 0.85f + sample * 0.15f;
    }
}
