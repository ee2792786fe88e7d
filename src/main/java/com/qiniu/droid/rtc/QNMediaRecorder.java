/*
 * Java side of a native media recorder, addressed by a long handle. The constructor registers this
 * object with native code as its listener, and each native callback is re-posted to the main
 * thread for whatever listener is set at that moment. startRecording and stopRecording forward to
 * native code only while the handle is non-zero, and otherwise return ERROR_INVALID_STATE. destroy
 * unregisters the listener, then frees the native recorder and zeroes both handles. After that
 * every call fails the handle check, and a second destroy does nothing.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.RtcLogger;

import android.os.Handler;
import android.os.Looper;

public class QNMediaRecorder implements QNMediaRecorderListener {

    public static final String TAG = "QNMediaRecorder";

    // Native contact channel
    public long nativeRecorder;
    /**
     * Token returned by the native registration, needed to unregister in destroy.
     */
    public long nativeRecorderListener;

    public QNMediaRecorderListener mMediaRecorderListener;
    public final Handler mMainHandler;

    public QNMediaRecorder(long nativeRecorder) {
        this.nativeRecorder = nativeRecorder;
        mMainHandler = new Handler(Looper.getMainLooper());
        // Register callbacks from native at init stage
        nativeRecorderListener = nativeSetMediaRecorderListener(nativeRecorder, this);
    }

    /**
     * 设置媒体音视频录制回调监听器，用于接收来自 SDK 的媒体录制相关的回调
     *
     * @param listener {@link QNMediaRecorderListener}
     */
    public void setMediaRecorderListener(QNMediaRecorderListener listener) {
        mMediaRecorderListener = listener;
    }

    /**
     * 开启录制任务
     *
     * @param config 请求相关的参数
     * @return SDK 请求发送状态码
     */
    public int startRecording(QNMediaRecorderConfig config) {
        if (checkNativeHandle()) {
            return nativeStartRecording(nativeRecorder, config);
        } else {
            return QNErrorCode.ERROR_INVALID_STATE;
        }
    }

    /**
     * 结束当前正在处理的录制任务
     *
     * @return SDK 请求发送状态码
     */
    public int stopRecording() {
        if (checkNativeHandle()) {
            return nativeStopRecording(nativeRecorder);
        } else {
            return QNErrorCode.ERROR_INVALID_STATE;
        }
    }

    public void destroy() {
        if (checkNativeHandle()) {
            // The listener is unregistered before the recorder is freed, using the token from the
            // constructor.
            nativeUnSetMediaRecorderListener(nativeRecorder, nativeRecorderListener);
            nativeDestroy(nativeRecorder);
            nativeRecorder = 0;
            nativeRecorderListener = 0;
        }
    }

    @Override
    public void onRecordInfoUpdated(QNMediaRecordInfo recordInfo) {
        // Delivery moves to the main thread. The listener field is read only when the task runs,
        // so a listener cleared in between gets nothing.
        mMainHandler.post(() -> {
            QNMediaRecorderListener listener = mMediaRecorderListener;
            if (listener != null) {
                listener.onRecordInfoUpdated(recordInfo);
            }
        });
    }

    @Override
    public void onRecordStateChanged(QNMediaRecorderState recordState, int errorCode) {
        mMainHandler.post(() -> {
            QNMediaRecorderListener listener = mMediaRecorderListener;
            if (listener != null) {
                listener.onRecordStateChanged(recordState, errorCode);
            }
        });
    }

    /**
     * A zero handle means the recorder was destroyed or never created. Each such use is logged as
     * a warning.
     */
    private boolean checkNativeHandle() {
        if (nativeRecorder != 0) {
            return true;
        } else {
            RtcLogger.warn(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
    }

    public static native long nativeSetMediaRecorderListener(long nativeRecorder,
                                                             QNMediaRecorderListener recorderListener);

    public static native void nativeUnSetMediaRecorderListener(long nativeRecorder, long nativeRecorderListener);

    public static native int nativeStartRecording(long nativeRecorder, QNMediaRecorderConfig config);

    public static native int nativeStopRecording(long nativeRecorder);

    public static native void nativeDestroy(long nativeRecorder);
}
