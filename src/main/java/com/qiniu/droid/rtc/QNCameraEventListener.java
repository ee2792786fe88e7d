package com.qiniu.droid.rtc;

import java.util.List;

import org.britevel.Size;

/**
 * 摄像头事件回调接口
 */
public interface QNCameraEventListener {

    /**
     * 摄像头打开，回调摄像头支持的尺寸与帧率
     *
     * @param sizes     摄像头支持的尺寸
     * @param fpsRanges 摄像头支持的帧率
     * @return 选择的采集参数，可为 null
     */
    int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges);

    /**
     * 摄像头采集开始
     */
    void onCaptureStarted();

    /**
     * 摄像头采集停止
     */
    void onCaptureStopped();

    /**
     * 摄像头出错
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    void onError(int errorCode, String errorMessage);

    /**
     * 推送图片出错
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    void onPushImageError(int errorCode, String errorMessage);
}
