// Stand-in for TensorFlow Lite's tensor description (TFLite is served only with Android
// natives, which do not load on the JVM).
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
