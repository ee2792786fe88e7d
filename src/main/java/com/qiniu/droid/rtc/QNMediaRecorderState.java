/*
 * Recording states that native code reports by index.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 当前录制任务的状态
 */
public enum QNMediaRecorderState {

    /**
     * 当前流录制已停止
     */
    STOPPED,

    /**
     * 当前流录制中
     */
    RECORDING,

    /**
     * 当前流录制出错
     */
    ERROR;

    @CalledByNative("QNMediaRecorderState")
    public static QNMediaRecorderState fromNativeIndex(int nativeIndex) {
        return values()[nativeIndex];
    }
}
