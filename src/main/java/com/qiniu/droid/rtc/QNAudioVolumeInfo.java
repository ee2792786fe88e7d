/*
 * Holds one user's audio volume reading. Native code builds it, and Java reads it through the
 * getters or the public fields, which stay writable.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 用户音量信息，由 native 构建
 */
public class QNAudioVolumeInfo {

    /**
     * 用户 ID
     */
    public String userID;

    /**
     * 音量，0 ~ 1
     */
    public float volume;

    /**
     * Native code calls this constructor by position, so its signature must stay matched with that
     * caller.
     */
    @CalledByNative
    public QNAudioVolumeInfo(String userID, float volume) {
        this.userID = userID;
        this.volume = volume;
    }

    public String getUserID() {
        return userID;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "QNAudioVolumeInfo{" +
                "userID='" + userID + '\'' +
                ", volume=" + volume +
                '}';
    }
}
