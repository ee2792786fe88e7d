package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 本地网络质量回调接口
 */
public interface QNNetworkQualityListener {

    /**
     * 网络质量通知
     *
     * @param quality {@link QNNetworkQuality} 上下行网络质量
     */
    @CalledByNative
    void onNetworkQualityNotified(QNNetworkQuality quality);
}
