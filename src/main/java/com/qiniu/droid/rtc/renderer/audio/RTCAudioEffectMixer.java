/*
 * Java front end for a native effect mixer. The engine hands it a handle through setHandle, and
 * each control method passes an effect ID plus that handle to a static native call. Every
 * RTCAudioEffect it creates is kept in effects, so release can destroy their native objects and
 * zero their handles together. Control methods are synchronized on the mixer and return false, 0
 * or null while the handle is zero. It also serves as its own listener and re-posts each native
 * event to the main thread before it reaches the user listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import rtc.droid.util.RtcLogger;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffect;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrame;

import java.util.ArrayList;
import java.util.List;

public class RTCAudioEffectMixer implements QNAudioEffectMixer,
        QNAudioEffectMixerListener {
    /**
     * Set only by setHandle and cleared by release; zero means not yet attached or already
     * released.
     */
    public long handle;
    /**
     * Guarded by the mixer's monitor; it holds only effects whose native creation returned a
     * nonzero handle.
     */
    public final List<RTCAudioEffect> effects;
    /**
     * Not final so release can null it, which turns callbacks still queued on the main thread into
     * no-ops.
     */
    public QNAudioEffectMixerListener listener;
    /**
     * Bound to the main looper, so user listener methods run on the main thread whichever thread
     * reports the event.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public RTCAudioEffectMixer(QNAudioEffectMixerListener listener) {
        this.listener = listener;
        effects = new ArrayList<>();
    }

    public void setHandle(long handle) {
        this.handle = handle;
        RtcLogger.info("RTCAudioEffectMixer", "native handle " + this.handle);
    }

    public long getHandle() {
        return handle;
    }

    public synchronized void release() {
        // When the handle is already zero the loop is skipped, but the listener is still cleared
        // below.
        if (isHandleValid()) {
            for (RTCAudioEffect effect : effects) {
                // Native destroy runs while the effect still holds its handle, because
                // effect.release zeroes it.
                nativeDestroyAudioEffect(handle, effect.getHandle());
                effect.release();
            }
            // Emptying the list means a later setHandle starts with no tracked effects and no ID
            // conflicts.
            effects.clear();
            handle = 0;
        }
        listener = null;
    }

    @Override
    public synchronized QNAudioEffect createAudioEffect(int effectId,
                                                        String filePath) {
        if (!isHandleValid()) {
            return null;
        }

        // Rejects duplicate IDs. With effects 1 and 2 tracked, createAudioEffect(2, path) logs an
        // error and returns null without creating anything. Each getID here is itself a native
        // call on the effect.
        for (RTCAudioEffect effect : effects) {
            if (effect.getID() == effectId) {
                RtcLogger.error("RTCAudioEffectMixer",
                        "Already exist effect which ID is " + effectId
                                + ", create failed!");
                return null;
            }
        }
        // A zero handle means native creation failed, and the caller gets null.
        long effectHandle = nativeCreateAudioEffect(handle, effectId, filePath);
        if (effectHandle == 0) {
            return null;
        }
        RTCAudioEffect effect = new RTCAudioEffect(effectHandle);
        // Only successfully created effects are tracked, so release never passes a zero effect
        // handle to native destroy.
        effects.add(effect);

        return effect;
    }

    @Override
    public synchronized void setPublishEnabled(int effectId,
                                               boolean enabled) {
        if (!isHandleValid()) {
            return;
        }

        // The ID is not checked against effects here; any int is passed to native code as is.
        nativeSetPublishEnabled(handle, effectId, enabled);
    }

    @Override
    public synchronized boolean isPublishEnabled(int effectId) {
        if (!isHandleValid()) {
            return false;
        }

        return nativeIsPublishEnabled(handle, effectId);
    }

    @Override
    public synchronized boolean start(int effectId) {
        if (!isHandleValid()) {
            return false;
        }

        return nativeStart(handle, effectId);
    }

    @Override
    public synchronized boolean stop(int effectId) {
        if (!isHandleValid()) {
            return false;
        }

        return nativeStop(handle, effectId);
    }

    @Override
    public synchronized boolean pause(int effectId) {
        if (!isHandleValid()) {
            return false;
        }

        return nativePause(handle, effectId);
    }

    @Override
    public synchronized boolean resume(int effectId) {
        if (!isHandleValid()) {
            return false;
        }

        return nativeResume(handle, effectId);
    }

    @Override
    public synchronized boolean stopAll() {
        if (!isHandleValid()) {
            return false;
        }

        return nativeStopAll(handle);
    }

    @Override
    public synchronized boolean pauseAll() {
        if (!isHandleValid()) {
            return false;
        }

        return nativePauseAll(handle);
    }

    @Override
    public synchronized boolean resumeAll() {
        if (!isHandleValid()) {
            return false;
        }

        return nativeResumeAll(handle);
    }

    @Override
    public synchronized long getCurrentPosition(int effectId) {
        if (!isHandleValid()) {
            return 0;
        }

        return nativeGetCurrentPosition(handle, effectId);
    }

    @Override
    public synchronized void setVolume(int effectId, float volume) {
        if (!isHandleValid()) {
            return;
        }

        nativeSetVolume(handle, effectId, volume);
    }

    @Override
    public synchronized float getVolume(int effectId) {
        if (!isHandleValid()) {
            return 0;
        }

        return nativeGetVolume(handle, effectId);
    }

    @Override
    public synchronized void setAllEffectsVolume(float volume) {
        if (!isHandleValid()) {
            return;
        }

        // Applies one volume to every effect through a single native call, separate from the
        // per-effect setVolume.
        nativeSetAllEffectVolume(handle, volume);
    }

    /**
     * Logs a warning each time it finds a zero handle, so a released mixer warns on every control
     * call.
     */
    public boolean isHandleValid() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioEffectMixer", "Invalid native handle "
                + this + "; check !!!");
        return false;
    }

    /**
     * Returns the new effect's native handle, or zero on failure, which createAudioEffect relies
     * on.
     */
    public static native long nativeCreateAudioEffect(long handle, int effectId,
                                                      String filePath);

    public static native void nativeDestroyAudioEffect(long handle, long effectHandle);

    public static native void nativeSetPublishEnabled(long handle, int effectId, boolean enabled);

    public static native boolean nativeIsPublishEnabled(long handle, int effectId);

    public static native boolean nativeStart(long handle, int effectId);

    public static native boolean nativeStop(long handle, int effectId);

    public static native boolean nativePause(long handle, int effectId);

    public static native boolean nativeResume(long handle, int effectId);

    public static native boolean nativeStopAll(long handle);

    public static native boolean nativePauseAll(long handle);

    public static native boolean nativeResumeAll(long handle);

    public static native long nativeGetCurrentPosition(long handle, int effectId);

    public static native void nativeSetVolume(long handle, int effectId, float volume);

    public static native float nativeGetVolume(long handle, int effectId);

    public static native void nativeSetAllEffectVolume(long handle, float volume);

    @Override
    public void setEnabled(boolean enable) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onEffectFinished(int effectId) {
        // The runnable reads the listener field when it runs, not when it is posted, so a release
        // in between drops the callback.
        handler.post(() -> {
            QNAudioEffectMixerListener listener = this.listener;
            if (listener != null) {
                listener.onEffectFinished(effectId);
            }
        });
    }

    @Override
    public void onEffectError(int effectId, int errorCode, String message) {
        // Uses the same deferred listener lookup as onEffectFinished.
        handler.post(() -> {
            QNAudioEffectMixerListener listener = this.listener;
            if (listener != null) {
                listener.onEffectError(effectId, errorCode, message);
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        handler.post(() -> {
            QNAudioEffectMixerListener listener = this.listener;
            if (listener != null) {
                listener.onError(code, message);
            }
        });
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
