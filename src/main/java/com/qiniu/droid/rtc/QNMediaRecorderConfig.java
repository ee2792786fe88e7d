/*
 * Settings for one recording: a fixed output file path plus optional local audio and video tracks,
 * which native code reads through the annotated getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 媒体录制配置项
 */
public class QNMediaRecorderConfig {

    /**
     * Final, so the path cannot change after construction, unlike the tracks.
     */
    public final String mFilePath;

    public QNLocalAudioTrack mLocalAudioTrack;

    public QNLocalVideoTrack mLocalVideoTrack;

    /**
     * Both tracks stay null with this constructor and can be set later.
     */
    public QNMediaRecorderConfig(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Leaves the video track null.
     */
    public QNMediaRecorderConfig(String filePath, QNLocalAudioTrack localAudioTrack) {
        this(filePath, localAudioTrack, null);
    }

    public QNMediaRecorderConfig(String filePath,
                                 QNLocalAudioTrack localAudioTrack,
                                 QNLocalVideoTrack localVideoTrack) {
        mFilePath = filePath;
        mLocalAudioTrack = localAudioTrack;
        mLocalVideoTrack = localVideoTrack;
    }

    /**
     * 设置音频 Track
     *
     * @param audioTrack 本地音频 Track
     */
    public void setLocalAudioTrack(QNLocalAudioTrack audioTrack) {
        mLocalAudioTrack = audioTrack;
    }

    /**
     * 设置视频 Track
     *
     * @param videoTrack 本地视频 Track
     */
    public void setLocalVideoTrack(QNLocalVideoTrack videoTrack) {
        mLocalVideoTrack = videoTrack;
    }

    @CalledByNative
    public String getFilePath() {
        return mFilePath;
    }

    @CalledByNative
    public QNLocalAudioTrack getLocalAudioTrack() {
        return mLocalAudioTrack;
    }

    @CalledByNative
    public QNLocalVideoTrack getLocalVideoTrack() {
        return mLocalVideoTrack;
    }
}
