/*
 * Runs one real-time communication session on Android. The constructor loads the native library
 * and picks a random session id. init() creates and starts the audio engine and subscribes to
 * network type changes. The create methods build local tracks and audio mixers through the native
 * layer, and each kind of mixer is held one at a time. Audio route changes are re-posted to the
 * main thread for the event listener, and network type changes reach the native layer only when
 * the type differs from the last one seen. destroy() stops monitoring and the engine, then
 * destroys tracks, mixers and the EGL base, and sets the session id to zero.
 */
package app.rtc.manager;

import rtc.droid.sdk.engine.audio.core.AudioRouteListener;
import rtc.droid.sdk.engine.audio.core.RtcEngine;
import rtc.droid.sdk.engine.audio.core.RTCAudioMixingManager;

import rtc.droid.util.RtcLogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.britevel.EglBase;
import org.britevel.NativeLibrary;
import org.britevel.NetworkMonitor;
import org.britevel.NetworkMonitorAutoDetect;

public class RtcManager {

    private RtcEngine engine;
    private RTCAudioMixingManager audioMixingManager;
    private Context context;
    private final QNRTCSetting settings;
    /**
     * Created with the manager and released only in destroy(); its context is handed out through
     * getEglBaseContext().
     */
    private final EglBase eglBase = EglBase.create();
    /**
     * Every non-null track from a create method is added here, and removeLocalTrack() takes tracks
     * out again; destroy() walks whatever is left.
     */
    private final List<QNLocalTrack> localTracks = new ArrayList<>();
    private QNRTCEventListener eventListener;
    /**
     * Bound to the main looper, so posted event listener callbacks run on the main thread
     * whichever thread reported them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RTCAudioEffectMixer effectMixer;
    private RTCAudioSourceMixer sourceMixer;
    private RTCAudioMusicMixer musicMixer;
    private NetworkTypeObserver networkObserver;
    /**
     * Random per manager and reset to 0 by destroy(), so after teardown isCurrentSession() no
     * longer matches the old id.
     */
    private long sessionId;
    /**
     * Volatile because removeLocalTrack() reads it without taking the lock that destroy() holds.
     */
    private volatile boolean destroyed = false;
    private QNAudioFrameListener audioFrameListener;
    /**
     * Last connection type seen by the observer; it stays null until the first callback, so that
     * first callback always dispatches.
     */
    private NetworkMonitorAutoDetect.ConnectionType networkType;

    public RtcManager(Context context, QNRTCSetting settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        sessionId = new Random().nextLong();
        // Without a custom directory the bare library name is passed; with one, a full file path
        // is built, e.g. directory /opt/libs gives /opt/libs/libqndroid_rtc.so.
        String sharedLibraryPath = settings.getCustomSharedLibraryDir() == null
                ? "qndroid_rtc"
                : settings.getCustomSharedLibraryDir() + File.separator + "libqndroid_rtc.so";
        NativeLibrary.initialize(new NativeLibrary.DefaultLoader(), sharedLibraryPath);
    }

    /**
     * Must run before any method that uses engine, which stays null until initEngine() assigns it;
     * the network observer is registered before monitoring starts.
     */
    public void init(RTCSdkConfig config) {
        initEngine(config);
        networkObserver = new NetworkTypeObserver();
        NetworkMonitor.getInstance().addObserver(networkObserver);
        NetworkMonitor.getInstance().startMonitoring(context);
    }

    public void applyConfig(RTCSdkConfig config) {
        engine.setSdkConfig(config);
    }

    public RtcEngine getEngine() {
        return engine;
    }

    public Context getContext() {
        return context;
    }

