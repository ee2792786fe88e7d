package com.qiniu.droid.rtc;

import rtc.droid.util.RtcLogger;

/**
 * Wraps a native CDN streaming client handle. Zero means destroyed; a second destroy does
 * nothing.
 */
public class QNCDNStreamingClient {

    public static final String TAG = "QNCDNStreamingClient";

    public long nativeClient;

    public QNCDNStreamingClient(long nativeClient) {
        this.nativeClient = nativeClient;
    }

    /**
     * 销毁 CDN 推流客户端
     */
    public void destroy() {
        if (checkNativeHandle()) {
            nativeDestroy(nativeClient);
            // Zeroed only after the native destroy, so a second destroy just logs a warning
            // instead of passing the handle to native code again.
            nativeClient = 0;
        }
    }

    private boolean checkNativeHandle() {
        if (nativeClient != 0) {
            return true;
        } else {
            RtcLogger.warn(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
    }

    public static native void nativeDestroy(long nativeClient);
}
