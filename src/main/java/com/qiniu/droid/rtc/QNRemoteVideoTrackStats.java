package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 远端视频 Track 状态
 */
public class QNRemoteVideoTrackStats {

    /**
     * 视频下行帧率
     */
    public int downlinkFrameRate;

    /**
     * 视频下行码率
     */
    public int downlinkBitrate;

    /**
     * 视频下行网络延时
     */
    public int downlinkRTT;

    /**
     * 视频下行丢包率
     */
    public int downlinkLostRate;

    /**
     * Built from native code with these positional arguments. Keep this signature matched with
     * the native caller.
     */
    @CalledByNative
    public QNRemoteVideoTrackStats(int downlinkFrameRate, int downlinkBitrate, int downlinkRTT, int downlinkLostRate) {
        // All four arguments are ints, so a swapped order on the native side still compiles and
        // runs; values are stored unchecked.
        this.downlinkFrameRate = downlinkFrameRate;
        this.downlinkBitrate = downlinkBitrate;
        this.downlinkRTT = downlinkRTT;
        this.downlinkLostRate = downlinkLostRate;
    }

    @Override
    public String toString() {
        return "QNRemoteVideoTrackStats{" +
                "downlinkFrameRate=" + downlinkFrameRate +
                ", downlinkBitrate=" + downlinkBitrate +
                ", downlinkRTT=" + downlinkRTT +
                ", downlinkLostRate=" + downlinkLostRate +
                '}';
    }
}
