package com.qiniu.droid.rtc.model;

/**
 * 音频路由设备
 */
public enum QNAudioDevice {
    /**
     * 扬声器
     */
    SPEAKER_PHONE,
    /**
     * 有线耳机
     */
    WIRED_HEADSET,
    /**
     * 听筒
     */
    EARPIECE,
    /**
     * 蓝牙设备
     */
    BLUETOOTH,
    /**
     * 无设备
     */
    NONE
}
