// Stand-in for MediaPipe's world landmark (tasks-vision is not served by any reachable registry).
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

/**
 * Built with a public constructor and compared by identity, unlike MediaPipe's value-compared
 * Landmark, which is made through create.
 */
public class Landmark {
    private final float x;
    private final float y;
    private final float z;
    private final Optional<Float> visibility;
    private final Optional<Float> presence;

    public Landmark(float x, float y, float z, Optional<Float> visibility, Optional<Float> presence) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.visibility = visibility;
        this.presence = presence;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public Optional<Float> visibility() {
        return visibility;
    }

    public Optional<Float> presence() {
        return presence;
    }
}
