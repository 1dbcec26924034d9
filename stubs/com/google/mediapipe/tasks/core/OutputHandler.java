// Stand-in for MediaPipe's result callback types (tasks-vision is not served by any reachable
// registry).
package com.google.mediapipe.tasks.core;

public final class OutputHandler {
    private OutputHandler() {
    }

    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
