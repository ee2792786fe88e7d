/*
 * Wraps a native local audio track. Volume level, encryption, and the attachment of audio
 * processors are forwarded to static native calls keyed by the track handle, while this object
 * keeps references to what it has attached. Processors go into one of three single-slot mixer
 * fields (music, effect, source) or into a list of generic filters. Adding and removing are
 * synchronized on the instance so these fields stay matched to native state. Microphone frame
 * listeners go through an RtcEngine dispatcher instead of native code, so setAudioDispatcher must
 * run before setAudioFrameListener.
 */
package com.qiniu.droid.rtc.track;

import rtc.droid.sdk.engine.audio.core.RtcEngine;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNAudioEncryptListener;
import com.qiniu.droid.rtc.QNAudioFilter;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {
    /**
     * Wrappers created by addAudioFilter for generic filters; each entry was accepted by native,
     * and removeAudioFilter finds one by comparing its wrapped filter by identity.
     */
    public final List<RTCAudioFilter> audioFilters = new ArrayList<>();

    /**
     * Each mixer field is set only after native accepts that mixer and is cleared once native
     * removal succeeds; removeAudioFilter matches against these references by identity.
     */
    public RTCAudioMusicMixer musicMixer;
    public RTCAudioEffectMixer effectMixer;
    public RTCAudioSourceMixer sourceMixer;

    /**
     * Listener currently registered with the dispatcher for microphone frames, kept so it can be
     * removed when replaced, cleared or destroyed.
     */
    public QNAudioFrameListener audioFrameListener;
    public RtcEngine audioDispatcher;

    /**
     * Handle returned by nativeSetAudioEncryptListener; zero means no encrypt listener is
     * registered natively.
     */
    public long audioEncryptListenerHandle;

    public LocalAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    /**
     * A generic filter is added by passing the wrapper object itself, but it is removed by passing
     * only the wrapper's handle from getHandle.
     */
    public static native boolean nativeAddAudioFilter(long nativeTrack, RTCAudioFilter audioFilter);

    public static native boolean nativeRemoveAudioFilter(long nativeTrack, long nativeAudioFilter);

    public static native boolean nativeAddAudioMusicMixer(long nativeTrack, long audioMusicMixer);

    public static native boolean nativeRemoveAudioMusicMixer(long nativeTrack, long musicMixer);

    public static native boolean nativeAddAudioEffectMixer(long nativeTrack, long audioEffectMixer);

    public static native boolean nativeRemoveAudioEffectMixer(long nativeTrack, long effectMixer);

    public static native boolean nativeAddAudioSourceMixer(long nativeTrack, long audioSourceMixer);

    public static native boolean nativeRemoveAudioSourceMixer(long nativeTrack, long sourceMixer);

    public static native float nativeGetVolume(long nativeTrack);

    public static native long nativeSetAudioEncryptListener(long nativeTrack, QNAudioEncryptListener listener);

    public static native void nativeUnSetAudioEncryptListener(long nativeTrack, long listenerHandle);

    /**
     * setAudioFrameListener calls the dispatcher without a null check, so this must be set first;
     * destroy checks for null itself.
     */
    public void setAudioDispatcher(RtcEngine dispatcher) {
        audioDispatcher = dispatcher;
    }

    @Override
    public void setVolume(double volume) {
    }

    @Override
    public float getVolumeLevel() {
        // Without a valid native track the level is reported as 0 after a warning, so a missing
        // track reads the same as a silent one.
        if (isNativeValid()) {
            return nativeGetVolume(getNativeTrack());
        } else {
            warnNoNativeTrack();
            return 0;
        }
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        // The call is reported as a platform event before anything changes; the event records only
        // whether a listener was given.
        JSONObject jsonObject = new JSONObject();
        JsonUtils.putSafely(jsonObject, "valid_listener", listener != null);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, jsonObject.toString()));
        if (listener == null) {
            // Passing null removes the stored listener from the dispatcher and forgets it.
            audioDispatcher.removeMicrophoneFrameListener(audioFrameListener);

            audioFrameListener = null;
        } else {
            // The previous listener is removed first so that at most one listener from this track
            // stays registered with the dispatcher.
            if (audioFrameListener != null) {
                audioDispatcher.removeMicrophoneFrameListener(audioFrameListener);
            }

            audioFrameListener = listener;
            audioDispatcher.addMicrophoneFrameListener(audioFrameListener);
        }
    }

    @Override
    public void setAudioEncryptListener(QNAudioEncryptListener listener) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        // Any existing native registration is released before a new one is made, so a second call
        // replaces the listener rather than adding another; passing null only releases.
        if (audioEncryptListenerHandle != 0) {
            nativeUnSetAudioEncryptListener(getNativeTrack(), audioEncryptListenerHandle);
            audioEncryptListenerHandle = 0;
        }
        if (listener != null) {
            audioEncryptListenerHandle = nativeSetAudioEncryptListener(getNativeTrack(), listener);
        }
    }

    @Override
    public synchronized boolean addAudioFilter(QNAudioFilter filter) {
        if (!isNativeValid()) {
            return false;
        }
        // The path is chosen by runtime type. The three mixer classes attach through their own
        // native handle and are refused unless isHandleValid is true. Any other filter is wrapped
        // and passed to native. Java state changes only when native returns true, so a false
        // result leaves fields and list untouched.
        if (filter instanceof RTCAudioMusicMixer) {
            RTCAudioMusicMixer musicMixer = (RTCAudioMusicMixer) filter;
            if (musicMixer.isHandleValid() && nativeAddAudioMusicMixer(getNativeTrack(), musicMixer.getHandle())) {
                this.musicMixer = musicMixer;
                return true;
            }
        } else if (filter instanceof RTCAudioEffectMixer) {
            RTCAudioEffectMixer effectMixer = (RTCAudioEffectMixer) filter;
            if (effectMixer.isHandleValid() && nativeAddAudioEffectMixer(getNativeTrack(), effectMixer.getHandle())) {
                this.effectMixer = effectMixer;
                return true;
            }
        } else if (filter instanceof RTCAudioSourceMixer) {
            RTCAudioSourceMixer sourceMixer = (RTCAudioSourceMixer) filter;
            if (sourceMixer.isHandleValid() && nativeAddAudioSourceMixer(getNativeTrack(), sourceMixer.getHandle())) {
                this.sourceMixer = sourceMixer;
                return true;
            }
        } else {
            // A fresh wrapper is made on each call, so adding the same filter twice gives two list
            // entries, and removal takes only the first match.
            RTCAudioFilter audioFilter = new RTCAudioFilter(filter);
            if (nativeAddAudioFilter(getNativeTrack(), audioFilter)) {
                audioFilters.add(audioFilter);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeAudioFilter(QNAudioFilter filter) {
        if (!isNativeValid()) {
            return false;
        }
        // Mixers are matched by reference to the stored field. A mixer of the same class that is
        // not the stored instance falls through to the generic-filter search, where it is not
        // found.
        if (filter == musicMixer) {
            if (musicMixer.isHandleValid() && nativeRemoveAudioMusicMixer(getNativeTrack(), musicMixer.getHandle())) {
                musicMixer = null;
                return true;
            }
        } else if (filter == effectMixer) {
            if (effectMixer.isHandleValid() && nativeRemoveAudioEffectMixer(getNativeTrack(), effectMixer.getHandle())) {
                effectMixer = null;
                return true;
            }
        } else if (filter == sourceMixer) {
            if (sourceMixer.isHandleValid() && nativeRemoveAudioSourceMixer(getNativeTrack(), sourceMixer.getHandle())) {
                sourceMixer = null;
                return true;
            }
        } else {
            RTCAudioFilter targetFilter = null;
            // Linear identity search; the first wrapper whose inner filter is this exact object is
            // taken.
            for (RTCAudioFilter item : audioFilters) {
                if (item.getFilter() == filter) {
                    targetFilter = item;
                    break;
                }
            }
            if (targetFilter != null) {
                // The list entry is kept if native refuses removal, so the Java list still mirrors
                // what native holds and a later call can try again.
                if (nativeRemoveAudioFilter(getNativeTrack(), targetFilter.getHandle())) {
                    audioFilters.remove(targetFilter);
                    return true;
                }
            } else {
                RtcLogger.warn("LocalAudioTrackImpl", "No target QNAudioFilter found!");
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        // Teardown order is listeners first, then mixers and filters under the same lock as add
        // and remove, then LocalTrackImpl.destroy, which comes last because the detach calls above
        // still need getNativeTrack.
        if (audioDispatcher != null && audioFrameListener != null) {
            audioDispatcher.removeMicrophoneFrameListener(audioFrameListener);
            audioFrameListener = null;
        }
        if (audioEncryptListenerHandle != 0) {
            nativeUnSetAudioEncryptListener(getNativeTrack(), audioEncryptListenerHandle);
            audioEncryptListenerHandle = 0;
        }
        synchronized (this) {
            if (musicMixer != null && musicMixer.isHandleValid()) {
                nativeRemoveAudioMusicMixer(getNativeTrack(), musicMixer.getHandle());
                musicMixer = null;
            }
            if (effectMixer != null && effectMixer.isHandleValid()) {
                nativeRemoveAudioEffectMixer(getNativeTrack(), effectMixer.getHandle());
                effectMixer = null;
            }
            if (sourceMixer != null && sourceMixer.isHandleValid()) {
                nativeRemoveAudioSourceMixer(getNativeTrack(), sourceMixer.getHandle());
                sourceMixer = null;
            }
            // Native removal results are ignored here, and the list is cleared regardless so no
            // wrappers remain after teardown.
            for (RTCAudioFilter audioFilter : audioFilters) {
                nativeRemoveAudioFilter(getNativeTrack(), audioFilter.getHandle());
            }
            audioFilters.clear();
        }
        super.destroy();
    }
}
