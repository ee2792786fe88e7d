package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 音乐混音事件回调接口，回调在主线程
 */
public interface QNAudioMusicMixerListener {

    /**
     * 混音进度
     *
     * @param currentTimeMs 当前混音位置，单位毫秒
     */
    @CalledByNative
    void onMixing(long currentTimeMs);

    /**
     * 混音状态变化
     *
     * @param state {@link QNAudioMusicMixerState} 当前状态
     */
    @CalledByNative
    void onStateChanged(QNAudioMusicMixerState state);

    /**
     * 混音出错
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
