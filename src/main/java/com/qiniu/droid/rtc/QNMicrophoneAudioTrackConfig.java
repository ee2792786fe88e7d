/*
 * Builder-style settings for a microphone track: audio quality, the deprecated communication-mode
 * flag and a final tag. Native code reads them through annotated getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNMicrophoneAudioTrackConfig {
    public boolean mCommunicationModeOn;
    public QNAudioQuality mAudioQuality;
    public final String mTag;


    /**
     * Delegates with an empty tag, so both constructors apply the same defaults.
     */
    public QNMicrophoneAudioTrackConfig() {
        this("");
    }

    /**
     * Defaults are STANDARD quality and communication mode off; only the tag is fixed after
     * construction.
     */
    public QNMicrophoneAudioTrackConfig(String tag) {
        mAudioQuality = QNAudioQualityPreset.STANDARD;
        mCommunicationModeOn = false;
        mTag = tag;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    @CalledByNative
    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    /**
     * 音频质量设置，默认为 QNAudioQualityPreset.STANDARD
     *
     * @param audioQuality 音频质量
     */
    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        // Returning this lets setters chain, for example new
        // QNMicrophoneAudioTrackConfig(tag).setAudioQuality(q).
        return this;
    }

    /**
     * 是否启用 Android 通讯模式，默认为 false
     *
     * @param enable 是否启用 Android 通讯模式
     * @deprecated 请使用 QNRTC.setAudioScene 方法
     */
    @Deprecated
    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean enable) {
        mCommunicationModeOn = enable;
        return this;
    }

    /**
     * 是否已启用了 Android 通讯模式
     *
     * @deprecated 请使用 QNRTC.setAudioScene 方法
     */
    @Deprecated
    @CalledByNative
    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }
}
