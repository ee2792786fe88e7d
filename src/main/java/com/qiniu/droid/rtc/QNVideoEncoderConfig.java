/*
 * Holds encoder settings given either as a format preset or as an explicit width, height, frame
 * rate and bitrate, each with a degradation preference. The two constructor families fill separate
 * fields. Native code reading through the getters therefore sees either a preset with zero
 * dimensions and rates, or explicit values with a null preset.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNVideoEncoderConfig {
    public int mWidth;
    public int mHeight;
    public int mFrameRate;
    public int mBitrate;
    public QNDegradationPreference mDegradation;
    public QNVideoFormatPreset mVideoFormatPreset;

    public QNVideoEncoderConfig(QNVideoFormatPreset videoFormatPreset) {
        // When no preference is passed, QNDegradationPreference.DEFAULT is used.
        this(videoFormatPreset, QNDegradationPreference.DEFAULT);
    }

    public QNVideoEncoderConfig(QNVideoFormatPreset videoFormatPreset, QNDegradationPreference degradationPreference) {
        // Width, height, frame rate and bitrate stay 0 on this path.
        mVideoFormatPreset = videoFormatPreset;
        mDegradation = degradationPreference;
    }

    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate) {
        // Uses the same DEFAULT preference as the preset form.
        this(width, height, frameRate, bitrate, QNDegradationPreference.DEFAULT);
    }

    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate, QNDegradationPreference degradationPreference) {
        // The preset stays null on this path. For example, new QNVideoEncoderConfig(640, 480, 20,
        // 800) gives those four values, DEFAULT degradation and no preset.
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitrate = bitrate;
        mDegradation = degradationPreference;
    }

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }

    @CalledByNative
    public int getFrameRate() {
        return mFrameRate;
    }

    @CalledByNative
    public QNDegradationPreference getDegradation() {
        return mDegradation;
    }

    @CalledByNative
    public QNVideoFormatPreset getVideoFormatPreset() {
        return mVideoFormatPreset;
    }
}
