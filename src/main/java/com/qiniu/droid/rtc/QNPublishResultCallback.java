package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 发布结果回调接口
 */
public interface QNPublishResultCallback {

    /**
     * 发布成功
     */
    @CalledByNative
    void onPublished();

    /**
     * 发布失败
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
