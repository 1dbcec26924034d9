// Stand-in for CameraX's camera selector (CameraX is not served by any reachable registry).
package androidx.camera.core;

public final class CameraSelector {
    /** A front camera's sensor reports its frames turned by 270 degrees. */
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(270);

    private final int sensorRotationDegrees;

    private CameraSelector(int sensorRotationDegrees) {
        this.sensorRotationDegrees = sensorRotationDegrees;
    }

    /** Rotation that the selected camera reports for its frames. */
    public int sensorRotationDegrees() {
        return sensorRotationDegrees;
    }
}
