// Stand-in for the WebRTC-style ScreenCapturerAndroid: a screen device stand-in that delivers I420 frames of the requested size and rate; it keeps the projection permission and callback it is given.
package org.britevel;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends DeviceCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    void deliverFrame(long timestampNs, long frameIndex) {
        deliver(new VideoFrame(paintI420(frameIndex), 0, timestampNs));
    }
}
