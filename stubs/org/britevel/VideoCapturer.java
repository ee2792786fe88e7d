// Stand-in for the WebRTC-style VideoCapturer: a source of video frames.
package org.britevel;

import android.content.Context;

public interface VideoCapturer {
    /**
     * Frames and events are delivered on the helper's thread.
     */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    /**
     * Returns once capture has stopped.
     */
    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
