/*
 * Local audio track backed by the microphone. Capture-device settings (input volume, event
 * listener, sample format, communication mode) go to the RtcEngine dispatcher. Ear monitoring,
 * playback volume and recording go through static native calls on the track handle. initialize
 * must run before the other calls so the dispatcher is set and the config applied. Volume changes
 * are reported as platform events, throttled through lastVolume, and destroy resets the dispatcher
 * before the inherited teardown.
 */
package com.qiniu.droid.rtc.track;

import rtc.droid.sdk.engine.audio.core.RtcEngine;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;
import org.britevel.CalledByNative;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack {
    private final static String TAG = "MicrophoneAudioTrackImpl";

    public static native void nativeSetEarMonitorEnabled(long nativeTrack, boolean enabled);

    public static native boolean nativeIsEarMonitorEnabled(long nativeTrack);

    public static native void nativeSetPlayingVolume(long nativeTrack, float volume);

    public static native float nativeGetPlayingVolume(long nativeTrack);

    public static native boolean nativeStartRecording(long nativeTrack);

    public static native boolean nativeStopRecording(long nativeTrack);

    /**
     * Volume last reported as a platform event; -1 is the never-reported sentinel, which makes the
     * first valid setVolume always report.
     */
    public double lastVolume = -1f;

    @CalledByNative
    public MicrophoneAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    /**
     * Separate from the constructor, which native calls with only a handle. The dispatcher is
     * assigned before applyConfig because applyConfig reads it.
     */
    public void initialize(RtcEngine dispatcher, QNMicrophoneAudioTrackConfig config) {
        super.setAudioDispatcher(dispatcher);
        applyConfig(config);
    }

    @Override
    public void setVolume(double volume) {
        // The accepted range is 0 to 10 inclusive; any value outside it only logs a warning and
        // changes nothing.
        if (volume < 0 || volume > 10) {
            RtcLogger.warn(TAG, "Not support parameter");
        } else {
            if (audioDispatcher != null) {
                audioDispatcher.setMicrophoneVolume(volume);
            }
            // Reporting is throttled: an event fires on the first call or when the volume has
            // moved at least 0.25 from the last reported value. For example, 1.0 reports, then 1.1
            // sends nothing, then 1.3 reports and lastVolume becomes 1.3. The dispatcher still
            // receives every value.
            if (lastVolume == -1 || Math.abs(volume - lastVolume) >= 0.25) {
                JSONObject jsonObject = new JSONObject();
                JsonUtils.putSafely(jsonObject, "local_id", getLocalID());
                JsonUtils.putSafely(jsonObject, "volume", volume);
                QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                        new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume, jsonObject.toString()));
                lastVolume = volume;
            }
        }
    }

    @Override
    public void setEarMonitorEnabled(boolean enabled) {
        // Unlike the other native-backed calls in these tracks, these accessors skip the warning
        // when the native track is invalid; the getters then return false or 0.
        if (isNativeValid()) {
            nativeSetEarMonitorEnabled(getNativeTrack(), enabled);
        }
    }

    @Override
    public boolean isEarMonitorEnabled() {
        if (isNativeValid()) {
            return nativeIsEarMonitorEnabled(getNativeTrack());
        }
        return false;
    }

    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // The listener reaches the dispatcher only when one is set, but the platform event is
        // dispatched either way.
        if (audioDispatcher != null) {
            audioDispatcher.setMicrophoneEventListener(listener);
        }
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putSafely(jsonObject, "valid_listener", listener != null);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, jsonObject.toString()));
    }

    @Override
    public void setPlayingVolume(float volume) {
        if (isNativeValid()) {
            nativeSetPlayingVolume(getNativeTrack(), volume);
        }
    }

    @Override
    public float getPlayingVolume() {
        if (isNativeValid()) {
            return nativeGetPlayingVolume(getNativeTrack());
        }
        return 0;
    }

    @Override
    public boolean startRecording() {
        if (isNativeValid()) {
            return nativeStartRecording(getNativeTrack());
        }
        return false;
    }

    @Override
    public boolean stopRecording() {
        if (isNativeValid()) {
            return nativeStopRecording(getNativeTrack());
        }
        return false;
    }

    @Override
    public void destroy() {
        // The dispatcher's audio state is reset before the parent teardown, which still detaches
        // the frame listener from it.
        if (audioDispatcher != null) {
            audioDispatcher.resetState();
        }
        super.destroy();
    }

    public final void applyConfig(QNMicrophoneAudioTrackConfig config) {
        if (audioDispatcher != null) {
            // External capture is turned off (the microphone records) before format and mode are
            // changed.
            audioDispatcher.enableExternalAudioRecord(false);
            // Sample rate and channel count both come from the config's audio quality, so the
            // config and its quality must be non-null.
            audioDispatcher.setAudioParams(config.getAudioQuality().getSampleRate(), config.getAudioQuality().getChannelCount());
            audioDispatcher.setUseCommunicationMode(config.isCommunicationModeOn());
        }
    }
}
