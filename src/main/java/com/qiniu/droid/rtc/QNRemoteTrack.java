package com.qiniu.droid.rtc;

/**
 * 远端 Track 接口
 */
public interface QNRemoteTrack extends QNTrack {

    /**
     * 是否已订阅
     *
     * @return 是否已订阅
     */
    boolean isSubscribed();

    /**
     * 设置 Track 信息变化回调
     *
     * @param listener {@link QNTrackInfoChangedListener} Track 信息变化监听器，为 null 时移除
     */
    void setTrackInfoChangedListener(QNTrackInfoChangedListener listener);
}
