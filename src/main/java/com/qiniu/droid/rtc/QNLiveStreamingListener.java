package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 旁路直播事件回调接口，回调在主线程
 */
public interface QNLiveStreamingListener {

    /**
     * 旁路直播已开始
     *
     * @param streamID 流 ID
     */
    @CalledByNative
    void onStarted(String streamID);

    /**
     * 旁路直播已停止
     *
     * @param streamID 流 ID
     */
    @CalledByNative
    void onStopped(String streamID);

    /**
     * 合流布局已更新
     *
     * @param streamID 流 ID
     */
    @CalledByNative
    void onTranscodingTracksUpdated(String streamID);

    /**
     * 旁路直播出错
     *
     * @param streamID  流 ID
     * @param errorInfo {@link QNLiveStreamingErrorInfo} 错误信息
     */
    @CalledByNative
    void onError(String streamID, QNLiveStreamingErrorInfo errorInfo);
}
