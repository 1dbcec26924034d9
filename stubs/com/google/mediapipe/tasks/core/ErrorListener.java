// Stand-in for MediaPipe's error callback (tasks-vision is not served by any reachable registry).
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
