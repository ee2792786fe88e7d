package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * QNRTC 全局事件回调接口，回调在主线程
 */
public interface QNRTCEventListener {

    /**
     * 音频路由变化
     *
     * @param device {@link QNAudioDevice} 当前音频设备
     */
    void onAudioRouteChanged(QNAudioDevice device);
}
