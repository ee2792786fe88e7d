/*
 * Holds the uplink bitrate, round-trip time and loss rate of a local audio track, as native code
 * reports them.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 本地音频 Track 状态
 */
public class QNLocalAudioTrackStats {

    /**
     * 音频上行码率
     */
    public int uplinkBitrate;

    /**
     * 音频上行网络延时
     */
    public int uplinkRTT;

    /**
     * 音频上行丢包率
     */
    public int uplinkLostRate;

    /**
     * Native code builds each snapshot through this constructor. The fields stay public and
     * mutable afterwards.
     */
    @CalledByNative
    public QNLocalAudioTrackStats(int uplinkBitrate, int uplinkRTT, int uplinkLostRate) {
        this.uplinkBitrate = uplinkBitrate;
        this.uplinkRTT = uplinkRTT;
        this.uplinkLostRate = uplinkLostRate;
    }

    @Override
    public String toString() {
        return "QNLocalAudioTrackStats{" +
                "uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
