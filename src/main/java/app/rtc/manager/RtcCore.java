/*
 * Keeps the process-wide RTC state in static fields and checks that state before every factory
 * call. init builds an RtcManager from the application context and starts the native engine,
 * logging, a background handler thread and crash reporting, then sets initialized. deinit tears
 * these down, destroying the objects created through the native layer before releasing it. Client,
 * CDN client, track and mixer creation are handed to the manager or the native layer, and at most
 * one RTC client and one CDN client are held at a time. Client events pass through a proxy that
 * reposts each callback to the main looper and drops it once the manager's session no longer
 * matches.
 */
package app.rtc.manager;

import rtc.droid.util.DeviceUtils;
import rtc.droid.util.FeatureConfig;
import rtc.droid.util.RtcLogger;
import rtc.droid.sdk.engine.audio.core.AudioMixer;
import rtc.droid.sdk.engine.audio.core.RtcEngine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.qiniu.droid.qcrash.Config;
import com.qiniu.droid.qcrash.QCrash;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNAudioVolumeInfo;
import com.qiniu.droid.rtc.QNCDNStreamingClient;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMediaRecorder;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.util.ArrayList;

import org.britevel.EglBase;
import org.britevel.Logging;
import org.britevel.PeerConnectionFactory;

public class RtcCore {

    private static final String TAG = "QNRTCCore";

    /**
     * Views registered through addRenderView; deinit releases the surface and texture views among
     * them and then clears the list.
     */
    public static java.util.List<QNRenderView> renderViews = new ArrayList<>();

    /**
     * Backed by the "user-audio-handler" thread started in init; it is null before init and is
     * reset to null in deinit after its looper quits.
     */
    public static Handler handler;

    /**
     * Non-null only between init and deinit; most entry points check it and log a warning,
     * returning null or doing nothing when it is absent.
     */
    public static RtcManager manager;

    /**
     * Single RTC client; while it is non-null, createClient logs and returns null instead of
     * making a second one.
     */
    public static QNRTCClient client;

    public static QNCDNStreamingClient cdnClient;

    /**
     * Guards against a repeated init and against deinit without init; init sets it only as its
     * last step.
     */
    public static boolean initialized = false;

    /**
     * At most one recorder is held; createMediaRecorder destroys the previous one and deinit
     * destroys the current one.
     */
    public static QNMediaRecorder mediaRecorder;

    /**
     * Synchronized and idempotent: a second call logs and returns, so its setting and listener are
     * ignored until deinit runs. A null setting is replaced by a default QNRTCSetting, which is
     * also the one passed to the native layer.
     */
    public synchronized static void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        if (initialized) {
            RtcLogger.warn(TAG, "Already init QNRTC!");
            return;
        }

        // Only the application context is kept, so the manager never holds the caller's own
        // context object.
        Context applicationContext = context.getApplicationContext();
        QNFileLogHelper.getInstance().init(applicationContext);
        if (setting == null) {
            setting = new QNRTCSetting();
        }
        manager = new RtcManager(applicationContext, setting);
        manager.setEventListener(listener);
        QNLogConfig logConfig = new QNLogConfig(applicationContext);
        try {
            // Maps the configured log level to a WebRTC severity by ordinal, so both enums must
            // list their levels in the same order; a level with ordinal 2 becomes
            // Severity.values()[2]. An IllegalStateException is printed and swallowed so init
            // carries on.
            PeerConnectionFactory.enableLogToDebugOutput(Logging.Severity.values()[(logConfig.getLogLevel().ordinal())]);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Native initialization comes before the platform events and the log config below, all of
        // which go through the same native layer.
        QNRTCNative.initialize(setting, applicationContext.getFilesDir().getPath(), DeviceUtils.isTestingEnvEnabled(applicationContext),
                new PeerConnectionFactoryUtils.Builder().setContext(applicationContext).setSetting(setting));
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.PlatInfo, new PlatformEvent.EventPlatformInfoForConfig());
        QNRTCNative.setLogConfig(logConfig);

        // The feature library directory is changed only when the setting supplies one; otherwise
        // FeatureConfig keeps its own value.
        if (setting.getCustomSharedLibraryDir() != null) {
            FeatureConfig.getInstance().setLibraryDir(setting.getCustomSharedLibraryDir());
        }

        RtcLogger.info(TAG, "QNRTCCore init, version: WebRTC-c432224aa2cd;QNDroidRTC-9ba914d;" + QNRTCNative.getSdkVersion());

