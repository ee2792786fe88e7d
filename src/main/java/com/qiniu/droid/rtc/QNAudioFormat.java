/*
 * Immutable PCM format: channel count, sample rate and bits per sample are stored unchecked at
 * construction and read through getters; new QNAudioFormat(2, 44100, 16) prints as
 * "QNAudioFormat{channels=2, sampleRate=44100, bitsPerSample=16}".
 */
package com.qiniu.droid.rtc;

/**
 * PCM 音频格式
 */
public class QNAudioFormat {
    public final int mChannels;
    public final int mSampleRate;
    public final int mBitsPerSample;

    public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public String toString() {
        return "QNAudioFormat{" +
                "channels=" + mChannels +
                ", sampleRate=" + mSampleRate +
                ", bitsPerSample=" + mBitsPerSample +
                '}';
    }
}
