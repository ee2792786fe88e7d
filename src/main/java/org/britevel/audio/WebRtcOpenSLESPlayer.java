/*
 * Bridges a native OpenSL ES audio player to Java-side listeners and forwards Java settings back
 * to native code. The native side calls the @CalledByNative methods to report init success or
 * failure, a stop, and each block of played audio, which are passed on to whichever listener or
 * callback is set at that moment. It also supplies its player handle through
 * setNativeOpenSLESPlayer. Until then the handle is 0, and speaker mute and communication mode
 * requests are logged and dropped.
 */
package org.britevel.audio;

import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;
import org.britevel.Logging;
import org.britevel.ThreadUtils;

public class WebRtcOpenSLESPlayer {
    public static final String TAG = "WebRtcOpenSLESPlayer";
    /**
     * Stays 0 until native code calls setNativeOpenSLESPlayer, and checkNativeHandle treats 0 as
     * not yet set.
     */
    public long nativeOpenSLESPlayer;
    @Nullable
    public final JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback;
    @Nullable
    public JavaAudioDeviceModule.AudioTrackEventListener trackEventListener;
    @Nullable
    public JavaAudioDeviceModule.AudioDataCallback trackPlayDataCallback;

    public final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();

    public WebRtcOpenSLESPlayer(JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setAudioTrackEventListener(JavaAudioDeviceModule.AudioTrackEventListener
                                                                   trackEventListener) {
        Logging.d(TAG, "Set audio track event listener: " + trackEventListener);
        this.trackEventListener = trackEventListener;
    }

    public void setPlayDataCallback(JavaAudioDeviceModule.AudioDataCallback playDataCallback) {
        Logging.d(TAG, "Set play data callback: " + playDataCallback);
        this.trackPlayDataCallback = playDataCallback;
    }

    @CalledByNative
    private boolean initPlayout() {
        Logging.d(TAG, "initPlayout");
        // Reading the field once into a local keeps the null check and the call on the same
        // reference, even if a setter replaces the listener in between.
        JavaAudioDeviceModule.AudioTrackEventListener listener = trackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackInitDone();
        }
        // Returns true whether or not a listener is set.
        return true;
    }

    @CalledByNative
    private void initPlayoutFailed(String errorMessage) {
        Logging.e(TAG, "initPlayoutFailed : " + errorMessage);
        JavaAudioDeviceModule.AudioTrackErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onWebRtcAudioTrackInitError(errorMessage);
        }
    }

    @CalledByNative
    private boolean stopPlayout() {
        Logging.d(TAG, "stopPlayout");
        JavaAudioDeviceModule.AudioTrackEventListener listener = trackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackReleased();
        }
        return true;
    }

    @CalledByNative
    private void OnPlayoutDataGot(ByteBuffer audioData,
                                  int bytesPerSample,
                                  int sampleRate,
                                  int channelsCount,
                                  int frameSize) {
        JavaAudioDeviceModule.AudioDataCallback callback = trackPlayDataCallback;
        if (callback != null) {
            // The timestamp is taken on the Java side at the moment of delivery rather than
            // supplied by native code, and the buffer is handed on exactly as received.
            callback.onAudioDataAvailable(audioData, bytesPerSample, sampleRate, channelsCount, frameSize, System.nanoTime());
        }
    }

    @CalledByNative
    public void setNativeOpenSLESPlayer(long nativeHandle) {
        Logging.d(TAG, "setNativeOpenSLESPlayer : " + nativeHandle);
        nativeOpenSLESPlayer = nativeHandle;
    }

    public void setSpeakerMute(boolean mute) {
        Logging.i(TAG, "setSpeakerMute(" + mute + ")");
        // Requests made before the handle is set are not queued, so setting the handle later does
        // not replay them.
        if (!checkNativeHandle()) {
            return;
        }
        nativeSetSpeakerMute(nativeOpenSLESPlayer, mute);
    }

    public void setUseCommunicationMode(boolean enable) {
        Logging.i(TAG, "setUseCommunicationMode : " + enable);
        if (!checkNativeHandle()) {
            return;
        }
        nativeSetUseCommunicationMode(nativeOpenSLESPlayer, enable);
    }

    // Native calls are skipped until the native player handle has been set.
    private boolean checkNativeHandle() {
        if (nativeOpenSLESPlayer == 0) {
            Logging.w(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    /**
     * Static, so the handle argument rather than the Java instance selects the native player.
     */
    public static native void nativeSetSpeakerMute(long nativeOpenSLESPlayer, boolean mute);

    public static native void nativeSetUseCommunicationMode(long nativeOpenSLESPlayer, boolean enable);

}
