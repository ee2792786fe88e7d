package com.qiniu.droid.rtc;

/**
 * 音频数据加密回调接口
 */
public interface QNAudioEncryptListener {
}
