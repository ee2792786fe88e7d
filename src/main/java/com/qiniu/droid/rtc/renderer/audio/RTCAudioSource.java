/*
 * Holds the native handle of one audio source created by RTCAudioSourceMixer and exposes its ID.
 * release only zeroes the handle, after which getID logs a warning and returns 0.
 */
package com.qiniu.droid.rtc.renderer.audio;

import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNAudioSource;

public class RTCAudioSource implements QNAudioSource {
    public long handle;

    public RTCAudioSource(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    public synchronized void release() {
        if (isHandleValid()) {
            handle = 0;
        }
    }

    @Override
    public synchronized int getID() {
        if (!isHandleValid()) {
            return 0;
        }
        // The ID is read from native code on each call rather than cached.
        return nativeGetID(handle);
    }

    public final boolean isHandleValid() {
        if (handle != 0) {
            return true;
        }
        RtcLogger.warn("RTCAudioSource", "Invalid native handle "
                + this + "; check !!!");
        return false;
    }

    public final native int nativeGetID(long handle);
}
