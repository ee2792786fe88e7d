package com.qiniu.droid.rtc;

/**
 * 麦克风事件回调接口
 */
public interface QNMicrophoneEventListener {

    /**
     * 麦克风出错
     *
     * @param errorCode    错误码，{@link QNErrorCode#ERROR_MIC_INIT_FAILED} 或 {@link QNErrorCode#ERROR_MIC_CAPTURE_FAILED}
     * @param errorMessage 错误信息
     */
    void onError(int errorCode, String errorMessage);
}
