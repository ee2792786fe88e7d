package com.qiniu.droid.rtc;

/**
 * 摄像头切换结果回调接口
 */
public interface QNCameraSwitchResultCallback {

    /**
     * 切换成功
     *
     * @param isFrontCamera 当前是否为前置摄像头
     */
    void onSwitched(boolean isFrontCamera);

    /**
     * 切换失败
     *
     * @param errorMessage 错误信息
     */
    void onError(String errorMessage);
}
