/*
 * Controls audio received from a remote user. Playback volume and level go straight to native,
 * while frame and decrypt listeners are registered natively and each yields a handle kept in a
 * field. Setting either listener first releases any earlier handle, so each kind has at most one
 * registration, and null only releases. destroy releases both handles before the RemoteTrackImpl
 * teardown.
 */
package com.qiniu.droid.rtc.track;

import app.rtc.manager.RtcCore;

import android.os.Handler;

import com.qiniu.droid.rtc.QNAudioDecryptListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;

public class RemoteAudioTrackImpl extends RemoteTrackImpl implements QNRemoteAudioTrack {
    /**
     * Native registration handles. Zero means nothing is registered, and each is reset to zero
     * after unregistering so the same handle is never released twice.
     */
    public long frameListenerHandle;
    public long decryptListenerHandle;

    public static native long nativeSetAudioFrameListener(long nativeTrack, QNAudioFrameListener listener);

    public static native void nativeUnSetAudioFrameListener(long nativeTrack, long callbackHandle);

    public static native long nativeSetAudioDecryptListener(long nativeTrack, QNAudioDecryptListener listener);

    public static native void nativeUnSetAudioDecryptListener(long nativeTrack, long callbackHandle);

    public static native void nativeSetVolume(long nativeTrack, double volume);

    public static native float nativeGetVolumeLevel(long nativeTrack);

    @CalledByNative
    public RemoteAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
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
    public float getVolumeLevel() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return 0;
        }
        return nativeGetVolumeLevel(getNativeTrack());
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        if (frameListenerHandle != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), frameListenerHandle);
            frameListenerHandle = 0;
        }
        if (listener != null) {
            // Frames are forwarded through the shared RtcCore handler, so the caller's
            // listener runs on that handler's thread, not the native one.
            frameListenerHandle = nativeSetAudioFrameListener(getNativeTrack(), new WrapperFrameListener(listener, RtcCore.getHandler()));
        }
    }

    @Override
    public void setAudioDecryptListener(QNAudioDecryptListener listener) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        if (decryptListenerHandle != 0) {
            nativeUnSetAudioDecryptListener(getNativeTrack(), decryptListenerHandle);
            decryptListenerHandle = 0;
        }
        if (listener != null) {
            decryptListenerHandle = nativeSetAudioDecryptListener(getNativeTrack(), listener);
        }
    }

    @Override
    @CalledByNative
    public void destroy() {
        // Unlike LocalAudioTrackImpl, teardown returns early with a warning when the native track
        // is invalid, leaving both handles untouched.
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        if (frameListenerHandle != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), frameListenerHandle);
            frameListenerHandle = 0;
        }
        if (decryptListenerHandle != 0) {
            nativeUnSetAudioDecryptListener(getNativeTrack(), decryptListenerHandle);
            decryptListenerHandle = 0;
        }
        super.destroy();
    }

    /**
     * Adapter that re-posts each frame callback onto the given handler. The ByteBuffer reference
     * is captured in the posted runnable, and the listener reads it only when the handler runs it,
     * not during the native callback.
     */
    private static class WrapperFrameListener implements QNAudioFrameListener {
        public final QNAudioFrameListener listener;
        public final Handler handler;

        public WrapperFrameListener(QNAudioFrameListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onAudioFrameAvailable(ByteBuffer audioBuffer, int size, int bitsPerSample, int sampleRate, int channels) {
            handler.post(() -> listener.onAudioFrameAvailable(audioBuffer, size, bitsPerSample, sampleRate, channels));
        }
    }
}
