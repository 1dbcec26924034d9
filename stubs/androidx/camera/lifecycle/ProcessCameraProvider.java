// Stand-in for CameraX's camera provider (CameraX is not served here, and a camera is a device).
// A bound ImageAnalysis gets generated RGBA_8888 frames on its executor while the lifecycle is at
// least STARTED: one at a time (the next only after close()), at the use case's frame rate, sized
// by the resolution strategy's bound size, with the sensor rotation that the selected camera
// reports and timestamps in ns on SystemClock's uptime base. unbindAll stops them.
//
// Frame pixels: R grows along x, G along y, B is the frame number; rows are padded.
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.SystemClock;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/**
 * Runs one daemon thread per bound use case that paints frames and hands them out. Unlike CameraX,
 * binding returns no Camera, and a destroyed lifecycle leaves its thread polling until unbindAll.
 */
public final class ProcessCameraProvider {
    private static final int ROW_PADDING = 32;
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<Thread> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static Future<ProcessCameraProvider> getInstance(Context context) {
        return CompletableFuture.completedFuture(INSTANCE);
    }

    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
                                             ImageAnalysis... useCases) {
        for (ImageAnalysis analysis : useCases) {
            Thread camera = new Thread(() -> stream(owner, selector, analysis), "CameraX-camerax");
            camera.setDaemon(true);
            cameras.add(camera);
            camera.start();
        }
    }

    public synchronized void unbindAll() {
        for (Thread camera : cameras) {
            camera.interrupt();
        }
        cameras.clear();
    }

    private static void stream(LifecycleOwner owner, CameraSelector selector, ImageAnalysis analysis) {
        Size size = analysis.getResolutionSelector().getResolutionStrategy().getBoundSize();
        // The interval is in whole milliseconds, so 30 fps sleeps 33 ms. Painting each frame adds
        // to that, so the delivered rate runs a little under the one set.
        long intervalMs = 1000L / Math.max(1, analysis.getFrameRate());
        Semaphore free = new Semaphore(1);
        int frameNumber = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(intervalMs);
                if (!owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
                        || !free.tryAcquire()) {
                    continue;
                }
                // Rotation is always the sensor's and ignores the builder's target rotation,
                // unlike CameraX.
                Frame frame = new Frame(size.getWidth(), size.getHeight(), frameNumber++,
                        selector.sensorRotationDegrees(), free);
                analysis.getExecutor().execute(() -> analysis.getAnalyzer().analyze(frame));
            }
        } catch (InterruptedException ignored) {
            // unbound
        }
    }

    private static final class Frame implements ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
        private final int width;
        private final int height;
        private final int rotation;
        /**
         * Uptime milliseconds are scaled to nanoseconds, so timestamps step in whole milliseconds.
         */
        private final long timestampNs = SystemClock.uptimeMillis() * 1_000_000L;
        private final ByteBuffer pixels;
        private final Semaphore free;
        private boolean closed;

        Frame(int width, int height, int number, int rotation, Semaphore free) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.free = free;
            int stride = getRowStride();
            pixels = ByteBuffer.allocateDirect(stride * height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = y * stride + x * 4;
                    pixels.put(at, (byte) (x * 255 / Math.max(1, width - 1)));
                    pixels.put(at + 1, (byte) (y * 255 / Math.max(1, height - 1)));
                    pixels.put(at + 2, (byte) number);
                    pixels.put(at + 3, (byte) 255);
                }
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{this};
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                free.release();
            }
        }

        @Override
        public long getTimestamp() {
            return timestampNs;
        }

        @Override
        public int getRotationDegrees() {
            return rotation;
        }

        @Override
        public ByteBuffer getBuffer() {
            return pixels;
        }

        @Override
        public int getRowStride() {
            return width * 4 + ROW_PADDING;
        }
    }
}
