package com.qiniu.droid.rtc;

/**
 * 音视频 Track 基础接口
 */
public interface QNTrack {

    /**
     * 获取 Track ID
     *
     * @return Track ID
     */
    String getTrackID();

    /**
     * 获取 Track 所属用户 ID
     *
     * @return 用户 ID
     */
    String getUserID();

    /**
     * 获取 Track 自定义标签
     *
     * @return 自定义标签
     */
    String getTag();

    /**
     * 是否为音频 Track
     *
     * @return 是否为音频 Track
     */
    boolean isAudio();

    /**
     * 是否为视频 Track
     *
     * @return 是否为视频 Track
     */
    boolean isVideo();

    /**
     * 是否已静音
     *
     * @return 是否已静音
     */
    boolean isMuted();
}