        // Dedicated thread whose looper backs the static handler exposed by getHandler; deinit
        // quits this looper.
        HandlerThread thread = new HandlerThread("user-audio-handler");
        thread.start();
        handler = new Handler(thread.getLooper());

        // These shared-library names are attached only to the first crash config; the second
        // config registers no library names.
        ArrayList<String> qndroidSoList = new ArrayList<>();
        qndroidSoList.add("libqndroid_amix.so");
        qndroidSoList.add("libqndroid_beauty.so");
        qndroidSoList.add("libqndroid_rtc.so");
        Config rtcConfig = new Config()
                .setPackageName("com.qiniu.droid")
                .setVersion("6.2.0")
                .setReportUrl("https://qiniu-rtc.cn-shanghai.log.aliyuncs.com/logstores/crash/track")
                .addSoNames(qndroidSoList);

        Config webRTCConfig = new Config()
                .setPackageName("org.britevel")
                .setVersion("6.2.0")
                .setReportUrl("https://qiniu-rtc.cn-shanghai.log.aliyuncs.com/logstores/crash/track");

        QCrash.addConfig(rtcConfig);
        QCrash.addConfig(webRTCConfig);
        // Must run after manager is assigned, since getAppContext() reads the context from
        // manager, and after the Configs are added, so the native handler gets their so names.
        QCrash.init(getAppContext());

