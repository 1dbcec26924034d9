/*
 * Turns one frame of MetaHuman GUI control values into ARKit blendshape weights.
 * Whitespace-separated text tables, parsed once at construction, supply piecewise-linear
 * GUI-to-raw mappings, one raw column per pose, and calibration, smoothing, lip and jaw settings.
 * Each decode first maps the frame into the 251-value raw space and rescales selected values
 * against a stored neutral pose. It then smooths chosen values with rolling means or One Euro
 * filters, fits 51 pose weights in [0,1] to the result, and derives MouthClose. Filter state and
 * fitted weights carry over between calls, so frames should arrive in order, and reset clears that
 * state.
 */
package tech.lorbedor.saya.nativeholistic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/** MetaHuman GUI controls to ARKit 52 weights: linear mappings into the 251D raw space, then a
 *  bounded projected-gradient fit of the pose columns. Weights array is caller-supplied. */
public final class MetaHumanDecoder {

    public static final int RAW_COUNT = 251;
    public static final int GUI_COUNT = 174;
    public static final int ARKIT_COUNT = 52;
    /**
     * One fewer than ARKIT_COUNT; decode writes the MouthClose slot last from lip and jaw values,
     * so it overrides any pose mapped to that slot.
     */
    public static final int POSE_COUNT = 51;

    /** ARKit 52 blendshape names in output index order. */
    public static final String[] ARKIT_52 = {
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
        "NoseSneerLeft", "NoseSneerRight", "TongueOut"
    };

    /**
     * Per-GUI-channel limits; convert lets a mapping segment that starts or ends exactly on one of
     * these hold its end value for inputs beyond it.
     */
    private final double[] rangeMin = new double[GUI_COUNT];
    private final double[] rangeMax = new double[GUI_COUNT];
    private int[] calibIndices;

    /**
     * Parallel arrays, one entry per mapping segment: GUI channel, raw target index, half-open
     * input interval [from, to), and the line slope*value+cut added inside it.
     */
    private int[] mapIn, mapOut;
    private double[] mapFrom, mapTo, mapSlope, mapCut;

    /**
     * Rolling-mean state for each smoothed index: a circular history the size of its window, the
     * next write slot, and how many slots hold data so far.
     */
    private int[] rollIndex;
    private double[][] rollHistory;
    private int[] rollPos, rollCount;
    /**
     * One Euro state for each filtered index: speed coefficient, minimum cutoff, last filtered
     * value, last smoothed derivative, and whether a previous frame exists.
     */
    private int[] euroIndex;
    private double[] euroSlope, euroMinCutoff, euroFilteredPrev, euroDeltaPrev;
    private boolean[] euroHasPrev;
    /**
     * Cutoff in Hz used to smooth the derivative estimate before it adjusts the value cutoff.
     */
    private final double euroDeltaCutoff = 1.0;

    /**
     * Each pose's 251-value raw vector, forming the matrix the fit solves against; parse rejects
     * all-zero columns, so every cached squared length is positive and safe to divide by.
     */
    private final double[][] columns = new double[POSE_COUNT][];
    private final double[] columnNormSq = new double[POSE_COUNT];

    private final int[] poseToArkit = new int[POSE_COUNT];
    /**
     * Pose slot named JawOpen; parse fails if no pose has that name.
     */
    private int jawOpenPose = -1;
    private int mouthCloseIndex = -1;
    /**
     * Raw indices whose mean, taken after smoothing, measures how closed the lips are.
     */
    private final int[] lipsTogether = new int[4];

    private int jawLeftRaw, jawRightRaw;

    private boolean hasNeutral;
    private final double[] neutralRaw = new double[RAW_COUNT];

    /**
     * Scratch buffers reused by every decode, which is why the public methods are synchronized;
     * weights also persists as the warm start for the next frame's fit.
     */
    private final double[] raw = new double[RAW_COUNT];
    private final double[] work = new double[RAW_COUNT];
    private final double[] residual = new double[RAW_COUNT];
    private final double[] weights = new double[POSE_COUNT];
    private int lastSweeps;

