package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 多音频源混音事件回调接口，回调在主线程
 */
public interface QNAudioSourceMixerListener {

    /**
     * 多音频源混音出错
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