        // Set last, so a call that throws partway through leaves initialized false.
        initialized = true;
    }

    /**
     * Requires a prior init, since manager is used here without a null check.
     */
    public static void setSdkConfig(RTCSdkConfig rtcSdkConfig) {
        manager.init(rtcSdkConfig);
    }

    /**
     * Does nothing before init or after deinit.
     */
    public static void updateSdkConfig(RTCSdkConfig rtcSdkConfig) {
        if (manager != null) {
            manager.applyConfig(rtcSdkConfig);
        }
    }

    /**
     * Order matters: the recorder, client and CDN client are destroyed and the views released
     * before QNRTCNative.release, and the handler looper quits last. A call without init only logs
     * a warning.
     */
    public synchronized static void deinit() {
        RtcLogger.info(TAG, "QNRTCCore deinit");

        if (!initialized) {
            RtcLogger.warn(TAG, "deinit without init QNRTC!");
            return;
        }

        if (mediaRecorder != null) {
            QNInnerClassUtil.innerDestroyMediaRecorder(mediaRecorder);
            mediaRecorder = null;
        }

        if (client != null) {
            // The client leaves its room before its object is destroyed.
            client.leave();
            QNInnerClassUtil.innerDestroyClient(client);
            client = null;
        }

        if (cdnClient != null) {
            QNInnerClassUtil.innerDestroyCDNClient(cdnClient);
            cdnClient = null;
        }

        // Only QNSurfaceView and QNTextureView are released; any other QNRenderView is just
        // dropped from the list by clear.
        for (QNRenderView qnRenderView : renderViews) {
            if (qnRenderView instanceof QNSurfaceView) {
                QNSurfaceView view = (QNSurfaceView) qnRenderView;
                view.release();
            } else if (qnRenderView instanceof QNTextureView) {
                QNTextureView view = (QNTextureView) qnRenderView;
                view.release();
            }
        }
        renderViews.clear();

        if (manager != null) {
            manager.destroy();
            manager = null;
        }

        QNRTCNative.release();

        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
        initialized = false;
    }

    /**
     * Returns null with a warning if a client already exists or init has not run. The proxy
     * captures the manager's current session id, so events from this client stop reaching the
     * listener once that session ends. Callbacks are posted to the main looper.
     */
    public synchronized static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        if (client == null && manager != null) {
            client = QNInnerClassUtil.innerCreateRTCClient(
                QNRTCNative.createClient(config, new ClientListenerProxy(listener, new Handler(Looper.getMainLooper()), manager.getSessionId()))
            );
            return client;
        }

        RtcLogger.warn(TAG, "Create client with manager " + manager + ", client " + client);
        return null;
    }

    /**
     * Same rule as createClient: one CDN client at a time, and none before init; otherwise it logs
     * and returns null.
     */
    public synchronized static QNCDNStreamingClient createCdnClient() {
        if (cdnClient == null && manager != null) {
            cdnClient = QNInnerClassUtil.innerCreateCDNClient(
                QNRTCNative.createCDNStreamingClient()
            );
            return cdnClient;
        }

        RtcLogger.warn(TAG, "Create cdn streaming client with manager " + manager + ", client " + cdnClient);
        return null;
    }

    /**
     * Each track factory below follows one pattern: null with a warning before init, otherwise the
     * manager builds the track from the config.
     */
    public synchronized static QNMicrophoneAudioTrack createMicrophoneTrack(QNMicrophoneAudioTrackConfig config) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create track with null manager.");
            return null;
        }
        return manager.createMicrophoneAudioTrack(config);
    }

    public synchronized static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create track with null manager.");
            return null;
        }
        return manager.createCustomAudioTrack(config);
    }

    public synchronized static QNCameraVideoTrack createCameraTrack(QNCameraVideoTrackConfig config) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create track with null manager.");
            return null;
        }
        return manager.createCameraVideoTrack(config);
    }

    public synchronized static QNScreenVideoTrack createScreenTrack(QNScreenVideoTrackConfig config) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create track with null manager.");
            return null;
        }
        return manager.createScreenVideoTrack(config);
    }

    public synchronized static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create track with null manager.");
            return null;
        }
        return manager.createCustomVideoTrack(config);
    }

    /**
     * Silently does nothing before init.
     */
    public synchronized static void removeLocalTrack(QNLocalTrack track) {
        if (manager != null) {
            manager.removeLocalTrack(track);
        }
    }

    /**
     * The mixers below likewise return null with a warning before init; this one is given a media
     * path and its listener.
     */
    public synchronized static QNAudioMusicMixer createMusicMixer(String path, QNAudioMusicMixerListener listener) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create QNAudioMusicMixer with null manager.");
            return null;
        }
        return manager.createAudioMusicMixer(path, listener);
    }

    public synchronized  static QNAudioEffectMixer createEffectMixer(QNAudioEffectMixerListener listener) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create QNAudioEffectMixer with null manager.");
            return null;
        }
        return manager.createAudioEffectMixer(listener);
    }

    public synchronized  static QNAudioSourceMixer createSourceMixer(QNAudioSourceMixerListener listener) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Create QNAudioSourceMixer with null manager.");
            return null;
        }
        return manager.createAudioSourceMixer(listener);
    }

    /**
     * Replaces any existing recorder by destroying it first. Unlike the factories above, it does
     * not check manager.
     */
    public static QNMediaRecorder createMediaRecorder() {
        if (mediaRecorder != null) {
            QNInnerClassUtil.innerDestroyMediaRecorder(mediaRecorder);
        }
        mediaRecorder = QNInnerClassUtil.innerCreateMediaRecorder(QNRTCNative.createMediaRecorder());
        return mediaRecorder;
    }

    /**
     * Silently ignored before init, unlike setAudioRoute and setMute, which log a warning.
     */
    public static void setAudioScene(QNAudioScene scene) {
        if (manager != null) {
            manager.setAudioScene(scene);
        }
    }

    /**
     * Passes the speakerphone flag to the manager; before init it only logs.
     */
    public synchronized static void setAudioRoute(boolean isSpeakerphoneEnabled) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Set audio route with null manager.");
            return;
        }
        manager.setSpeakerphoneEnabled(isSpeakerphoneEnabled);
    }

    public synchronized static void setMute(boolean isMute) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Set mute with null manager.");
            return;
        }
        manager.setAudioMuted(isMute);
    }

    /**
     * A null log level turns WebRTC debug output off with LS_NONE; otherwise the level maps by
     * ordinal as in init. The native layer receives the config either way.
     */
    public static void setLogConfig(QNLogConfig config) {
        PeerConnectionFactory.enableLogToDebugOutput((config.getLogLevel() != null) ? Logging.Severity.values()[config.getLogLevel().ordinal()] : Logging.Severity.LS_NONE);
        QNRTCNative.setLogConfig(config);
    }

    /**
     * Passes straight through to the native layer, with no init check here.
     */
    public static void uploadLog(String pathPrefix, QNUploadLogResultCallback callback) {
        QNRTCNative.uploadLog(pathPrefix, callback);
    }

    /**
     * The listener is handed to the manager; before init it is dropped with a warning.
     */
    public static void setMixedAudioListener(QNAudioFrameListener listener) {
        if (manager == null) {
            RtcLogger.warn(TAG, "Set mixed listener with null manager.");
            return;
        }
        manager.setAudioFrameListener(listener);
    }

    /**
     * Returns the manager's audio mixing manager as the mixer, or null before init.
     */
    public static AudioMixer getAudioMixer() {
        if (manager == null) {
            RtcLogger.warn(TAG, "Get mixed instance with null manager.");
            return null;
        }
        return manager.getAudioMixingManager();
    }

    /**
     * Null outside the init to deinit window.
     */
    public static Handler getHandler() {
        return handler;
    }

    /**
     * Requires init; manager is dereferenced directly.
     */
    public static EglBase.Context getEglContext() {
        return manager.getEglBaseContext();
    }

    /**
     * Requires init; manager is dereferenced directly.
     */
    public static RtcEngine getEngine() {
        return manager.getEngine();
    }

    public static RtcManager getManager() {
        return manager;
    }

    /**
     * Reads the context from manager, so it needs manager assigned; init relies on this when it
     * calls QCrash.init.
     */
    public static Context getAppContext() {
        return manager.getContext();
    }

    /**
     * Views added here are released on the next deinit. The list is a plain ArrayList, and this
     * method is not synchronized.
     */
    public static void addRenderView(QNRenderView renderView) {
        renderViews.add(renderView);
    }

    public static void setLogFileEnabled(boolean enabled) {
        // A null path is passed through to the log helper.
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, null);
    }

    public static void setLogFileEnabled(boolean enabled, String path) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, path);
    }

    /**
     * A count of zero or less is rejected with an error log, and the previous maximum stays in
     * effect.
     */
    public static void setLogFileMaxCount(int count) {
        if (count <= 0) {
            RtcLogger.error(TAG, "Log file count can not less than or equal to 0");
        } else {
            QNFileLogHelper.getInstance().setLogFileMaxCount(count);
        }
    }

    /**
     * Wraps the caller's listener. Each callback is posted to the given handler, and whether to
     * deliver it is decided when the runnable runs rather than when it is posted, so an event
     * queued just before deinit is dropped if it runs afterwards.
     */
    private static class ClientListenerProxy implements QNClientEventListener {
        public final QNClientEventListener listener;
        public final Handler handler;
        public final long sessionId;

        public ClientListenerProxy(QNClientEventListener listener, Handler handler, long sessionId) {
            this.listener = listener;
            this.handler = handler;
            this.sessionId = sessionId;
        }

        // Events are forwarded only while the manager still belongs to this client's session
        public boolean shouldDispatch() {
            // For a client created while the session id was 5, events are dropped once
            // isCurrentSession(5) returns false, once the manager is gone, or when no listener was
            // supplied.
            return listener != null && getManager() != null && getManager().isCurrentSession(sessionId);
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info) {
            // The info may be null, and it is forwarded to the listener as-is.
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onConnectionStateChanged(state, info);
                }
            });
        }

        @Override
        public void onUserJoined(String userId, String userData) {
            // The arguments are captured by the lambda and delivered on the handler's thread.
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onUserJoined(userId, userData);
                }
            });
        }

        @Override
        public void onUserReconnecting(String userId) {
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onUserReconnecting(userId);
                }
            });
        }

        @Override
        public void onUserReconnected(String userId) {
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onUserReconnected(userId);
                }
            });
        }

        @Override
        public void onUserLeft(String userId) {
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onUserLeft(userId);
                }
            });
        }

        @Override
        public void onUserPublished(String userId, java.util.List<QNRemoteTrack> tracks) {
            // The same list reference the proxy received is handed to the listener; the proxy
            // makes no copy of its own.
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onUserPublished(userId, tracks);
                }
            });
        }

        @Override
        public void onUserUnpublished(String userId, java.util.List<QNRemoteTrack> tracks) {
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onUserUnpublished(userId, tracks);
                }
            });
        }

        @Override
        public void onSubscribed(String userId,java. util.List<QNRemoteAudioTrack> remoteAudioTracks, java.util.List<QNRemoteVideoTrack> remoteVideoTracks) {
            // Audio and video track lists are forwarded together in one call, keeping the pairing
            // from the original event.
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onSubscribed(userId, remoteAudioTracks, remoteVideoTracks);
                }
            });
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onMessageReceived(message);
                }
            });
        }

        @Override
        public void onMediaRelayStateChanged(String roomToken, QNMediaRelayState state) {
            handler.post(() -> {
                if (shouldDispatch()) {
                    listener.onMediaRelayStateChanged(roomToken, state);
                }
            });
        }

        @Override
        public void onUserVolumeIndication(java.util.List<QNAudioVolumeInfo> userAudioVolumeInfoList) {
            // Volume reports go through the same session check as the other events, so stale
            // reports from an ended session never reach the listener.
            handler.post(()-> {
                if (shouldDispatch()) {
                    listener.onUserVolumeIndication(userAudioVolumeInfoList);
                }
            });
        }
    }
}
