// Stand-in for TensorFlow Lite's GPU delegate (TFLite is served only with Android natives, and
// there is no GPU here): it keeps its options, and an interpreter using it runs on the CPU.
package org.tensorflow.lite.gpu;

public final class GpuDelegate implements AutoCloseable {
    private final Options options;

    public GpuDelegate(Options options) {
        this.options = options;
    }

    @Override
    public void close() {
    }

    public static final class Options extends GpuDelegateFactory.Options {
    }
}
