// Stand-in for MediaPipe's holistic result (tasks-vision is not served by any reachable registry).
package com.google.mediapipe.tasks.vision.holisticlandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Landmark;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.TaskArchive;

import java.util.List;
import java.util.Optional;

public final class HolisticLandmarkerResult {
    private final long timestampMs;
    private final TaskArchive archive;
    private final boolean withBlendshapes;

    HolisticLandmarkerResult(long timestampMs, TaskArchive archive, boolean withBlendshapes) {
        this.timestampMs = timestampMs;
        this.archive = archive;
        this.withBlendshapes = withBlendshapes;
    }

    public long timestampMs() {
        return timestampMs;
    }

    /**
     * Each accessor rebuilds its list from the parsed model on every call and gives the same
     * landmarks for every frame. MediaPipe's result instead holds one fixed set of detections for
     * its frame.
     */
    public List<NormalizedLandmark> poseLandmarks() {
        return archive.normalized("pose");
    }

    public List<Landmark> poseWorldLandmarks() {
        return archive.world("pose_world");
    }

    public List<NormalizedLandmark> leftHandLandmarks() {
        return archive.normalized("left_hand");
    }

    public List<Landmark> leftHandWorldLandmarks() {
        return archive.world("left_hand_world");
    }

    public List<NormalizedLandmark> rightHandLandmarks() {
        return archive.normalized("right_hand");
    }

    public List<Landmark> rightHandWorldLandmarks() {
        return archive.world("right_hand_world");
    }

    public List<NormalizedLandmark> faceLandmarks() {
        return archive.normalized("face");
    }

    /** Present only when the options asked for blend shapes and the model lists some. */
    public Optional<List<Category>> faceBlendshapes() {
        return withBlendshapes && !archive.blendshapes().isEmpty()
                ? Optional.of(archive.blendshapes()) : Optional.empty();
    }
}
