// Stand-in for the WebRTC-style ScreenCapturerAndroid: a screen device stand-in that delivers I420 frames of the requested size and rate; the projection permission and callback are accepted with no effect.
package org.britevel;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends DeviceCapturer {

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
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
