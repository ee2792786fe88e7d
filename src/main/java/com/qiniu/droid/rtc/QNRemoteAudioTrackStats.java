/*
 * Holds one snapshot of a remote audio track's downlink statistics, built by native code. There
 * are no getters, so the public, mutable fields are read directly.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 远端音频 Track 状态
 */
public class QNRemoteAudioTrackStats {

    /**
     * 音频下行码率
     */
    public int downlinkBitrate;

    /**
     * 音频下行网络延时
     */
    public int downlinkRTT;

    /**
     * 音频下行丢包率
     */
    public int downlinkLostRate;

    /**
     * Native code passes three ints by position, so their order must stay matched with that
     * caller.
     */
    @CalledByNative
    public QNRemoteAudioTrackStats(int downlinkBitrate, int downlinkRTT, int downlinkLostRate) {
        this.downlinkBitrate = downlinkBitrate;
        this.downlinkRTT = downlinkRTT;
        this.downlinkLostRate = downlinkLostRate;
    }

    @Override
    public String toString() {
        return "QNRemoteAudioTrackStats{" +
                "downlinkBitrate=" + downlinkBitrate +
                ", downlinkRTT=" + downlinkRTT +
                ", downlinkLostRate=" + downlinkLostRate +
                '}';
    }
}
