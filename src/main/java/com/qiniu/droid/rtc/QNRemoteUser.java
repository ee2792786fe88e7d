package com.qiniu.droid.rtc;

import java.util.List;

/**
 * 远端用户接口
 */
public interface QNRemoteUser {

    /**
     * 获取用户 ID
     *
     * @return 用户 ID
     */
    String getUserID();

    /**
     * 获取用户自定义数据
     *
     * @return 用户自定义数据
     */
    String getUserData();

    /**
     * 获取该用户发布的音频 Track
     *
     * @return 音频 Track 列表
     */
    List<QNRemoteAudioTrack> getAudioTracks();

    /**
     * 获取该用户发布的视频 Track
     *
     * @return 视频 Track 列表
     */
    List<QNRemoteVideoTrack> getVideoTracks();
}
