package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;

/**
 * 音频数据解密回调接口
 */
public interface QNAudioDecryptListener {

    /**
     * 解密一帧远端音频数据
     *
     * @param inputBuffer  待解密数据
     * @param inputSize    待解密数据长度，单位字节
     * @param outputBuffer 解密后数据的写入位置
     * @return 解密后数据长度，单位字节
     */
    @CalledByNative
    int onDecrypt(ByteBuffer inputBuffer, int inputSize, ByteBuffer outputBuffer);
}