    public MetaHumanDecoder(InputStream tables) throws IOException {
        parse(readAll(tables));
    }

    public MetaHumanDecoder(String text) {
        parse(text);
    }

    public int lastSweeps() { return lastSweeps; }

    /**
     * The neutral pose goes through the same GUI-to-raw mappings as frames; null clears it and
     * turns calibration off.
     */
    public synchronized void setNeutral(float[] neutralGui) {
        if (neutralGui == null) {
            hasNeutral = false;
            Arrays.fill(neutralRaw, 0.0);
        } else {
            convert(neutralGui, neutralRaw);
            hasNeutral = true;
        }
    }

    public synchronized boolean hasNeutral() { return hasNeutral; }

    /**
     * Clears smoothing history, filter memory and the warm-start weights, but keeps the neutral
     * pose.
     */
    public synchronized void reset() {
        for (int i = 0; i < rollIndex.length; i++) { rollPos[i] = 0; rollCount[i] = 0; }
        Arrays.fill(euroHasPrev, false);
        Arrays.fill(euroFilteredPrev, 0.0);
        Arrays.fill(euroDeltaPrev, 0.0);
        Arrays.fill(weights, 0.0);
    }

    /**
     * weightsOut must hold at least ARKIT_COUNT entries. fps is used only by the One Euro filters.
     */
    public synchronized void decode(float[] gui, double fps, float[] weightsOut) {
        convert(gui, raw);
        // Calibration reads from raw and writes to work, so raw keeps the unscaled values.
        System.arraycopy(raw, 0, work, 0, RAW_COUNT);

        if (hasNeutral) {
            for (int c : calibIndices) {
                double neutral = neutralRaw[c];
                // Values at or above 1 are skipped to avoid a zero or negative divisor. For
                // example, neutral 0.2 and raw 0.6 give (0.6 - 0.2) / 0.8 = 0.5, so the neutral
                // level maps to 0 and 1 stays 1.
                if (neutral < 1.0) {
                    work[c] = (raw[c] - neutral) / (1.0 - neutral);
                }
            }
        }

        // Summing slots 0..count-1 works because writes start at slot 0, so the filled slots are
        // exactly those until the buffer wraps. With window 3 and inputs 1, 2, 3, 4, the history
        // becomes [4, 2, 3] and the output is 3.
        for (int k = 0; k < rollIndex.length; k++) {
            int idx = rollIndex[k];
            double[] hist = rollHistory[k];
            hist[rollPos[k]] = work[idx];
            rollPos[k] = (rollPos[k] + 1) % hist.length;
            if (rollCount[k] < hist.length) rollCount[k]++;
            double sum = 0;
            for (int i = 0; i < rollCount[k]; i++) {
                sum += hist[i];
            }
            work[idx] = sum / rollCount[k];
        }

        // Keeps the rate positive, so zero or negative fps cannot flip signs in the derivative or
        // in alpha.
        double frameRate = Math.max(fps, 1e-6);
        for (int k = 0; k < euroIndex.length; k++) {
            int idx = euroIndex[k];
            double x = work[idx];
            // On the first frame the derivative is 0 and the value passes through unfiltered; it
            // only seeds the filter.
            double dx = euroHasPrev[k] ? (x - euroFilteredPrev[k]) * frameRate : 0.0;
            double derivativeAlpha = alpha(euroDeltaCutoff, frameRate);
            if (euroHasPrev[k]) {
                dx = derivativeAlpha * dx + (1.0 - derivativeAlpha) * euroDeltaPrev[k];
            }
            euroDeltaPrev[k] = dx;
            // The cutoff rises with speed, so fast motion is smoothed less and lags less, while
            // slow jitter is filtered at the minimum cutoff.
            double cutoff = euroMinCutoff[k] + euroSlope[k] * Math.abs(dx);
            double a = alpha(cutoff, frameRate);
            if (euroHasPrev[k]) {
                x = a * x + (1.0 - a) * euroFilteredPrev[k];
            }
            euroFilteredPrev[k] = x;
            euroHasPrev[k] = true;
            work[idx] = x;
        }

        solveBounded(work);

        // Slots with no pose mapped to them stay 0, and each pose weight is clamped again before
        // narrowing to float.
        Arrays.fill(weightsOut, 0f);
        for (int pose = 0; pose < POSE_COUNT; pose++) {
            weightsOut[poseToArkit[pose]] = (float) clamp01(weights[pose]);
        }
        // For example, a lip mean of 0.8 and a JawOpen weight of 0.5 give MouthClose 0.4; the mean
        // is clamped to [0,1] first.
        double lipsClosed = 0;
        for (int c : lipsTogether) {
            lipsClosed += work[c];
        }
        lipsClosed = clamp01(lipsClosed / lipsTogether.length);
        double jawBone = jawOpenPose >= 0 ? clamp01(weights[jawOpenPose]) : 0.0;
        weightsOut[mouthCloseIndex] = (float) clamp01(lipsClosed * jawBone);
    }

