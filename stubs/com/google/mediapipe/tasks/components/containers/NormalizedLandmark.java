// Stand-in for MediaPipe's image landmark, x and y normalized to the image (tasks-vision is not
// served by any reachable registry).
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public class NormalizedLandmark extends Landmark {
    public NormalizedLandmark(float x, float y, float z, Optional<Float> visibility,
                              Optional<Float> presence) {
        super(x, y, z, visibility, presence);
    }
}
