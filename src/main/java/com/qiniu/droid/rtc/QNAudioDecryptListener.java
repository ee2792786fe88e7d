package com.qiniu.droid.rtc;

/**
 * 音频数据解密回调接口
 */
public interface QNAudioDecryptListener {
}
