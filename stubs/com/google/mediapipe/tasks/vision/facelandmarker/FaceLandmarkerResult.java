// Stand-in for MediaPipe's face landmarker result (tasks-vision is not served by any reachable
// registry).
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.Category;

import java.util.List;
import java.util.Optional;

public final class FaceLandmarkerResult {
    private final Optional<List<List<Category>>> faceBlendshapes;

    FaceLandmarkerResult(Optional<List<List<Category>>> faceBlendshapes) {
        this.faceBlendshapes = faceBlendshapes;
    }

    /** One list of categories per face, present when the options asked for blend shapes. */
    public Optional<List<List<Category>>> faceBlendshapes() {
        return faceBlendshapes;
    }
}
