/*
 * Java front end for a native mixer of external audio sources. After setHandle supplies the native
 * handle, createAudioSource makes RTCAudioSource wrappers, and the other methods pass a source ID
 * with the handle to static native calls. pushAudioFrame is how caller audio data enters the
 * mixer. Methods are synchronized on the mixer and return defaults while the handle is zero, and
 * error events are re-posted to the main thread's Handler.
 */
package com.qiniu.droid.rtc.renderer.audio;

import rtc.droid.util.RtcLogger;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNAudioSource;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RTCAudioSourceMixer implements QNAudioSourceMixer,
        QNAudioSourceMixerListener {
    public long handle;

    /**
     * Tracks created sources so that release can destroy each native source.
     */
    public final List<RTCAudioSource> sources;
    public QNAudioSourceMixerListener listener;
    /**
     * Main-looper Handler through which onError reaches the user listener.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public RTCAudioSourceMixer(QNAudioSourceMixerListener listener) {
        this.listener = listener;
        sources = new ArrayList<>();
    }

    public void setHandle(long handle) {
        this.handle = handle;
        RtcLogger.info("QRTCDroid", "native handle " + this.handle);
    }

    public long getHandle() {
        return handle;
    }

    public synchronized void release() {
        if (isHandleValid()) {
            // Skipped entirely when the handle is already zero; the listener is cleared either
            // way.
            for (RTCAudioSource source : sources) {
                // destroy before release, which clears the source handle
                nativeDestroyAudioSource(handle, source.getHandle());
                source.release();
            }
            handle = 0;
        }
        listener = null;
    }

    @Override
    public synchronized QNAudioSource createAudioSource(int sourceId) {
        if (!isHandleValid()) {
            return null;
        }

        // The one-argument form passes false for autoPushExternalData and otherwise matches the
        // two-argument form.
        RTCAudioSource source = new RTCAudioSource(
                nativeCreateAudioSource(handle, sourceId, false));
        // Added to sources so that release destroys it later.
        sources.add(source);

        return source;
    }

    @Override
    public synchronized QNAudioSource createAudioSource(int sourceId,
                                                        boolean autoPushExternalData) {
        if (!isHandleValid()) {
            return null;
        }

        RTCAudioSource source = new RTCAudioSource(
                nativeCreateAudioSource(handle, sourceId, autoPushExternalData));
        sources.add(source);

        return source;
    }

    @Override
    public synchronized void setPublishEnabled(int sourceId, boolean enabled) {
        if (!isHandleValid()) {
            return;
        }

        nativeSetPublishEnabled(handle, sourceId, enabled);
    }

    @Override
    public synchronized boolean isPublishEnabled(int sourceId) {
        if (!isHandleValid()) {
            return false;
        }

        return nativeIsPublishEnabled(handle, sourceId);
    }

    @Override
    public synchronized void setVolume(int sourceId, float volume) {
        if (!isHandleValid()) {
            return;
        }

        nativeSetVolume(handle, sourceId, volume);
    }

    @Override
    public synchronized float getVolume(int sourceId) {
        if (!isHandleValid()) {
            return 0;
        }

        return nativeGetVolume(handle, sourceId);
    }

    @Override
    public synchronized void setAllSourcesVolume(float volume) {
        if (!isHandleValid()) {
            return;
        }

        // Sets one volume for all sources in a single native call.
        nativeSetAllSourcesVolume(handle, volume);
    }

    @Override
    public synchronized int pushAudioFrame(int sourceId, QNAudioFrame audioFrame) {
        if (!isHandleValid()) {
            return 0;
        }

        // Unpacks the frame into its buffer, byte size and format fields; a null frame throws
        // NullPointerException here before native code is reached. Returns 0 when the handle is
        // zero, otherwise the native result.
        return nativePushAudioFrame(handle, sourceId, audioFrame.getData(),
                audioFrame.getSize(), audioFrame.getBitsPerSample(),
                audioFrame.getSampleRate(), audioFrame.getNumberOfChannels());
    }

    @Override
    public void onError(int code, String message) {
        // The listener is read when the runnable runs, so a release before then drops the error.
        handler.post(() -> {
            QNAudioSourceMixerListener listener = this.listener;
            if (listener != null) {
                listener.onError(code, message);
            }
        });
    }

    /**
     * Logs under the same tag as setHandle each time it finds a zero handle.
     */
    public boolean isHandleValid() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("QRTCDroid", "Invalid native handle "
                + this + "; check !!!");
        return false;
    }

    /**
     * Takes the frame as a ByteBuffer plus separate format ints rather than the QNAudioFrame
     * object.
     */
    public static native int nativePushAudioFrame(long handle, int sourceId, ByteBuffer data,
                                                  int size, int bitsPerSample, int sampleRate,
                                                  int channels);

    public static native long nativeCreateAudioSource(long handle, int sourceId, boolean autoPushExternalData);

    public static native void nativeDestroyAudioSource(long handle, long sourceHandle);

    public static native void nativeSetPublishEnabled(long handle, int sourceId, boolean enabled);

    public static native boolean nativeIsPublishEnabled(long handle, int sourceId);

    public static native void nativeSetVolume(long handle, int sourceId, float volume);

    public static native float nativeGetVolume(long handle, int sourceId);

    public static native void nativeSetAllSourcesVolume(long handle, float volume);

    @Override
    public void setEnabled(boolean enable) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean adaptAudioFrame(QNAudioFrame audioFrame, QNAudioFrame resultAudioFrame) {
        return false;
    }
}
