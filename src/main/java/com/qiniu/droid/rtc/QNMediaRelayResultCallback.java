package com.qiniu.droid.rtc;

import java.util.Map;

import org.britevel.CalledByNative;

/**
 * 跨房间媒体转发操作（开始、更新、停止）的结果回调接口
 */
public interface QNMediaRelayResultCallback {

    /**
     * 操作完成
     *
     * @param stateMap 各目标房间名对应的 {@link QNMediaRelayState}
     */
    @CalledByNative
    void onResult(Map<String, QNMediaRelayState> stateMap);

    /**
     * 操作失败
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
