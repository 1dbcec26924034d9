// Stand-in for MediaPipe's running mode (tasks-vision is not served by any reachable registry).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    LIVE_STREAM
}
