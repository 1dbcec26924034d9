/*
 * Builds, from code alone, every sample input the tests and the example use: landmark lists, a
 * canonical face mesh and its projection, the face geometry and MetaHuman decoder tables as text,
 * zip task archives, small ONNX models encoded by hand as protobuf, and the encrypted
 * models.bundle. The same landmark functions feed both the archives' landmarks.txt and the tests'
 * expected values, so changing a formula changes both sides. ONNX models go through Graph, which
 * writes nodes, constants, inputs and outputs as Pb messages. bundleEntries gathers the files by
 * name, and bundle encrypts them into one file.
 */
package tech.lorbedor.saya.nativeholistic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the sample inputs of the tests and the example: the stand-in .task archives, the face
 * geometry and MetaHuman tables, small ONNX models written as protobuf bytes, and models.bundle.
 * Run as a program it writes models.bundle into the folder it is given (the test app's assets).
 */
final class SampleModels {
    /**
     * 468 mesh points plus 10 iris points, as faceMesh builds them.
     */
    static final int FACE_POINTS = 478;
    /** Viewport the sample face mesh is projected for: the portrait inference frame. */
    static final int VIEW_W = 360;
    static final int VIEW_H = 640;
    /** Pose of the sample face: yaw and pitch in degrees, translation in canonical units. */
    static final double YAW = 20;
    static final double PITCH = -10;
    static final double[] FACE_T = {2, -1, -60};

    /**
     * Written to landmarks.txt in this order. Entry i gets the score holisticBlend(i) or
     * faceLandmarkerBlend(i).
     */
    static final String[] MP_BLENDSHAPES = {
        "_neutral", "browDownLeft", "browDownRight", "browInnerUp", "browOuterUpLeft",
        "browOuterUpRight", "cheekPuff", "cheekSquintLeft", "cheekSquintRight", "eyeBlinkLeft",
        "eyeBlinkRight", "eyeLookDownLeft", "eyeLookDownRight", "eyeLookInLeft", "eyeLookInRight",
        "eyeLookOutLeft", "eyeLookOutRight", "eyeLookUpLeft", "eyeLookUpRight", "eyeSquintLeft",
        "eyeSquintRight", "eyeWideLeft", "eyeWideRight", "jawForward", "jawLeft", "jawOpen",
        "jawRight", "mouthClose", "mouthDimpleLeft", "mouthDimpleRight", "mouthFrownLeft",
        "mouthFrownRight", "mouthFunnel", "mouthLeft", "mouthLowerDownLeft", "mouthLowerDownRight",
        "mouthPressLeft", "mouthPressRight", "mouthPucker", "mouthRight", "mouthRollLower",
        "mouthRollUpper", "mouthShrugLower", "mouthShrugUpper", "mouthSmileLeft", "mouthSmileRight",
        "mouthStretchLeft", "mouthStretchRight", "mouthUpperUpLeft", "mouthUpperUpRight",
        "noseSneerLeft", "noseSneerRight"};

    private SampleModels() {
    }

    /**
     * Takes the target folder as the first argument, creates it if needed, and writes the bundle
     * under the name ModelCrypto.BUNDLE.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        Files.write(new File(dir, ModelCrypto.BUNDLE).toPath(), bundle(bundleEntries()));
    }

    // ---- landmark lists (x, y, z, visibility, presence) ----

    static float[] pose(int i) {
        // x rises evenly from 0.3 at point 0 to 0.7 at point 32, and y rises by 0.02 per point;
        // every point has visibility 0.9 and presence 0.8. Point 5 is (0.3625, 0.3, -0.05).
        return new float[]{0.3f + 0.4f * i / 32, 0.2f + 0.02f * i, -0.1f + 0.01f * i, 0.9f, 0.8f};
    }

    static float[] poseWorld(int i) {
        return new float[]{0.01f * i, -0.02f * i, 0.03f, 0.9f, 0.8f};
    }

    static float[] hand(boolean left, int i) {
        // The hands differ only in their starting x, so left x covers 0.6 to 0.8 and right x
        // covers 0.2 to 0.4, and no two points of different hands coincide.
        return new float[]{(left ? 0.6f : 0.2f) + 0.01f * i, 0.5f + 0.005f * i, 0.001f * i, 1f, 1f};
    }

    static float[] handWorld(boolean left, int i) {
        return new float[]{(left ? 0.05f : -0.05f) + 0.002f * i, 0.003f * i, -0.001f * i, 1f, 1f};
    }

    /** Canonical face mesh: points on the front of an ellipsoid, with four named points set. */
    static double[] canonical() {
        // cos(theta) falls evenly from about 0.999 to about 0.001 and phi steps by a fixed
        // 2.399963 radians. The 468 points therefore spread over the front half (z > 0) of an
        // ellipsoid with semi-axes 7, 9 and 5.
        double[] c = new double[468 * 3];
        for (int i = 0; i < 468; i++) {
            double theta = Math.acos(1 - (i + 0.5) / 468.0);
            double phi = i * 2.399963;
            c[i * 3] = 7 * Math.sin(theta) * Math.cos(phi);
            c[i * 3 + 1] = 9 * Math.sin(theta) * Math.sin(phi);
            c[i * 3 + 2] = 5 * Math.cos(theta);
        }
        // Overrides the four points that the head rows use: forehead 10 at (0, 9, 2), chin 152 at
        // (0, -9, 2), and cheeks 234 and 454 at x = -7 and 7.
        double[][] named = {{10, 0, 9, 2}, {152, 0, -9, 2}, {234, -7, 0, 0}, {454, 7, 0, 0}};
        for (double[] p : named) {
            int i = (int) p[0];
            c[i * 3] = p[1];
            c[i * 3 + 1] = p[2];
            c[i * 3 + 2] = p[3];
        }
        return c;
    }

    /** Row-major rotation of the sample face: yaw about y, then pitch about x. */
    static double[] faceRotation() {
        // Returns rx times ry as a row-major 3x3, with r[i][j] the sum over k of rx[i][k] *
        // ry[k][j], so a point is yawed first and pitched second.
        double y = Math.toRadians(YAW);
        double p = Math.toRadians(PITCH);
        double[] ry = {Math.cos(y), 0, Math.sin(y), 0, 1, 0, -Math.sin(y), 0, Math.cos(y)};
        double[] rx = {1, 0, 0, 0, Math.cos(p), -Math.sin(p), 0, Math.sin(p), Math.cos(p)};
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    r[i * 3 + j] += rx[i * 3 + k] * ry[k * 3 + j];
                }
            }
        }
        return r;
    }

    /**
     * The canonical mesh posed by faceRotation and FACE_T and seen through FaceGeometry's camera
     * for a width x height viewport: normalized x and y, and z relative to the mean depth in the
     * same units as x. Points 468..477 (irises) repeat points near the eyes.
     */
    static float[] faceMesh(int width, int height) {
        double[] c = canonical();
        double[] r = faceRotation();
        // t = 2 * tan(31.5 degrees), about 1.2256, is the frame height at unit depth. w scales it
        // by the aspect ratio: for 360x640, w = 360 * 1.2256 / 640, about 0.689.
        double t = Math.tan(Math.toRadians(63.0) * 0.5) * 2.0;
        double w = width * t / height;
        double[] depth = new double[468];
        double[][] posed = new double[468][];
        double mean = 0;
        // Each point is rotated and then shifted by FACE_T. Rotated points stay within 9 of the
        // origin and FACE_T's z is -60, so every posed z is negative. depth = -z is then positive,
        // and mean averages it over the 468 points.
        for (int i = 0; i < 468; i++) {
            double[] p = new double[3];
            for (int k = 0; k < 3; k++) {
                p[k] = r[k * 3] * c[i * 3] + r[k * 3 + 1] * c[i * 3 + 1] + r[k * 3 + 2] * c[i * 3 + 2]
                        + FACE_T[k];
            }
            posed[i] = p;
            depth[i] = -p[2];
            mean += depth[i] / 468;
        }
        float[] mesh = new float[FACE_POINTS * 3];
        for (int i = 0; i < FACE_POINTS; i++) {
            // Points 468 to 472 copy point 33 and points 473 to 477 copy point 263. Each is
            // shifted in x by 0.001 * (i - 468), so no two iris points coincide.
            int src = i < 468 ? i : (i < 473 ? 33 : 263);
            double sx = posed[src][0] / depth[src];
            double sy = posed[src][1] / depth[src];
            // After the perspective divide, x maps [-w/2, w/2] to [0, 1], and y is flipped so
            // image y grows downward; a point on the axis lands at (0.5, 0.5). z is the depth
            // offset from the mean, divided by the mean and by w to put it in x's units.
            mesh[i * 3] = (float) (sx / w + 0.5 + (i >= 468 ? 0.001 * (i - 468) : 0));
            mesh[i * 3 + 1] = (float) (0.5 - sy / t);
            mesh[i * 3 + 2] = (float) ((depth[src] - mean) / mean / w);
        }
        return mesh;
    }

    /**
     * The text has a canonical header and all 1404 coordinates with six decimals on one line. A
     * weights section of 71 lines follows: 67 lines for every seventh point from 0 to 462 at
     * weight 1, then 4 lines for the named points at weight 2. None of the named points is a
     * multiple of 7, so no point is listed twice and the header count matches.
     */
    static String geometry() {
        StringBuilder sb = new StringBuilder("canonical 468\n");
        for (double v : canonical()) {
            sb.append(String.format(Locale.ROOT, "%.6f ", v));
        }
        sb.append("\nweights 71\n");
        for (int i = 0; i < 468; i += 7) {
            sb.append(i).append(" 1.0\n");
        }
        for (int i : new int[]{10, 152, 234, 454}) {
            sb.append(i).append(" 2.0\n");
        }
        return sb.toString();
    }

    /** Score of each blend shape that the stand-in archives list: holistic's, then the face landmarker's. */
    static float holisticBlend(int i) {
        // Holistic scores rise from 0.005 by 0.01 per name, while face landmarker scores fall from
        // 0.9. The two would meet only at index 44.75, so they differ for every name.
        return 0.005f + 0.01f * i;
    }

    static float faceLandmarkerBlend(int i) {
        return 0.9f - 0.01f * i;
    }

    /**
     * One line per point: the list name, then its values separated by spaces as Java prints
     * floats. The body lists (pose, pose_world and both hands with their world points) are written
     * only when body is true. Face lines cover the first facePoints mesh points, and all blend
     * shape lines follow, scored by source.
     */
    static String landmarksText(boolean body, boolean faceLandmarker, int facePoints) {
        StringBuilder sb = new StringBuilder("# stand-in landmarks\n");
        if (body) {
            for (int i = 0; i < 33; i++) {
                line(sb, "pose", pose(i));
                line(sb, "pose_world", poseWorld(i));
            }
            for (int i = 0; i < 21; i++) {
                line(sb, "left_hand", hand(true, i));
                line(sb, "left_hand_world", handWorld(true, i));
                line(sb, "right_hand", hand(false, i));
                line(sb, "right_hand_world", handWorld(false, i));
            }
        }
        float[] face = faceMesh(VIEW_W, VIEW_H);
        for (int i = 0; i < facePoints; i++) {
            line(sb, "face", new float[]{face[i * 3], face[i * 3 + 1], face[i * 3 + 2]});
        }
        for (int i = 0; i < MP_BLENDSHAPES.length; i++) {
            float score = faceLandmarker ? faceLandmarkerBlend(i) : holisticBlend(i);
            sb.append("blendshape ").append(MP_BLENDSHAPES[i]).append(' ').append(score).append('\n');
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String list, float[] values) {
        sb.append(list);
        for (float v : values) {
            sb.append(' ').append(v);
        }
        sb.append('\n');
    }

    static byte[] holisticTask() throws IOException {
        return holisticTask(FACE_POINTS);
    }

    /** The stand-in holistic archive with the first facePoints points of the face mesh. */
    static byte[] holisticTask(int facePoints) throws IOException {
        // A single UTF-8 entry named landmarks.txt.
        return zip("landmarks.txt",
                landmarksText(true, false, facePoints).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] faceLandmarkerTask(boolean withBlendshapeModel) throws IOException {
        byte[] text = landmarksText(false, true, FACE_POINTS).getBytes(StandardCharsets.UTF_8);
        // With the flag set, the bytes of blendshapeModel() are added under the entry name
        // face_blendshapes.tflite.
        return withBlendshapeModel
                ? zip("landmarks.txt", text, "face_blendshapes.tflite", blendshapeModel())
                : zip("landmarks.txt", text);
    }

    /**
     * Arguments alternate between a String name and its byte[] content. An odd count throws
     * ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
     */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        // Read only after try-with-resources has closed the zip stream, because closing writes the
        // zip's central directory.
        return out.toByteArray();
    }

    /** Writes holistic.task, face_landmarker.task and face_geometry_canonical.txt; returns the model path. */
    static String writeModelDir(File dir, boolean withGeometry, boolean withBlendshapeModel)
            throws IOException {
        // The returned path is the holistic archive. The other files sit beside it under fixed
        // names, and the geometry file is left out when withGeometry is false.
        dir.mkdirs();
        File model = new File(dir, "holistic.task");
        Files.write(model.toPath(), holisticTask());
        Files.write(new File(dir, "face_landmarker.task").toPath(),
                faceLandmarkerTask(withBlendshapeModel));
        if (withGeometry) {
            Files.write(new File(dir, "face_geometry_canonical.txt").toPath(),
                    geometry().getBytes(StandardCharsets.UTF_8));
        }
        return model.getPath();
    }

    // ---- MetaHuman tables ----

    /** Pose names: the ARKit 52 without MouthClose. */
    static String[] poseNames() {
        // Keeps ARKIT_52 order and skips MouthClose, so index p here is pose p in the tables and
        // the name of GUI channel p.
        String[] names = new String[MetaHumanDecoder.POSE_COUNT];
        int n = 0;
        for (String name : MetaHumanDecoder.ARKIT_52) {
            if (!name.equals("MouthClose")) {
                names[n++] = name;
            }
        }
        return names;
    }

    /**
     * GUI channel p drives raw row p (ranges 0..1, slope 1), pose column p is raw row p, lips are
     * raw rows 51..54. Channel 0 is smoothed by a rolling mean of 3 and channel 1 by a one-euro
     * filter; both are recalibrated against a neutral frame.
     */
    static String metaHumanTables() {
        // Sections in order: gui_ranges (174 lines of 0 1), calib_indices for channels 0 and 1, 55
        // mappings, smoothing for channels 0 and 1, a 51 x 251 raw_arkit matrix, the pose names,
        // the lip rows and the jaw line. Each header count must match the lines that follow; the
        // decoder test breaks these counts to check that the parser rejects them.
        StringBuilder sb = new StringBuilder("gui_ranges 174\n");
        for (int i = 0; i < 174; i++) {
            sb.append("0 1\n");
        }
        sb.append("calib_indices 2 0 1\n");
        sb.append("mappings 55\n");
        for (int i = 0; i < 55; i++) {
            // Line "i i 0 1 1 0" maps channel i to raw row i over range 0..1 with slope 1. The
            // decoder test changes channel 5's line to slope 3 by replacing this exact text.
            sb.append(i).append(' ').append(i).append(" 0 1 1 0\n");
        }
        // Channel 0 gets a rolling mean over 3 frames, and channel 1 gets a one-euro filter
        // written as 0.5 and 1.0, which the decoder test reads as slope 0.5 and min cutoff 1.
        sb.append("smoothing 2\n0 rolling 3\n1 one_euro 0.5 1.0\n");
        sb.append("raw_arkit 51 251\n");
        // Row p has a single 1 at index p, so pose p equals raw value p. Raw values from 51 up
        // feed no pose.
        for (int p = 0; p < 51; p++) {
            for (int r = 0; r < 251; r++) {
                sb.append(r == p ? "1 " : "0 ");
            }
            sb.append('\n');
        }
        sb.append("pose_names 51 ").append(String.join(" ", poseNames())).append('\n');
        // Raw rows 51 to 54 are listed as the lips, which the decoder averages for MouthClose.
        sb.append("lips_together 4 51 52 53 54\n");
        sb.append("jaw 17 15 16\n");
        return sb.toString();
    }

    // ---- ONNX models ----

    /** Blend shape model [1,146,2] -> [1,52]: the first 52 subset coordinates times 0.001. */
    static byte[] blendshapeModel() {
        // Flattens the 146 x 2 input to 292 values, keeps indices 0 to 51 on axis 1, and
        // multiplies them by 0.001. Scores 2k and 2k+1 are therefore point k's x and y times
        // 0.001; for example, scores[3] is 0.001 * landmarks[1].y.
        return new Graph()
                .input("landmarks", 1, 146, 2)
                .longs("flat_shape", 1, 292).longs("s0", 0).longs("s1", 52).longs("ax1", 1)
                .floats("k", new long[]{1}, 0.001f)
                .node("Reshape", "landmarks,flat_shape", "flat")
                .node("Slice", "flat,s0,s1,ax1", "first")
                .node("Mul", "first,k", "scores")
                .output("scores", 1, 52)
                .model();
    }

    /** Face detector [1,3,300,300] -> scores [1,1,2], boxes [1,1,4], moved a little by the image mean. */
    static byte[] faceDetectorModel() {
        // ReduceMean over channels, height and width gives one image mean m. The scores are (0.4,
        // 0.6 + 0.1m), and the box is (0.3, 0.25, 0.7, 0.75) plus 0.01m on each value. A black
        // image (m = 0) gives scores (0.4, 0.6).
        return new Graph()
                .input("image", 1, 3, 300, 300)
                .longs("m_shape", 1, 1, 1)
                .floats("score_k", new long[]{1, 1, 2}, 0f, 0.1f)
                .floats("score_b", new long[]{1, 1, 2}, 0.4f, 0.6f)
                .floats("box_k", new long[]{1, 1, 4}, 0.01f, 0.01f, 0.01f, 0.01f)
                .floats("box_b", new long[]{1, 1, 4}, 0.3f, 0.25f, 0.7f, 0.75f)
                .node("ReduceMean", "image", "m4", attrInts("axes", 1, 2, 3), attrInt("keepdims", 1))
                .node("Reshape", "m4,m_shape", "m")
                .node("Mul", "m,score_k", "sk").node("Add", "sk,score_b", "scores")
                .node("Mul", "m,box_k", "bk").node("Add", "bk,box_b", "boxes")
                .output("scores", 1, 1, 2).output("boxes", 1, 1, 4)
                .model();
    }

    /** Backbone [1,h,w,3] (NHWC) -> [1,features]: means over equal runs of the input. */
    static byte[] meanBackbone(int h, int w, int features) {
        // h * w * 3 must be a multiple of features, or the Reshape's element count will not match.
        // For 256x256 and 2048 features, runs = 196608 / 2048 = 96. Averaging over axis 1 makes
        // feature f the mean of elements f, f + features, f + 2 * features, and so on.
        long runs = (long) h * w * 3 / features;
        return new Graph()
                .input("crop", 1, h, w, 3)
                .longs("shape", 1, runs, features)
                .node("Reshape", "crop,shape", "runs")
                .node("ReduceMean", "runs", "features", attrInts("axes", 1), attrInt("keepdims", 0))
                .output("features", 1, features)
                .model();
    }

    /** Sample head landmarks, crop-centred: an ellipse with eye and cheek points set. */
    static float[] headLandmarks() {
        // 1573 points on an ellipse with semi-axes 0.25 and 0.3 around the crop centre, then four
        // indices moved to fixed positions. The flat array alternates x and y.
        float[] lm = new float[1573 * 2];
        for (int i = 0; i < 1573; i++) {
            double a = 2 * Math.PI * i / 1573;
            lm[2 * i] = (float) (0.25 * Math.cos(a));
            lm[2 * i + 1] = (float) (0.3 * Math.sin(a));
        }
        float[][] named = {{894, -0.12f, -0.08f}, {924, 0.12f, -0.08f}, {835, -0.2f, 0f}, {837, 0.2f, 0f}};
        for (float[] p : named) {
            lm[2 * (int) p[0]] = p[1];
            lm[2 * (int) p[0] + 1] = p[2];
        }
        return lm;
    }

    /** Head tail [1,2048] -> landmarks [1,3146] and score [1,1], moved a little by the feature mean. */
    static byte[] headTailModel() {
        // The feature mean m shifts every landmark value by 0.01m and sets the score to 0.8 +
        // 0.1m. base holds 3146 = 1573 * 2 values.
        return new Graph()
                .input("features", 1, 2048)
                .floats("base", new long[]{1, 3146}, headLandmarks())
                .floats("lm_k", new long[]{1}, 0.01f)
                .floats("score_k", new long[]{1}, 0.1f)
                .floats("score_b", new long[]{1}, 0.8f)
                .node("ReduceMean", "features", "m", attrInts("axes", 1), attrInt("keepdims", 1))
                .node("Mul", "m,lm_k", "lk").node("Add", "lk,base", "landmarks")
                .node("Mul", "m,score_k", "sk").node("Add", "sk,score_b", "score")
                .output("landmarks", 1, 3146).output("score", 1, 1)
                .model();
    }

    /** Solver backbone [1,512,256,3] -> [1,262144]: the first features of the crop. */
    static byte[] solverBackboneModel() {
        // Keeps the first 262144 of the 393216 (512 * 256 * 3) flattened crop values, taken in
        // NHWC order.
        return new Graph()
                .input("crop", 1, 512, 256, 3)
                .longs("flat_shape", 1, 512 * 256 * 3).longs("s0", 0).longs("s1", 262144).longs("ax1", 1)
                .node("Reshape", "crop,flat_shape", "flat")
                .node("Slice", "flat,s0,s1,ax1", "features")
                .output("features", 1, 262144)
                .model();
    }

    /** Solver tail [1,262144] -> GUI controls [1,174]: 0.5 + 0.5 * the mean of 1024 features each. */
    static byte[] solverTailModel() {
        // Uses the first 174 * 1024 = 178176 features, groups them in runs of 1024, and maps each
        // group mean g to 0.5 + 0.5g. Features in [-1, 1] therefore give controls in [0, 1].
        return new Graph()
                .input("features", 1, 262144)
                .longs("s0", 0).longs("s1", 174 * 1024).longs("ax1", 1).longs("shape", 1, 174, 1024)
                .floats("half", new long[]{1}, 0.5f)
                .node("Slice", "features,s0,s1,ax1", "used")
                .node("Reshape", "used,shape", "groups")
                .node("ReduceMean", "groups", "means", attrInts("axes", 2), attrInt("keepdims", 0))
                .node("Mul", "means,half", "scaled").node("Add", "scaled,half", "gui")
                .output("gui", 1, 174)
                .model();
    }

    /** Body detector rows for one person at anchor 0 and a weak one at anchor 1, in detector pixels. */
    static float[][] personAnchors() {
        // Each row holds 5 box values followed by 17 keypoints of 3 values each, 5 + 17 * 3 = 56.
        // The strong row's keypoint k is (250 + 8k, 100 + 25k) at 0.8, so keypoint 16 is (378,
        // 500). The weak row has only its box, at 0.2, and all-zero keypoints.
        float[] strong = new float[56];
        float[] weak = new float[56];
        float[] box = {320, 300, 200, 500, 0.9f};
        float[] weakBox = {100, 100, 50, 50, 0.2f};
        System.arraycopy(box, 0, strong, 0, 5);
        System.arraycopy(weakBox, 0, weak, 0, 5);
        for (int k = 0; k < 17; k++) {
            strong[5 + 3 * k] = 250 + 8 * k;
            strong[6 + 3 * k] = 100 + 25 * k;
            strong[7 + 3 * k] = 0.8f;
        }
        return new float[][]{strong, weak};
    }

    /**
     * Person detector [1,3,640,640] -> [1,56,N] (or [1,N,56] with anchorsFirst): the given anchor
     * rows, their box centres moved a little by the image mean.
     */
    static byte[] bodyDetectorModel(float[][] anchors, boolean anchorsFirst) {
        int n = anchors.length;
        float[] base = new float[56 * n];
        float[] k = new float[56 * n];
        for (int a = 0; a < n; a++) {
            for (int c = 0; c < 56; c++) {
                // Element (anchor a, channel c) sits at a * 56 + c when anchors come first, else
                // at c * n + a; with n = 2, a = 1, c = 0 gives 56 or 1. Only channels 0 and 1 get
                // the 0.5 factor, so only they move with the image mean.
                int at = anchorsFirst ? a * 56 + c : c * n + a;
                base[at] = anchors[a][c];
                k[at] = c < 2 ? 0.5f : 0f;
            }
        }
        // The constants take the output's dims, so the Mul and Add are element-wise against the
        // broadcast mean.
        long[] dims = anchorsFirst ? new long[]{1, n, 56} : new long[]{1, 56, n};
        return new Graph()
                .input("images", 1, 3, 640, 640)
                .longs("m_shape", 1, 1, 1)
                .floats("k", dims, k).floats("base", dims, base)
                .node("ReduceMean", "images", "m4", attrInts("axes", 1, 2, 3), attrInt("keepdims", 1))
                .node("Reshape", "m4,m_shape", "m")
                .node("Mul", "m,k", "moved").node("Add", "moved,base", "pred")
                .output("pred", dims)
                .model();
    }

    /** Landmark backbone [1,256,256,3] -> logits [1,8,8,4995]: the crop repeated. */
    static byte[] bodyBackboneModel() {
        // The crop holds 196608 values, but the logits need 8 * 8 * 4995 = 319680. The flat crop
        // is therefore joined to itself (393216 values) and cut to the first 319680 before
        // reshaping.
        return new Graph()
                .input("crop", 1, 256, 256, 3)
                .longs("flat_shape", 1, 196608).longs("s0", 0).longs("s1", 319680).longs("ax1", 1)
                .longs("shape", 1, 8, 8, 4995)
                .node("Reshape", "crop,flat_shape", "flat")
                .node("Concat", "flat,flat", "twice", attrInt("axis", 1))
                .node("Slice", "twice,s0,s1,ax1", "used")
                .node("Reshape", "used,shape", "logits")
                .output("logits", 1, 8, 8, 4995)
                .model();
    }

    /** Sample body joints in metres, in front of the camera. */
    static float[] bodyJoints() {
        // 555 joints with y rising evenly from -0.8 to 0.8, x within ±0.25, and z between 2.9 and
        // 3.1.
        float[] j = new float[555 * 3];
        for (int i = 0; i < 555; i++) {
            j[3 * i] = (float) (0.25 * Math.sin(i * 0.7));
            j[3 * i + 1] = -0.8f + 1.6f * i / 554;
            j[3 * i + 2] = (float) (3.0 + 0.1 * Math.cos(i));
        }
        return j;
    }

    /** Landmark head (logits [1,4995,8,8], intr, rot) -> joints [1,555,3], moved a little by the logits' mean. */
    static byte[] bodyHeadModel() {
        // The joints are bodyJoints() plus 0.01 times the mean of the logits.
        return new Graph()
                .input("logits", 1, 4995, 8, 8).input("intr", 1, 3, 3).input("rot", 1, 3, 3)
                .floats("base", new long[]{1, 555, 3}, bodyJoints())
                .floats("k", new long[]{1}, 0.01f)
                .longs("m_shape", 1, 1, 1)
                .node("ReduceMean", "logits", "m4", attrInts("axes", 1, 2, 3), attrInt("keepdims", 1))
                .node("Reshape", "m4,m_shape", "m")
                .node("Mul", "m,k", "moved").node("Add", "moved,base", "joints")
                .output("joints", 1, 555, 3)
                .model();
    }

    // ---- models.bundle ----

    static Map<String, byte[]> bundleEntries() throws IOException {
        // LinkedHashMap keeps insertion order, which fixes the order in which bundle writes both
        // the index and the blocks.
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put(ModelCrypto.HOLISTIC_TASK, holisticTask());
        e.put(ModelCrypto.FACE_LANDMARKER_TASK, faceLandmarkerTask(true));
        e.put(ModelCrypto.FACE_GEOMETRY, geometry().getBytes(StandardCharsets.UTF_8));
        e.put("464f79ce", faceDetectorModel());
        e.put("687e596d", meanBackbone(256, 256, 2048));
        e.put("ca7ab524", headTailModel());
        e.put("37592adc", solverBackboneModel());
        e.put("852f84a1", solverTailModel());
        e.put("acc65578", metaHumanTables().getBytes(StandardCharsets.UTF_8));
        e.put("3aeb5188", bodyDetectorModel(personAnchors(), false));
        e.put("b9ab5075", bodyBackboneModel());
        e.put("b150acef", bodyHeadModel());
        return e;
    }

    /** The layout ModelCrypto reads, each block AES-CTR encrypted with the key the code holds. */
    static byte[] bundle(Map<String, byte[]> entries) throws Exception {
        // The AES-256 key is the byte-wise XOR of the two 32-byte arrays MK1 and MK2 in
        // ModelCrypto, read by reflection.
        byte[] key = new byte[32];
        byte[] mk1 = keyHalf("MK1");
        byte[] mk2 = keyHalf("MK2");
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) (mk1[i] ^ mk2[i]);
        }
        int count = entries.size();
        // The header is 16 bytes: the ASCII bytes SAYP, version 1, the entry count and a zero int.
        // One 24-byte index entry per file follows, all little-endian.
        ByteBuffer head = ByteBuffer.allocate(16 + 24 * count).order(ByteOrder.LITTLE_ENDIAN);
        head.put("SAYP".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(count).putInt(0);
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // Blocks start right after the header, so the first offset is 16 + 24 * count; for the 12
        // entries of bundleEntries, that is 304.
        long offset = head.capacity();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            byte[] plain = entry.getValue();
            byte[] iv = new byte[16];
            // The IV is the entry's first 8 key bytes followed by 8 zero bytes. A key shorter than
            // 8 bytes makes arraycopy throw.
            System.arraycopy(entry.getKey().getBytes(StandardCharsets.US_ASCII), 0, iv, 0, 8);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            ByteBuffer block = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            // Each block has a 32-byte header (4 + 1 + 3 + 8 + 16): SAYM, version byte 1, three
            // zero bytes, the plain length as a long, and the IV. CTR mode with no padding keeps
            // the ciphertext as long as the plain data.
            block.put("SAYM".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put(new byte[3])
                    .putLong(plain.length).put(iv);
            // An index entry is the key, the block's offset from the start of the file and its
            // length with the header included. Keys must be exactly 8 ASCII bytes to keep every
            // entry at 24 bytes and the header full but not overflowing.
            head.put(entry.getKey().getBytes(StandardCharsets.US_ASCII)).putLong(offset)
                    .putLong(32 + plain.length);
            blocks.write(block.array());
            blocks.write(cipher.doFinal(plain));
            offset += 32 + plain.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        blocks.writeTo(out);
        return out.toByteArray();
    }

    /**
     * setAccessible lets the reflective read reach the field even if it is private. get(null)
     * works because the field is static.
     */
    private static byte[] keyHalf(String name) throws ReflectiveOperationException {
        Field field = ModelCrypto.class.getDeclaredField(name);
        field.setAccessible(true);
        return (byte[]) field.get(null);
    }

    // ---- ONNX protobuf writing ----

    /** Protobuf writer for the few ONNX messages the models need. */
    static final class Pb {
        /**
         * Holds one message's bytes in call order. m copies a child's bytes at call time, so the
         * child must be complete before it is added.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void varint(long v) {
            // Base-128 varint: seven bits per byte, lowest bits first, with the high bit set on
            // every byte but the last. The unsigned shift makes negative values end after ten
            // bytes. For example, 300 is written as 0xAC 0x02.
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }

        /**
         * Field key with wire type 0 (varint): the field number shifted left by 3, low bits zero.
         */
        Pb i(int field, long v) {
            varint(field << 3);
            varint(v);
            return this;
        }

        Pb b(int field, byte[] bytes) {
            // Wire type 2, length-delimited: the key, the byte count, then the bytes.
            varint((field << 3) | 2);
            varint(bytes.length);
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Pb s(int field, String v) {
            return b(field, v.getBytes(StandardCharsets.UTF_8));
        }

        Pb m(int field, Pb message) {
            return b(field, message.out.toByteArray());
        }
    }

    /**
     * An ONNX AttributeProto with the name in field 1, an integer value in field 3, and type 2
     * (INT).
     */
    static Pb attrInt(String name, long v) {
        return new Pb().s(1, name).i(3, v).i(20, 2);
    }

    /**
     * Each int goes into field 8 as its own unpacked varint, with type 7 (INTS).
     */
    static Pb attrInts(String name, long... values) {
        Pb a = new Pb().s(1, name);
        for (long v : values) {
            a.i(8, v);
        }
        return a.i(20, 7);
    }

    /** ONNX graph (opset 13) of float tensors, with int64 constants for shapes and slices. */
    static final class Graph {
        /**
         * A GraphProto named sample. Nodes go into field 1, initializers into 5, inputs into 11
         * and outputs into 12, each in call order; ONNX expects nodes in data-flow order, so node
         * calls must follow it.
         */
        private final Pb graph = new Pb().s(2, "sample");

        Graph node(String op, String inputs, String outputs, Pb... attributes) {
            Pb node = new Pb();
            // Names are split on commas with no trimming, so a space would become part of the
            // name.
            for (String in : inputs.split(",")) {
                node.s(1, in);
            }
            for (String out : outputs.split(",")) {
                node.s(2, out);
            }
            node.s(4, op);
            for (Pb a : attributes) {
                node.m(5, a);
            }
            graph.m(1, node);
            return this;
        }

        Graph floats(String name, long[] dims, float... values) {
            // Raw data is little-endian IEEE floats with type 1 (FLOAT). The product of dims must
            // equal the number of values.
            ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float v : values) {
                raw.putFloat(v);
            }
            return initializer(name, dims, 1, raw.array());
        }

        Graph longs(String name, long... values) {
            ByteBuffer raw = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
            for (long v : values) {
                raw.putLong(v);
            }
            // Int64 constants are always 1-D with length values.length and type 7 (INT64). For
            // example, longs("s1", 52) gives the one-element tensor [52].
            return initializer(name, new long[]{values.length}, 7, raw.array());
        }

        private Graph initializer(String name, long[] dims, int type, byte[] raw) {
            Pb tensor = new Pb();
            for (long d : dims) {
                tensor.i(1, d);
            }
            // TensorProto fields: dims 1, data_type 2, name 8, raw_data 9.
            tensor.i(2, type).s(8, name).b(9, raw);
            graph.m(5, tensor);
            return this;
        }

        Graph input(String name, long... dims) {
            graph.m(11, valueInfo(name, dims));
            return this;
        }

        Graph output(String name, long... dims) {
            graph.m(12, valueInfo(name, dims));
            return this;
        }

        /**
         * A ValueInfoProto holds the name and a TypeProto whose tensor type has elem_type 1
         * (float) and one dim_value message per dimension. Every input and output built here is
         * float.
         */
        private static Pb valueInfo(String name, long[] dims) {
            Pb shape = new Pb();
            for (long d : dims) {
                shape.m(1, new Pb().i(1, d));
            }
            Pb tensorType = new Pb().i(1, 1).m(2, shape);
            return new Pb().s(1, name).m(2, new Pb().m(1, tensorType));
        }

        byte[] model() {
            // A ModelProto with ir_version 8 in field 1, an opset import for the default domain at
            // version 13 in field 8, and the graph in field 7.
            Pb model = new Pb().i(1, 8).m(8, new Pb().s(1, "").i(2, 13)).m(7, graph);
            return model.out.toByteArray();
        }
    }
}
