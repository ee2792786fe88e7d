package com.qiniu.droid.rtc;

/**
 * 音频源接口，由 {@link QNAudioSourceMixer#createAudioSource(int)} 创建
 */
public interface QNAudioSource {

    /**
     * 获取音频源 ID
     *
     * @return 音频源 ID
     */
    int getID();
}
