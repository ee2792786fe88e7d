package com.qiniu.droid.rtc;

/**
 * 远端视频 Track 接口
 */
public interface QNRemoteVideoTrack extends QNRemoteTrack {

    /**
     * 设置渲染窗口
     *
     * @param view 渲染窗口，为 null 时停止渲染
     */
    void play(QNRenderView view);

    /**
     * 切换订阅的视频流档位
     *
     * @param profile {@link QNTrackProfile} 视频流档位
     */
    void setProfile(QNTrackProfile profile);

    /**
     * 是否开启了多流
     *
     * @return 是否开启了多流
     */
    boolean isMultiProfileEnabled();

    /**
     * 设置视频数据回调
     *
     * @param listener {@link QNVideoFrameListener} 视频数据回调监听器
     */
    void setVideoFrameListener(QNVideoFrameListener listener);
}
