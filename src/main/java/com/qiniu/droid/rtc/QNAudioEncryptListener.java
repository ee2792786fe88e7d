package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;

/**
 * 音频数据加密回调接口
 */
public interface QNAudioEncryptListener {

    /**
     * 加密一帧编码后的音频数据
     *
     * @param inputBuffer  待加密数据
     * @param inputSize    待加密数据长度，单位字节
     * @param outputBuffer 加密后数据的写入位置
     * @return 加密后数据长度，单位字节
     */
    @CalledByNative
    int onEncrypt(ByteBuffer inputBuffer, int inputSize, ByteBuffer outputBuffer);
}
