package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 音效混音事件回调接口，回调在主线程
 */
public interface QNAudioEffectMixerListener {

    /**
     * 音效播放完成
     *
     * @param effectID 音效 ID
     */
    @CalledByNative
    void onEffectFinished(int effectID);

    /**
     * 音效出错
     *
     * @param effectID     音效 ID
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onEffectError(int effectID, int errorCode, String errorMessage);

    /**
     * 音效混音出错
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
