package com.qiniu.droid.rtc;

/**
 * 预置的音频编码质量
 */
public class QNAudioQualityPreset {
    /**
     * 标准质量：48000 Hz，单声道，64 kbps
     */
    public static final QNAudioQuality STANDARD = new QNAudioQuality(48000, 1, 64);
}
