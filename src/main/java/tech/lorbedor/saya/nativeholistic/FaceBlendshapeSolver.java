package tech.lorbedor.saya.nativeholistic;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tensorflow.lite.Interpreter;

/**
 * Blend shapes from the holistic face mesh: MediaPipe's face_blendshapes.tflite, taken from
 * face_landmarker.task, run on the CPU. Input is the 146-landmark subset of the 478-point mesh in
 * image pixels, [1, 146, 2]; output is 52 scores in MediaPipe's category order.
 */
final class FaceBlendshapeSolver implements AutoCloseable {
    private static final String TAG = "NativeHolistic";
    private static final String MODEL_ENTRY = "face_blendshapes.tflite";

    /** Mesh indices of the model's input, in input order. */
    private static final int[] SUBSET = {
            0, 1, 4, 5, 6, 7, 8, 10, 13, 14, 17, 21, 33, 37, 39,
            40, 46, 52, 53, 54, 55, 58, 61, 63, 65, 66, 67, 70, 78, 80,
            81, 82, 84, 87, 88, 91, 93, 95, 103, 105, 107, 109, 127, 132, 133,
            136, 144, 145, 146, 148, 149, 150, 152, 153, 154, 155, 157, 158, 159, 160,
            161, 162, 163, 168, 172, 173, 176, 178, 181, 185, 191, 195, 197, 234, 246,
            249, 251, 263, 267, 269, 270, 276, 282, 283, 284, 285, 288, 291, 293, 295,
            296, 297, 300, 308, 310, 311, 312, 314, 317, 318, 321, 323, 324, 332, 334,
            336, 338, 356, 361, 362, 365, 373, 374, 375, 377, 378, 379, 380, 381, 382,
            384, 385, 386, 387, 388, 389, 390, 397, 398, 400, 402, 405, 409, 415, 454,
            466, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477};

    /** The model's 52 output categories, in output order. */
    private static final String[] CATEGORIES = {
            "_neutral", "browDownLeft", "browDownRight", "browInnerUp", "browOuterUpLeft",
            "browOuterUpRight", "cheekPuff", "cheekSquintLeft", "cheekSquintRight",
            "eyeBlinkLeft", "eyeBlinkRight", "eyeLookDownLeft", "eyeLookDownRight",
            "eyeLookInLeft", "eyeLookInRight", "eyeLookOutLeft", "eyeLookOutRight",
            "eyeLookUpLeft", "eyeLookUpRight", "eyeSquintLeft", "eyeSquintRight",
            "eyeWideLeft", "eyeWideRight", "jawForward", "jawLeft", "jawOpen", "jawRight",
            "mouthClose", "mouthDimpleLeft", "mouthDimpleRight", "mouthFrownLeft",
            "mouthFrownRight", "mouthFunnel", "mouthLeft", "mouthLowerDownLeft",
            "mouthLowerDownRight", "mouthPressLeft", "mouthPressRight", "mouthPucker",
            "mouthRight", "mouthRollLower", "mouthRollUpper", "mouthShrugLower",
            "mouthShrugUpper", "mouthSmileLeft", "mouthSmileRight", "mouthStretchLeft",
            "mouthStretchRight", "mouthUpperUpLeft", "mouthUpperUpRight", "noseSneerLeft",
            "noseSneerRight"};

    private final Interpreter interpreter;
    /** Output slot of each category; -1 for a name the caller has no slot for (_neutral). */
    private final int[] slots = new int[CATEGORIES.length];
    private final ByteBuffer input =
            ByteBuffer.allocateDirect(SUBSET.length * 2 * 4).order(ByteOrder.nativeOrder());
    private final ByteBuffer output =
            ByteBuffer.allocateDirect(CATEGORIES.length * 4).order(ByteOrder.nativeOrder());
    private float solveMs;

    private FaceBlendshapeSolver(Interpreter interpreter, Map<String, Integer> blendIndex) {
        this.interpreter = interpreter;
        for (int i = 0; i < CATEGORIES.length; i++) {
            Integer slot = blendIndex.get(CATEGORIES[i].toLowerCase(Locale.ROOT));
            slots[i] = slot != null ? slot : -1;
        }
    }

    /**
     * The model comes from face_landmarker.task beside the holistic model, or from the bundle for a
     * "!/assets/" path. Returns null when it can't be had.
     */
    static FaceBlendshapeSolver create(AssetManager assets, String modelPath,
                                       Map<String, Integer> blendIndex) {
        try {
            byte[] task;
            if (modelPath.contains("!/assets/")) {
                task = ModelCrypto.readBytes(assets, ModelCrypto.FACE_LANDMARKER_TASK);
            } else {
                File sibling = new File(new File(modelPath).getParentFile(), "face_landmarker.task");
                task = Files.readAllBytes(sibling.toPath());
            }
            ByteBuffer model = taskEntry(task);
            if (model == null) {
                Log.w(TAG, "face_landmarker.task holds no " + MODEL_ENTRY);
                return null;
            }
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(1);
            return new FaceBlendshapeSolver(new Interpreter(model, options), blendIndex);
        } catch (Exception e) {
            Log.w(TAG, "Blend shape solver unavailable: " + e);
            return null;
        }
    }

    /** The entry as a direct buffer, or null when the archive does not hold it. */
    private static ByteBuffer taskEntry(byte[] task) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(task))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (MODEL_ENTRY.equals(entry.getName())) {
                    byte[] bytes = zip.readAllBytes();
                    ByteBuffer model = ByteBuffer.allocateDirect(bytes.length)
                            .order(ByteOrder.nativeOrder());
                    model.put(bytes).rewind();
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Runs the model on the mesh's subset, x and y scaled to pixels, and writes each score to its
     * slot in out. False when the mesh lacks the subset's points.
     */
    boolean solve(List<NormalizedLandmark> mesh, int width, int height, float[] out) {
        if (mesh.size() <= SUBSET[SUBSET.length - 1]) {
            return false;
        }
        long started = System.nanoTime();
        input.rewind();
        for (int index : SUBSET) {
            NormalizedLandmark point = mesh.get(index);
            input.putFloat(point.x() * width);
            input.putFloat(point.y() * height);
        }
        input.rewind();
        output.rewind();
        interpreter.run(input, output);
        output.rewind();
        for (int i = 0; i < CATEGORIES.length; i++) {
            float score = output.getFloat();
            if (slots[i] >= 0) {
                out[slots[i]] = score;
            }
        }
        float ms = (System.nanoTime() - started) / 1e6f;
        // Moving average with weight 0.1; the first run seeds it.
        solveMs = solveMs <= 0f ? ms : solveMs * 0.9f + ms * 0.1f;
        return true;
    }

    float solveMs() {
        return solveMs;
    }

    @Override
    public void close() {
        interpreter.close();
    }
}