    /**
     * Out is zeroed first, and segments add into it, so several segments or channels can sum into
     * one raw value. For example, a segment from 0 to 1 with slope 2, cut 0 and rangeMax 1 gives 2
     * for an input of 1.3. Channel and target indices must fit GUI_COUNT and RAW_COUNT.
     */
    private void convert(float[] gui, double[] out) {
        Arrays.fill(out, 0.0);
        for (int i = 0; i < mapIn.length; i++) {
            int channel = mapIn[i];
            double value = gui[channel];
            double from = mapFrom[i];
            double to = mapTo[i];
            if (from <= value && value < to) {
                out[mapOut[i]] += mapSlope[i] * value + mapCut[i];
            } else if (from == rangeMin[channel] && value < from) {
                out[mapOut[i]] += mapSlope[i] * from + mapCut[i];
            } else if (to == rangeMax[channel] && value >= to) {
                out[mapOut[i]] += mapSlope[i] * to + mapCut[i];
            }
        }
    }

    /**
     * Coordinate descent for min |C w - b|^2 with each weight in [0,1]. residual holds C w - b and
     * is updated in place after each change, so one weight update costs one pass over 251 rows.
     */
    private void solveBounded(double[] b) {
        for (int r = 0; r < RAW_COUNT; r++) {
            residual[r] = -b[r];
        }
        // Starts from the previous frame's weights, so smooth motion usually converges in a few
        // sweeps.
        for (int p = 0; p < POSE_COUNT; p++) {
            double w = weights[p];
            if (w == 0.0) {
                continue;
            }
            double[] col = columns[p];
            for (int r = 0; r < RAW_COUNT; r++) {
                residual[r] += col[r] * w;
            }
        }
        int sweep;
        for (sweep = 0; sweep < 200; sweep++) {
            double largest = 0.0;
            for (int p = 0; p < POSE_COUNT; p++) {
                double[] col = columns[p];
                double gradient = 0.0;
                for (int r = 0; r < RAW_COUNT; r++) {
                    gradient += col[r] * residual[r];
                }
                double old = weights[p];
                // gradient / normSq is the exact minimiser along this single column, and clamping
                // projects it back into [0,1].
                double next = clamp01(old - gradient / columnNormSq[p]);
                double delta = next - old;
                if (delta == 0.0) {
                    continue;
                }
                for (int r = 0; r < RAW_COUNT; r++) {
                    residual[r] += col[r] * delta;
                }
                weights[p] = next;
                if (Math.abs(delta) > largest) {
                    largest = Math.abs(delta);
                }
            }
            // Stops once no weight moved by 1e-7 in a full sweep, or after 200 sweeps.
            if (largest < 1e-7) {
                break;
            }
        }
        // A break at sweep k means k + 1 sweeps ran; running to the end leaves sweep at 200, and
        // min keeps the count at 200.
        lastSweeps = Math.min(sweep + 1, 200);
    }

