/*
 * Supplies a screen-capture source for an RTC video track, built lazily through
 * ScreenCaptureHelper when screen capture is supported.
 */
package com.qiniu.droid.rtc.media;

import rtc.droid.core.engine.capture.screen.ScreenCaptureHelper;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.model.QNImage;

import org.britevel.CalledByNative;
import org.britevel.VideoCapturer;

public class VideoTrackScreen extends RTCVideoTrackSource {
    public VideoCapturer screenCapturer;

    @CalledByNative
    public VideoTrackScreen() {
    }

    @Override
    public VideoCapturer createCapturer() {
        if (screenCapturer != null) {
            return screenCapturer;
        }
        // When it is unsupported, null is returned and nothing is cached, so the next call checks
        // again.
        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            screenCapturer = ScreenCaptureHelper.createCapturer();
        }
        return screenCapturer;
    }

    /**
     * Screen tracks ignore image replacement.
     */
    @Override
    public void replaceVideoWithImage(QNImage image) {
    }

    @Override
    public void dispose() {
        super.dispose();
        if (screenCapturer != null) {
            screenCapturer.dispose();
            // Cleared so a later createCapturer builds a fresh capturer.
            screenCapturer = null;
        }
    }
}
