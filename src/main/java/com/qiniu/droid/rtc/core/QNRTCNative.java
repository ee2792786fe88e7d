/*
 * Java entry point to the native RTC engine. Static wrappers forward engine setup, client, track,
 * mixer, recorder, logging and volume calls to native methods. engineHandle holds the handle from
 * nativeInit until release sets it to zero. APIFired, DeviceChanged and AudioModeChanged events
 * are posted to a handler thread that is started on first use. On that thread, events that arrive
 * while engineHandle is 0 are cached in pendingEvents and replayed when initialize posts message
 * 1. All other event types go straight to native.
 */
package com.qiniu.droid.rtc.core;

import rtc.droid.util.DeviceUtils;
import rtc.droid.util.RtcLogger;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;

import java.util.ArrayList;
import java.util.List;

public class QNRTCNative {
    public static native long nativeInit(
            QNRTCSetting setting, int defaultSizeLimit, String configFilename, boolean needLog,
            PeerConnectionFactoryUtils.Builder builder);

    public static native void nativeDeInit(long handle);

    public static native long nativeCreateClient(
            QNRTCClientConfig clientConfig, QNClientEventListener clientEventListener);

    public static native long nativeCreateCDNStreamingClient();

    public static native void nativeRecordPlatformEvent(
            PlatformEvent.PlatformEventType type, Object data);

    public static native void nativePlatformErrorHappened(PlatformEvent.EventSDKError error);