    public EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Microphone tracks are given the engine and config through initialize(); if the native layer
     * returns null, a warning is logged and null is returned without touching the track list.
     */
    public QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        MicrophoneAudioTrackImpl track = QNRTCNative.createMicrophoneAudioTrack(config);
        if (track != null) {
            track.initialize(engine, config);
            localTracks.add(track);
        } else {
            RtcLogger.warn("RTCManager", "create MicrophoneAudioTrack fail!");
        }
        return track;
    }

    public QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig trackConfig) {
        CustomAudioTrackImpl track = QNRTCNative.createCustomAudioTrack(trackConfig);
        if (track != null) {
            // Unlike the video tracks, a custom audio track needs the engine as its audio
            // dispatcher.
            track.setAudioDispatcher(engine);
            localTracks.add(track);
        } else {
            RtcLogger.warn("RTCManager", "create CustomAudioTrack fail!");
        }
        return track;
    }

    public QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        CameraVideoTrackImpl track = QNRTCNative.createCameraVideoTrack(config);
        if (track != null) {
            localTracks.add(track);
        } else {
            RtcLogger.warn("RTCManager", "create CameraVideoTrack fail!");
        }
        return track;
    }

    public QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        ScreenVideoTrackImpl track = QNRTCNative.createScreenVideoTrack(config);
        if (track != null) {
            localTracks.add(track);
        } else {
            RtcLogger.warn("RTCManager", "create ScreenVideoTrack fail!");
        }
        return track;
    }

    public QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig trackConfig) {
        CustomVideoTrackImpl track = QNRTCNative.createCustomVideoTrack(trackConfig);
        if (track != null) {
            localTracks.add(track);
        } else {
            RtcLogger.warn("RTCManager", "create CustomVideoTrack fail!");
        }
        return track;
    }

    /**
     * Any existing music mixer is released and its native handle destroyed first, so at most one
     * is live. The Java object is built before the native mixer because it is passed to the native
     * create call, and the returned handle is then stored on it.
     */
    public QNAudioMusicMixer createAudioMusicMixer(String musicFilePath, QNAudioMusicMixerListener listener) {
        releaseMusicMixer();
        musicMixer = new RTCAudioMusicMixer(listener);
        musicMixer.setHandle(QNRTCNative.createAudioMusicMixer(musicFilePath, musicMixer));
        return musicMixer;
    }

    /**
     * Same replace-then-create pattern as the music mixer, with no file path.
     */
    public QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        releaseEffectMixer();
        effectMixer = new RTCAudioEffectMixer(listener);
        effectMixer.setHandle(QNRTCNative.createAudioEffectMixer(effectMixer));
        return effectMixer;
    }

    /**
     * Same replace-then-create pattern; a second call discards the first mixer.
     */
    public QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        releaseSourceMixer();
        sourceMixer = new RTCAudioSourceMixer(listener);
        sourceMixer.setHandle(QNRTCNative.createAudioSourceMixer(sourceMixer));
        return sourceMixer;
    }

    public void removeLocalTrack(QNLocalTrack track) {
        // Skipped once destroy() has started, since it iterates over and clears the list itself
        if (localTracks != null && !destroyed) {
            localTracks.remove(track);
        }
    }

    public void setEventListener(QNRTCEventListener listener) {
        eventListener = listener;
    }

    public void setAudioMuted(boolean mute) {
        engine.setSpeakerMute(mute);
    }

    public void setAudioScene(QNAudioScene scene) {
        engine.setAudioScene(scene);
    }

    public void setSpeakerphoneEnabled(boolean enabled) {
        engine.setSpeakerphoneOn(enabled);
    }

    /**
     * Engine route callbacks are re-posted to the main thread. eventListener is read when the
     * posted task runs, so a listener changed in between gets the event instead.
     */
    private class AudioRouteForwarder implements AudioRouteListener {
        @Override
        public void onAudioRouteChanged(QNAudioDevice audioDevice) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(audioDevice);
                }
            });
        }
    }

    /**
     * Synchronized with destroy(), so a check sees the id either from before teardown or 0 after
     * it.
     */
    public synchronized boolean isCurrentSession(long session) {
        return session == this.sessionId;
    }

    public synchronized long getSessionId() {
        return sessionId;
    }

    public synchronized void destroy() {
        destroyed = true;
        if (audioMixingManager != null) {
            audioMixingManager.stop();
            audioMixingManager.release();
            audioMixingManager = null;
        }
        // Monitoring is stopped before this manager's observer is removed from the shared
        // NetworkMonitor instance.
        NetworkMonitor.getInstance().stopMonitoring();
        NetworkMonitor.getInstance().removeObserver(networkObserver);
        releaseEngine();
        // Tracks are destroyed after the engine is stopped and the audio mixing manager released;
        // every track created by this manager is in this list, including ones the caller never
        // removed.
        for (QNLocalTrack t : localTracks) {
            t.destroy();
        }
        localTracks.clear();
        // Each release helper does nothing when its field is already null.
        releaseEffectMixer();
        releaseMusicMixer();
        releaseSourceMixer();
        eglBase.release();
        // Zero marks the manager as torn down for isCurrentSession() and getSessionId() callers.
        sessionId = 0;
        RtcLogger.info("RTCManager", "destroy()");
    }

    /**
     * The route listener is attached before start(), so route changes reported once the engine
     * runs are forwarded.
     */
    private void initEngine(RTCSdkConfig config) {
        engine = RtcEngine.create(context, settings, config);
        engine.setAudioRouteListener(new AudioRouteForwarder());
        engine.start();
    }

    /**
     * Does nothing if init() never ran. The listener is cleared before stop(), so route changes
     * reported during shutdown are not posted to the main thread.
     */
    private void releaseEngine() {
        if (engine != null) {
            engine.setAudioRouteListener(null);
            engine.stop();
        }
    }

    /**
     * Lazily creates the audio mixing manager on first request and reuses it afterwards; requires
     * init() to have run so engine is set. After destroy() a call would build a new one.
     */
    public RTCAudioMixingManager getAudioMixingManager() {
        if (audioMixingManager == null) {
            audioMixingManager = new RTCAudioMixingManager(engine.getAudioFormat(), engine);
        }
        return audioMixingManager;
    }

    /**
     * Applies to all three release helpers: the Java mixer is released, then the native mixer is
     * destroyed by handle, then the field is nulled so a repeat call does nothing.
     */
    private void releaseEffectMixer() {
        if (effectMixer != null) {
            // The handle is read before release() so it is still available for the native release
            // call that follows.
            long handle = effectMixer.getHandle();
            effectMixer.release();
            QNRTCNative.destroyAudioEffectMixer(handle);
            effectMixer = null;
        }
    }

    private void releaseSourceMixer() {
        if (sourceMixer != null) {
            long handle = sourceMixer.getHandle();
            sourceMixer.release();
            QNRTCNative.destroyAudioSourceMixer(handle);
            sourceMixer = null;
        }
    }

    private void releaseMusicMixer() {
        if (musicMixer != null) {
            long handle = musicMixer.getHandle();
            musicMixer.release();
            QNRTCNative.destroyAudioMusicMixer(handle);
            musicMixer = null;
        }
    }

    /**
     * Works on engine, so init() must have run.
     */
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        // Passing null removes whichever listener was last set; a non-null listener replaces the
        // stored one, which is removed from the engine before the new one is added.
        if (listener == null) {
            engine.removeAudioDataFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            engine.removeAudioDataFrameListener(audioFrameListener);
            this.audioFrameListener = listener;
            engine.addAudioDataFrameListener(audioFrameListener);
        }
    }

    /**
     * Registered with NetworkMonitor in init() and removed in destroy(); it turns connection type
     * changes into native platform events.
     */
    private class NetworkTypeObserver implements NetworkMonitor.NetworkObserver {

        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            // A type that equals the stored one is not dispatched. Types A, A, B give two events,
            // one for the first A and one for B.
            if (networkType == null || !networkType.equals(connectionType)) {
                QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.NetworkType, new PlatformEvent.EventNetworkType(connectionType));
            }
            // Stored on every callback, including repeats, so the next comparison is always
            // against the latest reported type.
            networkType = connectionType;
        }
    }
}
