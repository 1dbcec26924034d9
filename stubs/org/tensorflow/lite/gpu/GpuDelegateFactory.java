// Stand-in for TensorFlow Lite's GPU delegate options (TFLite is served only with Android
// natives, which do not load on the JVM): the options are only kept.
package org.tensorflow.lite.gpu;

public class GpuDelegateFactory {
    public static class Options {
        public static final int INFERENCE_PREFERENCE_SUSTAINED_SPEED = 1;

        private boolean precisionLossAllowed = true;
        private int inferencePreference;
        private GpuBackend forceBackend;

        public Options setPrecisionLossAllowed(boolean allowed) {
            precisionLossAllowed = allowed;
            return this;
        }

        public Options setInferencePreference(int preference) {
            inferencePreference = preference;
            return this;
        }

        public Options setForceBackend(GpuBackend backend) {
            forceBackend = backend;
            return this;
        }

        public enum GpuBackend {
            OPENCL,
            OPENGL
        }
    }
}
