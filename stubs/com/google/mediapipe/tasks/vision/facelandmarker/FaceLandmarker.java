// Stand-in for MediaPipe's face landmarker (tasks-vision is not served by any reachable
// registry). It replays the face and blend shapes that its .task model lists (format in
// TaskArchive) for every frame, in LIVE_STREAM fashion; a model without that list fails
// createFromOptions.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.LiveStreamTask;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.core.TaskArchive;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class FaceLandmarker extends LiveStreamTask<FaceLandmarkerResult> {
    private final TaskArchive archive;
    private final FaceLandmarkerOptions options;

    private FaceLandmarker(FaceLandmarkerOptions options, TaskArchive archive) {
        super("mediapipe-face", options.runningMode, options.resultListener,
                options.errorListener);
        this.archive = archive;
        this.options = options;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(options, TaskArchive.read(options.baseOptions.modelAssetBuffer()));
    }

    @Override
    protected FaceLandmarkerResult result(MPImage image, long timestampMs) {
        // Only whether numFaces is positive matters here. At most one face is ever reported,
        // unlike MediaPipe, which reports up to numFaces faces.
        boolean face = !archive.normalized("face").isEmpty() && options.numFaces > 0;
        if (!options.outputFaceBlendshapes) {
            return new FaceLandmarkerResult(Optional.empty());
        }
        List<List<Category>> shapes = face && !archive.blendshapes().isEmpty()
                ? Collections.singletonList(archive.blendshapes())
                : Collections.emptyList();
        return new FaceLandmarkerResult(Optional.of(shapes));
    }

    public static final class FaceLandmarkerOptions {
        private BaseOptions baseOptions;
        private RunningMode runningMode = RunningMode.IMAGE;
        private int numFaces = 1;
        private boolean outputFaceBlendshapes;
        private OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> resultListener;
        private ErrorListener errorListener;

        public static FaceLandmarkerOptions builder() {
            return new FaceLandmarkerOptions();
        }

        public FaceLandmarkerOptions setBaseOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
            return this;
        }

        public FaceLandmarkerOptions setRunningMode(RunningMode runningMode) {
            this.runningMode = runningMode;
            return this;
        }

        public FaceLandmarkerOptions setNumFaces(int numFaces) {
            this.numFaces = numFaces;
            return this;
        }

        /**
         * This setter, the other two confidence setters and setOutputFacialTransformationMatrixes
         * ignore their argument. In MediaPipe these values filter detections and add
         * transformation matrices to the result.
         */
        public FaceLandmarkerOptions setMinFaceDetectionConfidence(float value) {
            return this;
        }

        public FaceLandmarkerOptions setMinFacePresenceConfidence(float value) {
            return this;
        }

        public FaceLandmarkerOptions setMinTrackingConfidence(float value) {
            return this;
        }

        public FaceLandmarkerOptions setOutputFaceBlendshapes(boolean value) {
            outputFaceBlendshapes = value;
            return this;
        }

        public FaceLandmarkerOptions setOutputFacialTransformationMatrixes(boolean value) {
            return this;
        }

        public FaceLandmarkerOptions setResultListener(
                OutputHandler.ResultListener<FaceLandmarkerResult, MPImage> listener) {
            resultListener = listener;
            return this;
        }

        public FaceLandmarkerOptions setErrorListener(ErrorListener listener) {
            errorListener = listener;
            return this;
        }

        public FaceLandmarkerOptions build() {
            return this;
        }
    }
}
