// Stand-in for CameraX's Camera2 interop (CameraX is not served by any reachable registry): an
// AE target fps range set here sets the stand-in camera's frame rate.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import androidx.camera.core.ImageAnalysis;

public final class Camera2Interop {
    private Camera2Interop() {
    }

    public static final class Extender<T> {
        private final ImageAnalysis.Builder builder;

        public Extender(ImageAnalysis.Builder builder) {
            this.builder = builder;
        }

        public <V> Extender<T> setCaptureRequestOption(CaptureRequest.Key<V> key, V value) {
            if (key == CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE) {
                builder.setFrameRate((Integer) ((Range<?>) value).getUpper());
            }
            return this;
        }
    }
}
