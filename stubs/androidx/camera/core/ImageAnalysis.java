// Stand-in for CameraX's image analysis use case (CameraX is not served by any reachable
// registry): keeps its settings and the analyzer that the stand-in camera feeds.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    private final Builder settings;
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis(Builder settings) {
        this.settings = settings;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public ResolutionSelector getResolutionSelector() {
        return settings.resolutionSelector;
    }

    public int getFrameRate() {
        return settings.frameRate;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;
        private int outputImageFormat;
        private int backpressureStrategy;
        private int targetRotation;
        private int frameRate = 30;

        public Builder setResolutionSelector(ResolutionSelector selector) {
            resolutionSelector = selector;
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            outputImageFormat = format;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            backpressureStrategy = strategy;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        /** Set through Camera2Interop's AE target fps range. */
        public Builder setFrameRate(int fps) {
            frameRate = fps;
            return this;
        }

        public ImageAnalysis build() {
            // CameraX defaults to YUV_420_888 and accepts it, but this stub rejects every format
            // except RGBA_8888.
            if (outputImageFormat != OUTPUT_IMAGE_FORMAT_RGBA_8888) {
                throw new IllegalArgumentException("The stand-in camera delivers RGBA_8888 only");
            }
            return new ImageAnalysis(this);
        }
    }
}
