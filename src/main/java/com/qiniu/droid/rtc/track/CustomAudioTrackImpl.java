/*
 * Lets the app feed its own PCM audio into a local audio track. Each frame is copied out of its
 * buffer and passed to native code together with its format, and volume changes are forwarded as
 * well. Pushes are counted so that destroy can report how many frames were sent, and over how
 * long, before the base class tears the track down.
 */
package com.qiniu.droid.rtc.track;

import rtc.droid.sdk.engine.audio.core.AudioStreamPlaceholder;
import rtc.droid.util.JsonUtils;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;
import org.britevel.CalledByNative;

public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {

    public AudioStreamPlaceholder delegate;
    /**
     * frameStartTime stays 0 until the first push, which is how the first frame is detected.
     */
    public long frameStartTime;
    public long frameLastTime;
    public int frameCount;

    @CalledByNative
    public CustomAudioTrackImpl(long track) {
        super(track);
    }

    @Override
    public void pushAudioFrame(QNAudioFrame audioFrame) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }


        byte[] frameData = new byte[audioFrame.getSize()];
        // Resets the position and sets the limit on the caller's buffer, so exactly getSize bytes
        // from the start are read. The get call leaves the position at the limit.
        audioFrame.getData().position(0);
        audioFrame.getData().limit(audioFrame.getSize());
        audioFrame.getData().get(frameData);
        // Counted for the push-frame usage event that destroy reports.
        if (frameStartTime == 0) {
            frameStartTime = System.currentTimeMillis();
        }
        frameLastTime = System.currentTimeMillis();
        frameCount++;
        nativePushAudioFrame(getNativeTrack(), frameData, audioFrame.getSize(), audioFrame.getBitsPerSample(), audioFrame.getSampleRate(), audioFrame.getNumberOfChannels());
    }

    @Override
    public void setVolume(double volume) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }


        nativeSetVolume(getNativeTrack(), volume);
    }

    @Override
    public void destroy() {
        if (delegate != null) {
            delegate.start();
            throw null;
        } else {
            if (frameCount > 0) {
                // Example: pushes at 1000, 1020 and 1040 ms report count 3 and duration_ms 40, and
                // the counters are then zeroed.
                JSONObject info = new JSONObject();
                JsonUtils.putSafely(info, "count", frameCount);
                JsonUtils.putSafely(info, "duration_ms", frameLastTime - frameStartTime);
                QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushAudioFrame, info.toString()));

                frameStartTime = 0;
                frameLastTime = 0;
                frameCount = 0;
            }
            super.destroy();
        }
    }

    public static native void nativePushAudioFrame(long nativeTrack, byte[] data, int size, int bitsPerSample, int sampleRate, int numChannels);

    public static native void nativeSetVolume(long nativeTrack, double volume);
}
