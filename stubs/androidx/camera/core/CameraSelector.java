// Stand-in for CameraX's camera selector (CameraX is not served by any reachable registry).
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** Sensor rotation that a camera facing this way reports for its frames. */
    public int sensorRotationDegrees() {
        return lensFacing == LENS_FACING_FRONT ? 270 : 90;
    }
}
