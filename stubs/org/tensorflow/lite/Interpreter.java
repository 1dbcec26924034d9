// Stand-in for TensorFlow Lite's interpreter (TFLite is served only with Android natives, which
// do not load on the JVM). It opens its model buffer as an ONNX model with ONNX Runtime: run feeds
// the float buffer as the model's single input, in the input's declared shape, and writes the
// single output's floats into the output buffer. Delegates only keep their options.
package org.tensorflow.lite;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import org.tensorflow.lite.gpu.GpuDelegate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Interpreter implements AutoCloseable {
    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final OrtSession session;
    private final String inputName;
    private final long[] inputShape;

    public Interpreter(ByteBuffer model, Options options) {
        try (OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions()) {
            // An unset thread count of -1 becomes a single thread here, whereas TFLite leaves the
            // choice to its runtime.
            sessionOptions.setIntraOpNumThreads(Math.max(1, options.numThreads));
            session = env.createSession(model.duplicate(), sessionOptions);
            inputName = session.getInputNames().iterator().next();
            inputShape = shape(session.getInputInfo().get(inputName));
        } catch (OrtException e) {
            throw new IllegalArgumentException("Cannot create interpreter: " + e.getMessage(), e);
        }
    }

    /**
     * Only ByteBuffers of floats are accepted, and anything else fails the cast, where TFLite also
     * takes arrays and other buffers. Both buffers are read from position zero in native byte
     * order, whatever order they were set to.
     */
    public void run(Object input, Object output) {
        ByteBuffer in = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder());
        in.rewind();
        try (OnnxTensor tensor = OnnxTensor.createTensor(env, in.asFloatBuffer(), inputShape);
             OrtSession.Result result = session.run(Collections.singletonMap(inputName, tensor))) {
            ByteBuffer out = ((ByteBuffer) output).duplicate().order(ByteOrder.nativeOrder());
            out.rewind();
            out.asFloatBuffer().put(((OnnxTensor) result.get(0)).getFloatBuffer());
        } catch (OrtException e) {
            throw new IllegalStateException("Inference failed: " + e.getMessage(), e);
        }
    }

    public Tensor getOutputTensor(int index) {
        try {
            List<NodeInfo> outputs = new ArrayList<>(session.getOutputInfo().values());
            long[] dims = shape(outputs.get(index));
            int[] shape = new int[dims.length];
            for (int i = 0; i < dims.length; i++) {
                shape[i] = (int) dims[i];
            }
            return new Tensor(shape);
        } catch (OrtException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            session.close();
        } catch (OrtException ignored) {
        }
    }

    private static long[] shape(NodeInfo info) {
        return ((TensorInfo) info.getInfo()).getShape();
    }

    public static final class Options {
        private int numThreads = -1;
        private final List<GpuDelegate> delegates = new ArrayList<>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options addDelegate(GpuDelegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }
}
