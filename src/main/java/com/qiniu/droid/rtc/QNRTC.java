/*
 * Static facade over RtcCore for SDK setup and teardown, for creating clients, tracks, mixers and
 * recorders, and for global audio and log settings. Overloads without a config build a default one
 * and call the config-taking version, so both routes reach the same RtcCore call. Setters that
 * report usage build a JSONObject of their arguments and pass it to
 * QNRTCNative.dispatchPlatformEvent after the RtcCore call. init, deinit, the create methods,
 * setLogConfig and uploadLog send no such event.
 */
package com.qiniu.droid.rtc;

import app.rtc.manager.RtcCore;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import android.content.Context;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;

/**
 * Static entry point. Every method forwards to RtcCore, and several also send an APIFired
 * event carrying their arguments as JSON.
 */
public class QNRTC {
    /**
     * Log tag for the warning that setAudioScene writes when it is given null.
     */
    public static final String TAG = "QNRTC";

    public static void init(Context context, QNRTCEventListener eventListener) {
        // Passing a null setting leaves the choice of defaults to RtcCore.init.
        init(context, null, eventListener);
    }

    /**
     * The setting may be null, which is what the two-argument overload passes.
     */
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener eventListener) {
        RtcCore.init(context, setting, eventListener);
    }

    /**
     * 反初始化 QNRTC
     */
    public static void deinit() {
        RtcCore.deinit();
    }

    public static QNRTCClient createClient(QNClientEventListener listener) {
        // The default client runs in RTC mode with the BROADCASTER role.
        QNRTCClientConfig config = new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER);
        return createClient(config, listener);
    }

    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return RtcCore.createClient(config, listener);
    }

    /**
     * Takes no listener or config, unlike createClient.
     */
    public static QNCDNStreamingClient createCDNStreamingClient() {
        return RtcCore.createCdnClient();
    }

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack() {
        // A default config means STANDARD quality, communication mode off and an empty tag.
        QNMicrophoneAudioTrackConfig config = new QNMicrophoneAudioTrackConfig();
        return createMicrophoneAudioTrack(config);
    }

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return RtcCore.createMicrophoneTrack(config);
    }

    public static QNCustomAudioTrack createCustomAudioTrack() {
        QNCustomAudioTrackConfig config = new QNCustomAudioTrackConfig();
        return createCustomAudioTrack(config);
    }

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return RtcCore.createCustomAudioTrack(config);
    }

    public static QNCameraVideoTrack createCameraVideoTrack() {
        QNCameraVideoTrackConfig config = new QNCameraVideoTrackConfig();
        return createCameraVideoTrack(config);
    }

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return RtcCore.createCameraTrack(config);
    }

    public static QNScreenVideoTrack createScreenVideoTrack() {
        QNScreenVideoTrackConfig config = new QNScreenVideoTrackConfig();
        return createScreenVideoTrack(config);
    }

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return RtcCore.createScreenTrack(config);
    }

    public static QNCustomVideoTrack createCustomVideoTrack() {
        QNCustomVideoTrackConfig config = new QNCustomVideoTrackConfig();
        return createCustomVideoTrack(config);
    }

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return RtcCore.createCustomVideoTrack(config);
    }

    /**
     * Unlike the effect and source mixers, the music mixer takes a tag along with its listener.
     */
    public static QNAudioMusicMixer createAudioMusicMixer(String tag, QNAudioMusicMixerListener listener) {
        return RtcCore.createMusicMixer(tag, listener);
    }

    public static QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener){
        return RtcCore.createEffectMixer(listener);
    }

    public static QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return RtcCore.createSourceMixer(listener);
    }

    public static QNMediaRecorder createMediaRecorder() {
        return RtcCore.createMediaRecorder();
    }

    /**
     * 设置音频场景，为 null 时仅输出警告日志
     *
     * @param audioScene QNAudioScene 音频场景
     */
    public static void setAudioScene(QNAudioScene audioScene) {
        // A null scene skips RtcCore and only logs a warning, yet the APIFired event below is
        // still sent.
        if (audioScene != null) {
            RtcCore.setAudioScene(audioScene);
        } else {
            RtcLogger.warn(TAG, "QNAudioScene is null!");
        }
        JSONObject rtcParams = new JSONObject();
        // Starts as the literal "null", so a null scene, or any scene other than the three
        // compared constants, is reported that way; VOICE_CHAT, for example, becomes "VoiceChat".
        String audioSceneString = "null";
        if (audioScene == QNAudioScene.DEFAULT){
            audioSceneString = "Default";
        } else if (audioScene == QNAudioScene.VOICE_CHAT){
            audioSceneString = "VoiceChat";
        } else if (audioScene == QNAudioScene.SOUND_EQUALIZE){
            audioSceneString = "SoundEqualize";
        }
        JsonUtils.putSafely(rtcParams, "audio_scene", audioSceneString);
        // rtcParams is serialised to a JSON string under the audio_scene key before it is wrapped
        // in the SetAudioScene event.
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioScene, rtcParams.toString()));
    }

    /**
     * 设置音频路由为扬声器
     *
     * @param audioRouteToSpeakerphone 是否路由到扬声器，true：扬声器，false：听筒（或有线耳机）
     */
    public static void setAudioRouteToSpeakerphone(boolean audioRouteToSpeakerphone) {
        // The boolean is forwarded unchanged and echoed in the event under
        // audio_route_to_speakerphone.
        RtcCore.setAudioRoute(audioRouteToSpeakerphone);
        JSONObject rtcParams = new JSONObject();
        JsonUtils.putSafely(rtcParams, "audio_route_to_speakerphone", audioRouteToSpeakerphone);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioRouteToSpeakerphone, rtcParams.toString()));
    }

    /**
     * 设置扬声器是否可以发声
     *
     * @param muted 设置是否静音 true 不可发声，false 可发声
     */
    public static void setSpeakerphoneMuted(boolean muted) {
        // The event key is "mute" rather than the parameter name, so a muted call is reported with
        // mute set to true.
        RtcCore.setMute(muted);
        JSONObject rtcParams = new JSONObject();
        JsonUtils.putSafely(rtcParams, "mute", muted);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetSpeakerphoneMuted, rtcParams.toString()));
    }

    /**
     * 设置日志配置
     *
     * @param logConfig QNLogConfig 日志配置
     */
    public static void setLogConfig(QNLogConfig logConfig) {
        // Unlike the deprecated log setters below, this sends no APIFired event.
        RtcCore.setLogConfig(logConfig);
    }

    /**
     * 日志上传，不指定上传文件前缀
     *
     * @param listener QNUploadLogResultCallback 日志上传结果回调
     */
    public static void uploadLog(QNUploadLogResultCallback listener) {
        // Delegates with a null prefix, which the two-argument overload accepts.
        uploadLog(null, listener);
    }

    /**
     * 日志上传
     *
     * @param pathPrefix 上传日志文件前缀，可为 null
     * @param listener   QNUploadLogResultCallback 日志上传结果回调
     */
    public static void uploadLog(String pathPrefix, QNUploadLogResultCallback listener) {
        // The upload result arrives through the listener, not through a return value.
        RtcCore.uploadLog(pathPrefix, listener);
    }

    /**
     * 设置日志是否输出到文件
     *
     * @param enabled 日志是否输出到文件
     * @see QNRTC#setLogConfig(QNLogConfig)
     * @deprecated 请使用 {@link QNRTC#setLogConfig(QNLogConfig)}
     */
    @Deprecated
    public static void setLogFileEnabled(boolean enabled) {
        // Reports as SetLogFileEnabled, the same API id the two-argument overload uses, so the two
        // calls differ in the event only by whether path_prefix is present.
        RtcCore.setLogFileEnabled(enabled);
        JSONObject rtcParams = new JSONObject();
        JsonUtils.putSafely(rtcParams, "enabled", enabled);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, rtcParams.toString()));
    }

    /**
     * 设置日志是否输出到文件
     *
     * @param enabled    日志是否输出到文件
     * @param pathPrefix 日志文件地址前缀
     * @deprecated 请使用 {@link QNRTC#setLogConfig(QNLogConfig)}
     */
    @Deprecated
    public static void setLogFileEnabled(boolean enabled, String pathPrefix) {
        // The prefix goes to RtcCore and into the event exactly as given, next to the enabled
        // flag.
        RtcCore.setLogFileEnabled(enabled, pathPrefix);
        JSONObject rtcParams = new JSONObject();
        JsonUtils.putSafely(rtcParams, "enabled", enabled);
        JsonUtils.putSafely(rtcParams, "path_prefix", pathPrefix);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, rtcParams.toString()));
    }

    /**
     * 设置日志文件总的存储个数
     *
     * @param maxCount 日志文件最大存储个数
     * @deprecated 请使用 {@link QNRTC#setLogConfig(QNLogConfig)}
     */
    @Deprecated
    public static void setLogFileMaxCount(int maxCount) {
        // The count is passed straight to RtcCore and echoed under max_count, so a call with 5
        // reports max_count 5.
        RtcCore.setLogFileMaxCount(maxCount);
        JSONObject rtcParams = new JSONObject();
        JsonUtils.putSafely(rtcParams, "max_count", maxCount);
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileMaxCount, rtcParams.toString()));
    }
}
