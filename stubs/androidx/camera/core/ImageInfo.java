// Stand-in for CameraX's frame metadata (CameraX is not served by any reachable registry).
package androidx.camera.core;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();
}
