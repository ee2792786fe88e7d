package com.qiniu.droid.rtc;

/**
 * 自定义视频 Track 接口
 */
public interface QNCustomVideoTrack extends QNLocalVideoTrack {

    /**
     * 推送自定义视频帧
     *
     * @param frame {@link QNVideoFrame} 视频帧
     */
    void pushVideoFrame(QNVideoFrame frame);
}
