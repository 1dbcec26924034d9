// Stand-in for MediaPipe's holistic landmarker (tasks-vision is not served by any reachable
// registry). It replays the landmarks that its .task model lists (format in TaskArchive) for
// every frame, in LIVE_STREAM fashion; a model without that list fails createFromOptions.
package com.google.mediapipe.tasks.vision.holisticlandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.LiveStreamTask;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.core.TaskArchive;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class HolisticLandmarker extends LiveStreamTask<HolisticLandmarkerResult> {
    private final TaskArchive archive;
    private final boolean outputFaceBlendshapes;

    private HolisticLandmarker(HolisticLandmarkerOptions options, TaskArchive archive) {
        super("mediapipe-holistic", options.runningMode, options.resultListener,
                options.errorListener);
        this.archive = archive;
        outputFaceBlendshapes = options.outputFaceBlendshapes;
    }

    public static HolisticLandmarker createFromOptions(Context context,
                                                       HolisticLandmarkerOptions options) {
        return new HolisticLandmarker(options,
                TaskArchive.read(options.baseOptions.modelAssetBuffer()));
    }

    @Override
    protected HolisticLandmarkerResult result(MPImage image, long timestampMs) {
        return new HolisticLandmarkerResult(timestampMs, archive, outputFaceBlendshapes);
    }

    public static final class HolisticLandmarkerOptions {
        private BaseOptions baseOptions;
        private RunningMode runningMode = RunningMode.IMAGE;
        private boolean outputFaceBlendshapes;
        private OutputHandler.ResultListener<HolisticLandmarkerResult, MPImage> resultListener;
        private ErrorListener errorListener;

        public static HolisticLandmarkerOptions builder() {
            return new HolisticLandmarkerOptions();
        }

        public HolisticLandmarkerOptions setBaseOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
            return this;
        }

        public HolisticLandmarkerOptions setRunningMode(RunningMode runningMode) {
            this.runningMode = runningMode;
            return this;
        }

        /**
         * Each confidence and suppression threshold setter from here through
         * setMinHandLandmarksConfidence ignores its value. Every frame reports the model's lists
         * unfiltered, while MediaPipe uses these values to decide what it detects.
         */
        public HolisticLandmarkerOptions setMinFaceDetectionConfidence(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setMinFaceSuppressionThreshold(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setMinFacePresenceConfidence(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setMinPoseDetectionConfidence(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setMinPoseSuppressionThreshold(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setMinPosePresenceConfidence(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setMinHandLandmarksConfidence(float value) {
            return this;
        }

        public HolisticLandmarkerOptions setOutputFaceBlendshapes(boolean value) {
            outputFaceBlendshapes = value;
            return this;
        }

        /**
         * The flag is dropped, and the result has no segmentation masks at all, unlike
         * MediaPipe's, which can carry them when asked.
         */
        public HolisticLandmarkerOptions setOutputPoseSegmentationMasks(boolean value) {
            return this;
        }

        public HolisticLandmarkerOptions setResultListener(
                OutputHandler.ResultListener<HolisticLandmarkerResult, MPImage> listener) {
            resultListener = listener;
            return this;
        }

        public HolisticLandmarkerOptions setErrorListener(ErrorListener listener) {
            errorListener = listener;
            return this;
        }

        public HolisticLandmarkerOptions build() {
            return this;
        }
    }
}
