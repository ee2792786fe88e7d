/*
 * Immutable audio encoding settings whose three values are stored unchecked at construction and
 * read back by native code through the marked getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 音频编码质量，常用值见 {@link QNAudioQualityPreset}
 */
public class QNAudioQuality {
    public final int mSampleRate;
    public final int mChannelCount;
    public final int mBitrate;

    /**
     * @param sampleRate   采样率
     * @param channelCount 声道数
     * @param bitrate      编码码率，单位 kbps
     */
    public QNAudioQuality(int sampleRate, int channelCount, int bitrate) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitrate = bitrate;
    }

    /**
     * Native code calls these getters by name and signature, so renaming one or changing its
     * return type breaks that lookup.
     */
    @CalledByNative
    public int getSampleRate() {
        return mSampleRate;
    }

    @CalledByNative
    public int getChannelCount() {
        return mChannelCount;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }
}
