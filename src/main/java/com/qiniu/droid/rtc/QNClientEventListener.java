package com.qiniu.droid.rtc;

import android.support.annotation.Nullable;

import java.util.List;

import org.britevel.CalledByNative;

/**
 * 房间事件回调接口，回调在主线程
 */
public interface QNClientEventListener {

    /**
     * 连接状态变化
     *
     * @param state {@link QNConnectionState} 当前连接状态
     * @param info  {@link QNConnectionDisconnectedInfo} 断开信息，仅在断开时有值
     */
    @CalledByNative
    void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info);

    /**
     * 远端用户加入房间
     *
     * @param remoteUserID 远端用户 ID
     * @param userData     远端用户自定义数据
     */
    @CalledByNative
    void onUserJoined(String remoteUserID, String userData);

    /**
     * 远端用户重连中
     *
     * @param remoteUserID 远端用户 ID
     */
    @CalledByNative
    void onUserReconnecting(String remoteUserID);

    /**
     * 远端用户重连成功
     *
     * @param remoteUserID 远端用户 ID
     */
    @CalledByNative
    void onUserReconnected(String remoteUserID);

    /**
     * 远端用户离开房间
     *
     * @param remoteUserID 远端用户 ID
     */
    @CalledByNative
    void onUserLeft(String remoteUserID);

    /**
     * 远端用户发布 Track
     *
     * @param remoteUserID 远端用户 ID
     * @param trackList    发布的 Track 列表
     */
    @CalledByNative
    void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList);

    /**
     * 远端用户取消发布 Track
     *
     * @param remoteUserID 远端用户 ID
     * @param trackList    取消发布的 Track 列表
     */
    @CalledByNative
    void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList);

    /**
     * 订阅远端用户 Track 成功
     *
     * @param remoteUserID         远端用户 ID
     * @param remoteAudioTrackList 订阅成功的音频 Track 列表
     * @param remoteVideoTrackList 订阅成功的视频 Track 列表
     */
    @CalledByNative
    void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> remoteAudioTrackList, List<QNRemoteVideoTrack> remoteVideoTrackList);

    /**
     * 收到自定义消息
     *
     * @param message {@link QNCustomMessage} 自定义消息
     */
    @CalledByNative
    void onMessageReceived(QNCustomMessage message);

    /**
     * 跨房间媒体转发状态变化
     *
     * @param relayRoom 目标房间
     * @param state     {@link QNMediaRelayState} 转发状态
     */
    @CalledByNative
    void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);

    /**
     * 用户音量提示
     *
     * @param list {@link QNAudioVolumeInfo} 各用户音量
     */
    @CalledByNative
    void onUserVolumeIndication(List<QNAudioVolumeInfo> list);
}
