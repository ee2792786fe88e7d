/*
 * Controls a single native music mixer through a handle supplied by setHandle. Unlike the effect
 * mixer it uses no IDs, and every call targets the one track. Control methods are synchronized
 * and, while the handle is zero, log a warning and return false, 0 or 0.0f. Listener events from
 * native code are re-posted to the main thread and dropped once release has cleared the listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import rtc.droid.util.RtcLogger;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;

public class RTCAudioMusicMixer implements QNAudioMusicMixer,
        QNAudioMusicMixerListener {
    /**
     * Zero before setHandle and after release.
     */
    public long handle;
    /**
     * Cleared by release so that queued callbacks become no-ops.
     */
    public QNAudioMusicMixerListener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public RTCAudioMusicMixer(QNAudioMusicMixerListener listener) {
        this.listener = listener;
    }

    /**
     * Not synchronized. Until it runs with a nonzero value, every guarded method only warns and
     * returns its default.
     */
    public void setHandle(long handle) {
        this.handle = handle;
        RtcLogger.info("RTCAudioMusicMixer", "native handle " + this.handle);
    }

    @Override
    public synchronized void setPublishEnabled(boolean enabled) {
        if (!isHandleValid()) {
            return;
        }

        nativeSetPublishEnabled(handle, enabled);
    }

    @Override
    public synchronized boolean isPublishEnabled() {
        if (!isHandleValid()) {
            return false;
        }

        return nativeIsPublishEnabled(handle);
    }

    public long getHandle() {
        return handle;
    }

    public synchronized void release() {
        // Only the Java handle is zeroed; no native destroy call is made from this class.
        if (isHandleValid()) {
            handle = 0;
        }
        listener = null;
    }

    @Override
    public synchronized boolean start() {
        if (!isHandleValid()) {
            return false;
        }
        // Same native call as start(int), with the loop count fixed at 1.
        return nativeStart(handle, 1);
    }

    @Override
    public synchronized boolean start(int loopCount) {
        if (!isHandleValid()) {
            return false;
        }
        return nativeStart(handle, loopCount);
    }

    @Override
    public synchronized boolean stop() {
        if (!isHandleValid()) {
            return false;
        }
        return nativeStop(handle);
    }

    @Override
    public synchronized boolean pause() {
        if (!isHandleValid()) {
            return false;
        }
        return nativePause(handle);
    }

    @Override
    public synchronized boolean resume() {
        if (!isHandleValid()) {
            return false;
        }
        return nativeResume(handle);
    }

    @Override
    public synchronized boolean seekTo(long timeMs) {
        if (!isHandleValid()) {
            return false;
        }
        // timeMs is forwarded as given, with no range check against the duration.
        return nativeSeekTo(handle, timeMs);
    }

    @Override
    public synchronized void setMixingVolume(float volume) {
        if (!isHandleValid()) {
            return;
        }
        nativeSetMusicVolume(handle, volume);
    }

    @Override
    public synchronized float getMixingVolume() {
        if (!isHandleValid()) {
            return 0.0f;
        }
        return nativeGetMusicVolume(handle);
    }

    @Override
    public synchronized void setMusicVolume(float volume) {
        if (!isHandleValid()) {
            return;
        }
        nativeSetMusicVolume(handle, volume);
    }

    @Override
    public synchronized float getMusicVolume() {
        if (!isHandleValid()) {
            return 0.0f;
        }
        return nativeGetMusicVolume(handle);
    }

    @Override
    public synchronized void setStartPosition(long timeMs) {
        if (!isHandleValid()) {
            return;
        }
        nativeSetStartPosition(handle, timeMs);
    }

    @Override
    public synchronized long getStartPosition() {
        if (!isHandleValid()) {
            return 0;
        }
        return nativeGetStartPosition(handle);
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!isHandleValid()) {
            return 0;
        }
        return nativeGetCurrentPosition(handle);
    }

    /**
     * Logs on every failed check, so repeated calls on a released mixer produce repeated warnings.
     */
    public boolean isHandleValid() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioMusicMixer", "Invalid native handle "
                + this + "; check !!!");
        return false;
    }

    @Override
    public void onMixing(long timeMs) {
        // timeMs is captured by the lambda, while the listener is looked up only when the runnable
        // runs.
        handler.post(() -> {
            QNAudioMusicMixerListener listener = this.listener;
            if (listener != null) {
                listener.onMixing(timeMs);
            }
        });
    }

    @Override
    public void onStateChanged(QNAudioMusicMixerState state) {
        // Uses the same deferred lookup. Events reach the user in posting order because one
        // main-looper Handler serves them all.
        handler.post(() -> {
            QNAudioMusicMixerListener listener = this.listener;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        handler.post(() -> {
            QNAudioMusicMixerListener listener = this.listener;
            if (listener != null) {
                listener.onError(code, message);
            }
        });
    }

    public static native void nativeSetPublishEnabled(long handle, boolean enabled);

    public static native boolean nativeIsPublishEnabled(long handle);

    public static native boolean nativeStart(long handle, int loopCount);

    public static native boolean nativeStop(long handle);

    public static native boolean nativePause(long handle);

    public static native boolean nativeResume(long handle);

    public static native boolean nativeSeekTo(long handle, long timeMs);

    public static native long nativeGetCurrentPosition(long handle);

    public static native void nativeSetMusicVolume(long handle, float volume);

    public static native float nativeGetMusicVolume(long handle);

    public static native void nativeSetStartPosition(long handle, long timeMs);

    public static native long nativeGetStartPosition(long handle);

    /**
     * Static and needs no handle, so a file's duration can be read before any mixer exists.
     */
    public static native long nativeGetDuration(String filePath);

    public static long getDuration(String filePath) {
        return nativeGetDuration(filePath);
    }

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
