package rtc.droid.sdk.engine.audio.core;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Receives audio output route changes.
 */
public interface AudioRouteListener {
    /**
     * 音频播放路由切换
     * @param audioDevice 音频设备 {@link QNAudioDevice}
     */
    void onAudioRouteChanged(QNAudioDevice audioDevice);
}
