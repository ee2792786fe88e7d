/*
 * Java view of a native track handle. The constructor copies the ID, user, tag, kind and mute
 * state from native. Each getter refreshes its cached field from native while the handle is
 * non-zero, and otherwise returns the last cached value. destroy sets the handle to zero, after
 * which isNativeValid returns false for subclasses.
 */
package com.qiniu.droid.rtc.track;

import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNTrack;

import org.britevel.CalledByNative;

public class TrackImpl implements QNTrack {
    public String trackID; // 轨道ID
    public String userID; // 用户ID
    public String tag; // 自定义标签
    public boolean video; // audio or video
    public boolean muted; // mute

    /**
     * Native handle, where zero means destroyed; destroy writes it under this object's monitor,
     * while the getters read it without the monitor.
     */
    public volatile long nativeTrack;
    public native static String nativeGetLocalID(long nativePtr);
    public native static String nativeGetTrackID(long nativePtr);
    public native static String nativeGetUserID(long nativePtr);
    public native static String nativeGetTag(long nativePtr);
    public native static boolean nativeIsVideo(long nativePtr);
    public native static boolean nativeIsMuted(long nativePtr);

    public TrackImpl(long nativePtr) {
        nativeTrack = nativePtr;
        trackID = nativeGetTrackID(nativeTrack);
        userID = nativeGetUserID(nativeTrack);
        tag = nativeGetTag(nativeTrack);
        video = nativeIsVideo(nativePtr);
        muted = nativeIsMuted(nativePtr);
    }

    public synchronized boolean isNativeValid() {
        return nativeTrack != 0;
    }

    public void warnNoNativeTrack() {
        RtcLogger.warn("QRTCDroid", "No native track for " + this + " !");
    }

    @CalledByNative
    public synchronized long getNativeTrack() {
        return nativeTrack;
    }

    public String getLocalID() {
        // The handle is read once into a local, so the zero check and the native call use the same
        // value even if destroy runs in between.
        long track = nativeTrack;
        if (track != 0) {
            return nativeGetLocalID(track);
        }

        return "";
    }

    @Override
    public String getTrackID() {
        long track = nativeTrack;
        if (track != 0) {
            trackID = nativeGetTrackID(track);
        }
        return trackID;
    }

    @Override
    public String getUserID() {
        long track = nativeTrack;
        if (track != 0) {
            userID = nativeGetUserID(track);
        }
        return userID;
    }

    @Override
    public String getTag() {
        long track = nativeTrack;
        if (track != 0) {
            tag = nativeGetTag(track);
        }
        return tag;
    }

    @Override
    public boolean isAudio() {
        long track = nativeTrack;
        if (track != 0) {
            video = nativeIsVideo(track);
        }
        // Audio is derived as not video, so isAudio and isVideo both update and read the same
        // cached flag.
        return !video;
    }

    @Override
    public boolean isVideo() {
        long track = nativeTrack;
        if (track != 0) {
            video = nativeIsVideo(track);
        }
        return video;
    }

    @Override
    public boolean isMuted() {
        long track = nativeTrack;
        if (track != 0) {
            muted = nativeIsMuted(track);
        }
        return muted;
    }

    public synchronized void destroy() {
        nativeTrack = 0;
    }
}
