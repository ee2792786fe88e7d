package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;

/**
 * 音频数据回调接口
 */
public interface QNAudioFrameListener {

    /**
     * 音频数据回调
     *
     * @param audioBuffer   音频数据
     * @param size          数据长度，单位字节
     * @param bitsPerSample 采样位深
     * @param sampleRate    采样率
     * @param channels      声道数
     */
    @CalledByNative
    void onAudioFrameAvailable(ByteBuffer audioBuffer, int size, int bitsPerSample, int sampleRate, int channels);
}
