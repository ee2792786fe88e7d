/*
 * Extends the live streaming config with the layout of a transcoded stream: output size, frame
 * rate, bitrate and bitrate range, render mode, watermark and background images, and an audio-only
 * flag. Native code reads each value through the annotated getters. The setters store values
 * without checks. hashCode uses only the inherited stream ID and URL.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.HashUtils;

import java.util.List;

import org.britevel.CalledByNative;

public class QNTranscodingLiveStreamingConfig extends QNLiveStreamingConfig {

    public int mWidth;
    public int mHeight;
    public int mVideoFrameRate;
    public int mBitrate;
    public int mMinBitrate;
    public int mMaxBitrate;
    /**
     * Defaults to ASPECT_FILL, but setRenderMode stores whatever it is given, including null.
     */
    public QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    /**
     * Watermarks and background stay null until they are set. The list is kept as the caller's own
     * reference, so later changes to it are visible here.
     */
    public List<QNTranscodingLiveStreamingImage> mWatermarks;
    public QNTranscodingLiveStreamingImage mBackground;
    public boolean mHoldLastFrame;
    public boolean mIsAudioOnly;

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    @CalledByNative
    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.mVideoFrameRate = videoFrameRate;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    @CalledByNative
    public int getMinBitrate() {
        return mMinBitrate;
    }

    @CalledByNative
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * Stores both bounds as given, and the two getters read them separately.
     */
    public void setBitrateRange(int minBitrate, int maxBitrate) {
        this.mMinBitrate = minBitrate;
        this.mMaxBitrate = maxBitrate;
    }

    @CalledByNative
    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setRenderMode(QNRenderMode renderMode) {
        this.mRenderMode = renderMode;
    }

    @CalledByNative
    public List<QNTranscodingLiveStreamingImage> getWatermarks() {
        return mWatermarks;
    }

    public void setWatermarks(List<QNTranscodingLiveStreamingImage> watermarks) {
        this.mWatermarks = watermarks;
    }

    @CalledByNative
    public QNTranscodingLiveStreamingImage getBackground() {
        return mBackground;
    }

    public void setBackground(QNTranscodingLiveStreamingImage background) {
        this.mBackground = background;
    }

    @CalledByNative
    public boolean isAudioOnly() {
        return mIsAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.mIsAudioOnly = audioOnly;
    }

    /**
     * Seeds with 23 and folds in the inherited mStreamID and then mUrl. Two configs with the same
     * stream ID and URL therefore hash alike, whatever their size, bitrate or images.
     */
    @Override
    public int hashCode() {
        return HashUtils.hashValue(HashUtils.hashValue(
                23, mStreamID), mUrl);
    }

}
