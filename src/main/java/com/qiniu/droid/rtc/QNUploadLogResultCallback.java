package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 日志上传结果回调接口
 */
public interface QNUploadLogResultCallback {

    /**
     * 日志上传成功
     */
    @CalledByNative
    void onUploaded();

    /**
     * 日志上传失败
     *
     * @param errorCode    错误码，见 {@link QNErrorCode}
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
