// Part of the MediaPipe stand-in (tasks-vision is not served by any reachable registry): the
// LIVE_STREAM side of a landmarker. detectAsync answers every frame on the task's worker thread
// through the result listener, with the frame's timestamp; failures go to the error listener.
package com.google.mediapipe.tasks.core;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LiveStreamTask<R> implements AutoCloseable {
    private final ExecutorService worker;
    private final OutputHandler.ResultListener<R, MPImage> resultListener;
    private final ErrorListener errorListener;
    private long lastTimestampMs = Long.MIN_VALUE;
    private volatile boolean closed;

    protected LiveStreamTask(String name, RunningMode mode,
                             OutputHandler.ResultListener<R, MPImage> resultListener,
                             ErrorListener errorListener) {
        if (mode != RunningMode.LIVE_STREAM || resultListener == null) {
            throw new IllegalArgumentException("The stand-in runs LIVE_STREAM with a result listener");
        }
        this.resultListener = resultListener;
        this.errorListener = errorListener;
        worker = Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }

    /** The task's answer for the frame at this timestamp. */
    protected abstract R result(MPImage image, long timestampMs);

    public synchronized void detectAsync(MPImage image, long timestampMs) {
        if (closed) {
            throw new IllegalStateException("Task is closed");
        }
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("Input timestamp must be monotonically increasing");
        }
        lastTimestampMs = timestampMs;
        worker.execute(() -> {
            try {
                resultListener.run(result(image, timestampMs), image);
            } catch (RuntimeException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        });
    }

    @Override
    public void close() {
        closed = true;
        worker.shutdown();
    }
}
