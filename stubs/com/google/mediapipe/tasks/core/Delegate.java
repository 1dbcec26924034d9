// Stand-in for MediaPipe's delegate choice (tasks-vision is not served by any reachable registry).
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU,
    GPU
}
