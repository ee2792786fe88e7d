package com.qiniu.droid.rtc;

/**
 * {@link QNAudioMixer} 的事件回调接口
 */
public interface QNAudioMixerListener {
}
