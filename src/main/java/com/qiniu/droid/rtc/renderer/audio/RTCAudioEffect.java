/*
 * Wraps one native audio effect behind a long handle and forwards each getter and setter to a
 * native method that takes that handle. Every instance method is synchronized and first checks
 * isHandleValid. Once release has zeroed the handle, calls log a warning and return a neutral
 * value (0 or null) instead of reaching native code. The mixer that creates an effect destroys its
 * native side before calling release here.
 */
package com.qiniu.droid.rtc.renderer.audio;

import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNAudioEffect;

public class RTCAudioEffect implements QNAudioEffect {
    /**
     * Zero marks the wrapper as released, and every guarded call tests it before use.
     */
    public long handle;

    public RTCAudioEffect(long handle) {
        this.handle = handle;
    }

    /**
     * Static, so it needs no instance or handle; the path is passed straight to native code.
     */
    public static long getDuration(String path) {
        return nativeGetDuration(path);
    }

    public static native long nativeGetDuration(String path);

    public long getHandle() {
        return handle;
    }

    public synchronized void release() {
        // Only the Java handle is cleared here; no native destroy call is made from this class.
        if (isHandleValid()) {
            handle = 0;
        }
    }

    @Override
    public synchronized int getID() {
        if (!isHandleValid()) {
            return 0;
        }
        return nativeGetID(handle);
    }

    @Override
    public synchronized String getFilePath() {
        if (!isHandleValid()) {
            return null;
        }
        return nativeGetFilePath(handle);
    }

    @Override
    public synchronized void setStartPosition(long startPosition) {
        if (!isHandleValid()) {
            return;
        }
        nativeSetStartPosition(handle, startPosition);
    }

    @Override
    public synchronized long getStartPosition() {
        if (!isHandleValid()) {
            return 0;
        }
        return nativeGetStartPosition(handle);
    }

    @Override
    public synchronized void setLoopCount(int loopCount) {
        if (!isHandleValid()) {
            return;
        }
        nativeSetLoopCount(handle, loopCount);
    }

    @Override
    public synchronized int getLoopCount() {
        if (!isHandleValid()) {
            return 0;
        }
        return nativeGetLoopCount(handle);
    }

    public final boolean isHandleValid() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioEffect", "Invalid native handle "
                + this + "; check !!!");
        return false;
    }

    public final native int nativeGetID(long handle);

    public final native String nativeGetFilePath(long handle);

    public final native void nativeSetStartPosition(long handle, long position);

    public final native long nativeGetStartPosition(long handle);

    public final native void nativeSetLoopCount(long handle, int loopCount);

    public final native int nativeGetLoopCount(long handle);
}
