package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

import org.britevel.CalledByNative;

/**
 * 音频帧，PCM 数据与其格式
 */
public class QNAudioFrame {
    public ByteBuffer mData;
    public int mSize;
    public int mBitsPerSample;
    public int mSampleRate;
    public int mNumberOfChannels;

    /**
     * Also built by native code for audio filters, in this positional order.
     *
     * @param data             PCM 数据
     * @param size             数据长度，单位字节
     * @param bitsPerSample    采样位深
     * @param sampleRate       采样率
     * @param numberOfChannels 声道数
     */
    @CalledByNative
    public QNAudioFrame(ByteBuffer data, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
        // The buffer reference is stored as given, so later writes to that buffer show up in this
        // frame. mSize counts bytes, not samples.
        mData = data;
        mSize = size;
        mBitsPerSample = bitsPerSample;
        mSampleRate = sampleRate;
        mNumberOfChannels = numberOfChannels;
    }

    public ByteBuffer getData() {
        return mData;
    }

    public int getSize() {
        return mSize;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getNumberOfChannels() {
        return mNumberOfChannels;
    }
}
