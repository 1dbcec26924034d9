// Stand-in for MediaPipe's task base options (tasks-vision is not served by any reachable
// registry): keeps the model buffer; the delegate and its options are only kept by the builder.
package com.google.mediapipe.tasks.core;

import java.nio.ByteBuffer;

public final class BaseOptions {
    private final ByteBuffer modelAssetBuffer;

    private BaseOptions(Builder builder) {
        modelAssetBuffer = builder.modelAssetBuffer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ByteBuffer modelAssetBuffer() {
        return modelAssetBuffer;
    }

    public static final class Builder {
        private ByteBuffer modelAssetBuffer;
        private Delegate delegate = Delegate.CPU;
        private DelegateOptions delegateOptions;

        public Builder setModelAssetBuffer(ByteBuffer buffer) {
            modelAssetBuffer = buffer;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder setDelegateOptions(DelegateOptions options) {
            delegateOptions = options;
            return this;
        }

        public BaseOptions build() {
            if (modelAssetBuffer == null) {
                throw new IllegalArgumentException("Model asset is not set");
            }
            return new BaseOptions(this);
        }
    }

    public abstract static class DelegateOptions {
        public static final class GpuOptions extends DelegateOptions {
            private String cachedKernelPath;
            private String serializedModelDir;
            private String modelToken;

            /**
             * builder() hands back the options object itself, so build() returns that same
             * instance and later setter calls still change it. MediaPipe's builder produces a
             * separate options value instead.
             */
            public static GpuOptions builder() {
                return new GpuOptions();
            }

            public GpuOptions setCachedKernelPath(String path) {
                cachedKernelPath = path;
                return this;
            }

            public GpuOptions setSerializedModelDir(String dir) {
                serializedModelDir = dir;
                return this;
            }

            public GpuOptions setModelToken(String token) {
                modelToken = token;
                return this;
            }

            public GpuOptions build() {
                return this;
            }
        }
    }
}