    public static native MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config);

    public static native CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config);

    public static native CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config);

    public static native ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config);

    public static native CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config);

    public static native void nativeSetLogConfig(QNLogConfig config);

    public static native void nativeUploadLog(String desc, QNUploadLogResultCallback callback);

    public static native void nativeUpdateVolumeLevel(byte[] pcmData, long dataSize);

    public static native String nativeGetSdkVersion();

    public static native long nativeCreateAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener);

    public static native void nativeDestroyAudioMusicMixer(long nativeHandle);

    public static native long nativeCreateAudioEffectMixer(QNAudioEffectMixerListener listener);

    public static native void nativeDestroyAudioEffectMixer(long nativeHandle);

    public static native long nativeCreateAudioSourceMixer(QNAudioSourceMixerListener listener);

    public static native void nativeDestroyAudioSourceMixer(long nativeHandle);

    public static native long nativeCreateMediaRecorder();

    /**
     * Native engine handle. It is 0 before initialize and after release, and the event handler
     * checks it to decide between caching and recording.
     */
    public static volatile long engineHandle;
    /**
     * Events the handler thread cached before the engine existed. The list is created on first
     * need, and after a replay it is emptied rather than set to null.
     */
    public static List<PlatformEventHandler.MessageData> pendingEvents;
    /**
     * Handler of the event thread. It is created by the first routed event and cleared by release,
     * and it is volatile so other threads see the new instance.
     */
    public static volatile PlatformEventHandler eventHandler;

    public static long getEngineHandle() {
        return engineHandle;
    }

    public static List<PlatformEventHandler.MessageData> getPendingEvents() {
        return pendingEvents;
    }

    public static List<PlatformEventHandler.MessageData> setPendingEvents(
            List<PlatformEventHandler.MessageData> events) {
        pendingEvents = events;
        return events;
    }

    public static void recordPlatformEvent(PlatformEvent.PlatformEventType type, Object value) {
        nativeRecordPlatformEvent(type, value);
    }

    /**
     * Starts the native engine, publishes its handle and then asks the event thread to replay
     * cached events. The handle is assigned before message 1 is posted. An event the thread
     * handles after that point is recorded directly, and anything cached earlier is still picked
     * up when message 1 runs. If no event has been routed yet, the handler is null and nothing can
     * be cached.
     */
    public static void initialize(QNRTCSetting setting, String filesDirPath,
                                  boolean testingEnvEnabled, PeerConnectionFactoryUtils.Builder builder) {
        int defaultSizeLimit;
        // With hardware codecs enabled, the limit comes from the device; otherwise the fixed value
        // 2 is passed to nativeInit.
        if (setting.isHWCodecEnabled()) {
            defaultSizeLimit = DeviceUtils.getDefaultSizeLimit();
        } else {
            defaultSizeLimit = 2;
        }
        engineHandle = QNRTCNative.nativeInit(setting, defaultSizeLimit, filesDirPath, testingEnvEnabled, builder);
        if (eventHandler != null) {
            eventHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Deinitializes the engine, zeroes the handle and quits the event thread's looper. Because
     * eventHandler is null again, a later routed event starts a fresh thread.
     */
    public static void release() {
        QNRTCNative.nativeDeInit(engineHandle);
        engineHandle = 0;
        if (eventHandler != null) {
            eventHandler.getLooper().quit();
            eventHandler = null;
        }
    }

    /**
     * Returns the native client handle built from the config and listener; this method does not
     * check the engine handle.
     */
    public static long createClient(QNRTCClientConfig config, QNClientEventListener clientEventListener) {
        return QNRTCNative.nativeCreateClient(config, clientEventListener);
    }

    public static long createCDNStreamingClient() {
        return QNRTCNative.nativeCreateCDNStreamingClient();
    }

    /**
     * Routes an event by its type. The three listed types are posted as message 0 to the event
     * thread, where they may be cached until the engine exists. Every other type is recorded
     * synchronously on the caller's thread.
     */
    public static void dispatchPlatformEvent(PlatformEvent.PlatformEventType type, Object value) {
        if (type == PlatformEvent.PlatformEventType.APIFired
                || type == PlatformEvent.PlatformEventType.DeviceChanged
                || type == PlatformEvent.PlatformEventType.AudioModeChanged) {
            // Created under the class lock, so concurrent first calls start one thread.
            synchronized (QNRTCNative.class) {
                if (eventHandler == null) {
                    // The thread is started before its looper is read, because
                    // HandlerThread.getLooper waits until the looper is ready.
                    HandlerThread eventThread = new HandlerThread("QNRTC");
                    eventThread.start();
                    eventHandler = new PlatformEventHandler(eventThread.getLooper());
                }
            }
            eventHandler.sendMessage(eventHandler.obtainMessage(0, new PlatformEventHandler.MessageData(type, value)));
        } else {
            nativeRecordPlatformEvent(type, value);
        }
    }

    public static void reportPlatformError(PlatformEvent.EventSDKError error) {
        nativePlatformErrorHappened(error);
    }

    public static MicrophoneAudioTrackImpl createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return nativeCreateMicrophoneAudioTrack(config);
    }

    public static CustomAudioTrackImpl createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return nativeCreateCustomAudioTrack(config);
    }

    public static CameraVideoTrackImpl createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return nativeCreateCameraVideoTrack(config);
    }

    public static ScreenVideoTrackImpl createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return nativeCreateScreenVideoTrack(config);
    }

    public static CustomVideoTrackImpl createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return nativeCreateCustomVideoTrack(config);
    }

    public static void setLogConfig(QNLogConfig logConfig) {
        nativeSetLogConfig(logConfig);
    }

    public static void uploadLog(String pathPrefix, QNUploadLogResultCallback resultCallback) {
        nativeUploadLog(pathPrefix, resultCallback);
    }

    public static void updateVolumeLevel(byte[] pcmData, long dataSize) {
        nativeUpdateVolumeLevel(pcmData, dataSize);
    }

    public static String getSdkVersion() {
        return nativeGetSdkVersion();
    }

    /**
     * Each mixer create call returns a native handle, and that handle is what the matching destroy
     * call takes.
     */
    public static long createAudioMusicMixer(String filePath, QNAudioMusicMixerListener audioMixerListener) {
        return nativeCreateAudioMusicMixer(filePath, audioMixerListener);
    }

    public static void destroyAudioMusicMixer(long nativeHandle) {
        nativeDestroyAudioMusicMixer(nativeHandle);
    }

    public static long createAudioEffectMixer(QNAudioEffectMixerListener audioMixerListener) {
        return nativeCreateAudioEffectMixer(audioMixerListener);
    }

    public static void destroyAudioEffectMixer(long nativeHandle) {
        nativeDestroyAudioEffectMixer(nativeHandle);
    }

    public static long createAudioSourceMixer(QNAudioSourceMixerListener audioMixerListener) {
        return nativeCreateAudioSourceMixer(audioMixerListener);
    }

    public static void destroyAudioSourceMixer(long nativeHandle) {
        nativeDestroyAudioSourceMixer(nativeHandle);
    }

    public static long createMediaRecorder() {
        return nativeCreateMediaRecorder();
    }

    private static class PlatformEventHandler extends Handler {
        public PlatformEventHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Message 0 carries one event to record or cache, and message 1, posted by initialize,
            // replays the cache. Both run on this one thread, so the append and the replay here
            // never overlap.
            switch (msg.what) {
                case 0:
                    MessageData data = (MessageData) msg.obj;
                    // For example, an APIFired event dispatched before initialize finds the handle
                    // at 0. It is appended to a newly created list and logged as pending.
                    if (QNRTCNative.getEngineHandle() == 0) {
                        // 缓存起来
                        if (QNRTCNative.getPendingEvents() == null) {
                            QNRTCNative.setPendingEvents(new ArrayList<>());
                        }
                        QNRTCNative.getPendingEvents().add(data);
                        RtcLogger.warn("QNRTC", "pending report event before init");
                    } else {
                        QNRTCNative.recordPlatformEvent(data.type, data.data);
                    }
                    break;
                case 1:
                    // 被缓存的事件取出来执行
                    if (QNRTCNative.getPendingEvents() == null) {
                        return;
                    }
                    for (MessageData event : QNRTCNative.getPendingEvents()) {
                        QNRTCNative.recordPlatformEvent(event.type, event.data);
                    }
                    // Clearing after the replay keeps a second message 1 from recording the same
                    // events twice.
                    QNRTCNative.getPendingEvents().clear();
                    break;
            }
        }

        /**
         * Pairs an event type with its payload; it travels in the message's obj field from
         * dispatchPlatformEvent to handleMessage.
         */
        static class MessageData {
            public PlatformEvent.PlatformEventType type;
            public Object data;

            public MessageData(PlatformEvent.PlatformEventType type, Object data) {
                this.type = type;
                this.data = data;
            }
        }
    }
}