    /**
     * Sections may come in any order, and a repeated one replaces the earlier one. All eight are
     * required. Bad numbers or missing tokens raise the parser's or tokenizer's own exceptions.
     */
    private void parse(String text) {
        StringTokenizer tokenizer = new StringTokenizer(text);
        boolean hasGui = false;
        boolean hasMappings = false;
        boolean hasRaw = false;
        boolean hasPose = false;
        boolean hasCalib = false;
        boolean hasSmoothing = false;
        boolean hasLips = false;
        boolean hasJaw = false;

        Map<String, Integer> arkitIndex = new HashMap<>();
        for (int i = 0; i < ARKIT_52.length; i++) {
            arkitIndex.put(ARKIT_52[i], i);
        }
        // Written before the sections are read, so decode never sees an unset MouthClose slot.
        mouthCloseIndex = arkitIndex.get("MouthClose");

        while (tokenizer.hasMoreTokens()) {
            String section = tokenizer.nextToken();
            switch (section) {
                case "gui_ranges": {
                    int n = Integer.parseInt(tokenizer.nextToken());
                    if (n != GUI_COUNT) throw new IllegalArgumentException("gui_ranges " + n);
                    for (int i = 0; i < n; i++) {
                        rangeMin[i] = nextDouble(tokenizer);
                        rangeMax[i] = nextDouble(tokenizer);
                    }
                    hasGui = true;
                    break;
                }
                case "calib_indices": {
                    int n = Integer.parseInt(tokenizer.nextToken());
                    calibIndices = new int[n];
                    for (int i = 0; i < n; i++) {
                        calibIndices[i] = Integer.parseInt(tokenizer.nextToken());
                    }
                    hasCalib = true;
                    break;
                }
                case "mappings": {
                    int n = Integer.parseInt(tokenizer.nextToken());
                    mapIn = new int[n];
                    mapOut = new int[n];
                    mapFrom = new double[n];
                    mapTo = new double[n];
                    mapSlope = new double[n];
                    mapCut = new double[n];
                    for (int i = 0; i < n; i++) {
                        mapIn[i] = Integer.parseInt(tokenizer.nextToken());
                        mapOut[i] = Integer.parseInt(tokenizer.nextToken());
                        mapFrom[i] = nextDouble(tokenizer);
                        mapTo[i] = nextDouble(tokenizer);
                        mapSlope[i] = nextDouble(tokenizer);
                        mapCut[i] = nextDouble(tokenizer);
                    }
                    hasMappings = true;
                    break;
                }
                case "smoothing": {
                    int n = Integer.parseInt(tokenizer.nextToken());
                    int[] rIdx = new int[n];
                    int[] rWin = new int[n];
                    int rc = 0;
                    int[] eIdx = new int[n];
                    double[] eSlp = new double[n];
                    double[] eMin = new double[n];
                    int ec = 0;
                    for (int i = 0; i < n; i++) {
                        // Each entry names a raw index and a method; rolling takes a window size,
                        // and one_euro takes a slope and then a minimum cutoff.
                        int raw = Integer.parseInt(tokenizer.nextToken());
                        String method = tokenizer.nextToken();
                        if (method.equals("rolling")) {
                            rIdx[rc] = raw;
                            rWin[rc] = Integer.parseInt(tokenizer.nextToken());
                            rc++;
                        } else if (method.equals("one_euro")) {
                            eIdx[ec] = raw;
                            eSlp[ec] = nextDouble(tokenizer);
                            eMin[ec] = nextDouble(tokenizer);
                            ec++;
                        } else {
                            throw new IllegalArgumentException("smoothing method " + method);
                        }
                    }
                    // Entries are split by method into compact arrays sized to their counts.
                    rollIndex = Arrays.copyOf(rIdx, rc);
                    rollHistory = new double[rc][];
                    for (int i = 0; i < rc; i++) {
                        // A window below 1 becomes 1, which makes that rolling mean pass values
                        // through unchanged.
                        rollHistory[i] = new double[Math.max(1, rWin[i])];
                    }
                    rollPos = new int[rc];
                    rollCount = new int[rc];
                    euroIndex = Arrays.copyOf(eIdx, ec);
                    euroSlope = Arrays.copyOf(eSlp, ec);
                    euroMinCutoff = Arrays.copyOf(eMin, ec);
                    euroFilteredPrev = new double[ec];
                    euroDeltaPrev = new double[ec];
                    euroHasPrev = new boolean[ec];
                    hasSmoothing = true;
                    break;
                }
                case "raw_arkit": {
                    int poses = Integer.parseInt(tokenizer.nextToken());
                    int rows = Integer.parseInt(tokenizer.nextToken());
                    if (poses != POSE_COUNT || rows != RAW_COUNT) {
                        throw new IllegalArgumentException("raw_arkit " + poses + "x" + rows);
                    }
                    for (int p = 0; p < poses; p++) {
                        double[] col = new double[rows];
                        double normSq = 0.0;
                        for (int r = 0; r < rows; r++) {
                            double v = nextDouble(tokenizer);
                            col[r] = v;
                            normSq += v * v;
                        }
                        // A zero column would make the solver divide by zero.
                        if (normSq <= 0.0) {
                            throw new IllegalArgumentException("zero pose column " + p);
                        }
                        columns[p] = col;
                        columnNormSq[p] = normSq;
                    }
                    hasRaw = true;
                    break;
                }
                case "pose_names": {
                    int n = Integer.parseInt(tokenizer.nextToken());
                    if (n != POSE_COUNT) throw new IllegalArgumentException("pose_names " + n);
                    for (int i = 0; i < n; i++) {
                        String name = tokenizer.nextToken();
                        Integer idx = arkitIndex.get(name);
                        if (idx == null) throw new IllegalArgumentException("unknown pose " + name);
                        poseToArkit[i] = idx;
                        // If JawOpen appears more than once, the last slot wins.
                        if (name.equals("JawOpen")) {
                            jawOpenPose = i;
                        }
                    }
                    hasPose = true;
                    break;
                }
                case "lips_together": {
                    int n = Integer.parseInt(tokenizer.nextToken());
                    if (n != 4) throw new IllegalArgumentException("lips_together " + n);
                    for (int i = 0; i < n; i++) {
                        lipsTogether[i] = Integer.parseInt(tokenizer.nextToken());
                    }
                    hasLips = true;
                    break;
                }
                case "jaw": {
                    // The first number in this section is read and discarded.
                    Integer.parseInt(tokenizer.nextToken());
                    jawLeftRaw = Integer.parseInt(tokenizer.nextToken());
                    jawRightRaw = Integer.parseInt(tokenizer.nextToken());
                    hasJaw = true;
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown section " + section);
            }
        }
        if (!hasGui || !hasMappings || !hasRaw || !hasPose || !hasCalib || !hasSmoothing
                || !hasLips || !hasJaw) {
            throw new IllegalArgumentException("incomplete tables");
        }
        if (jawOpenPose < 0) {
            throw new IllegalArgumentException("JawOpen pose missing");
        }
    }

    private static double nextDouble(StringTokenizer st) {
        return Double.parseDouble(st.nextToken());
    }

    /**
     * Reads to end of stream in 64 KiB chunks and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int n;
        while ((n = stream.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }

    /**
     * First-order low-pass smoothing factor for a cutoff in Hz at a given frame rate. For example,
     * a 1 Hz cutoff at 30 fps gives tau ≈ 0.159 and alpha ≈ 1 / (1 + 4.77) ≈ 0.173.
     */
    private static double alpha(double cutoff, double rate) {
        double tau = 1.0 / (2.0 * Math.PI * cutoff);
        return 1.0 / (1.0 + tau * rate);
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }
}
