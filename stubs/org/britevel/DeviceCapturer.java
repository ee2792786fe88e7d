// Stand-in for a capture device (camera, screen): once started it delivers frames of the requested size at the requested rate on the capture thread's Handler.
package org.britevel;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;

abstract class DeviceCapturer implements VideoCapturer {
    private static final String TAG = "DeviceCapturer";

    SurfaceTextureHelper surfaceTextureHelper;
    Context applicationContext;
    private CapturerObserver capturerObserver;
    int width;
    int height;
    int framerate;
    /**
     * Non-null while capturing. It also tags the frame tasks posted for this run, so a stop or a
     * restart removes exactly those.
     */
    private Object session;
    /**
     * Capture-thread only: the device was opened by the start task and not yet closed.
     */
    private boolean opened;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
    }

    /**
     * The observer that gets the capture events and the frames.
     */
    CapturerObserver observer() {
        return capturerObserver;
    }

    /**
     * Returns at once. On the capture thread the device opens and onCapturerStarted(true) is
     * reported; frame n is due n / framerate seconds after this call.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (session != null) {
            Logging.w(TAG, "Capture already started");
            return;
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        final Object run = new Object();
        session = run;
        final long startMs = SystemClock.uptimeMillis();
        final long startNs = SystemClock.elapsedRealtimeNanos();
        surfaceTextureHelper.getHandler().post(() -> {
            if (!isSession(run)) {
                return;
            }
            onOpen();
            opened = true;
            observer().onCapturerStarted(true);
            deliverFrames(run, startMs, startNs);
        });
    }

    /**
     * Stops the frames on the capture thread, where onCapturerStoppedInCapturerThread is reported,
     * and returns after that with onCapturerStopped.
     */
    @Override
    public void stopCapture() {
        final Object stopped;
        synchronized (this) {
            stopped = session;
            session = null;
        }
        if (stopped == null) {
            return;
        }
        final Handler handler = surfaceTextureHelper.getHandler();
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            handler.removeCallbacksAndMessages(stopped);
            if (opened) {
                opened = false;
                onClose();
            }
            observer().onCapturerStoppedInCapturerThread();
        });
        observer().onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    synchronized boolean isCapturing() {
        return session != null;
    }

    private synchronized boolean isSession(Object run) {
        return session == run;
    }

    /**
     * On the capture thread: ends the frame tasks of the running session and returns the tag of
     * the one that continues it, or null when not capturing.
     */
    final Object renewSession() {
        final Object previous;
        final Object next = new Object();
        synchronized (this) {
            if (session == null) {
                return null;
            }
            previous = session;
            session = next;
        }
        surfaceTextureHelper.getHandler().removeCallbacksAndMessages(previous);
        return next;
    }

    /**
     * On the capture thread: frame n of the run is due at startMs + n / framerate seconds on the
     * Handler's clock and carries that time (from startNs) as its timestamp. Frames already due
     * are delivered at once, the next one is scheduled, until the run ends.
     */
    final void deliverFrames(final Object run, final long startMs, final long startNs) {
        final Handler handler = surfaceTextureHelper.getHandler();
        final int rate = framerate;
        new Runnable() {
            private long count;

            @Override
            public void run() {
                if (!isSession(run)) {
                    return;
                }
                deliverFrame(startNs + count * 1_000_000_000L / rate, count);
                count++;
                handler.postAtTime(this, run, startMs + count * 1000 / rate);
            }
        }.run();
    }

    /**
     * Hands the frame to the observer, then drops the capturer's reference.
     */
    final void deliver(VideoFrame frame) {
        observer().onFrameCaptured(frame);
        frame.release();
    }

    /**
     * On the capture thread, before onCapturerStarted.
     */
    void onOpen() {
    }

    /**
     * On the capture thread, when capture stops.
     */
    void onClose() {
    }

    /**
     * On the capture thread: sends the frames of one tick through deliver.
     */
    abstract void deliverFrame(long timestampNs, long frameIndex);

    /**
     * The picture the stand-in devices show, at the current size: a diagonal luma ramp that moves
     * one step per frame, written into rows of stride bytes; its chroma is neutral (128).
     */
    final void paintLuma(ByteBuffer dataY, int stride, long frameIndex) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dataY.put(y * stride + x, (byte) (x + y + frameIndex));
            }
        }
    }

    /**
     * An I420 frame of the current size showing the picture.
     */
    final JavaI420Buffer paintI420(long frameIndex) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        paintLuma(buffer.getDataY(), buffer.getStrideY(), frameIndex);
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        for (int i = 0; i < dataU.capacity(); i++) {
            dataU.put(i, (byte) 128);
            dataV.put(i, (byte) 128);
        }
        return buffer;
    }
}
