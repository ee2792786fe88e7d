package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 此接口的实例与 QNMediaRecorder 绑定，用于接收媒体录制相关的回调
 */
public interface QNMediaRecorderListener {

    /**
     * 录制信息更新
     *
     * @param info {@link QNMediaRecordInfo} 录制信息
     */
    @CalledByNative
    void onRecordInfoUpdated(QNMediaRecordInfo info);

    /**
     * 录制状态变更回调
     *
     * @param recordState 当前的录制状态
     * @param errorCode   当前的错误码
     */
    @CalledByNative
    void onRecordStateChanged(QNMediaRecorderState recordState, int errorCode);
}
