package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 本地视频 Track 状态，每个视频流档位一份
 */
public class QNLocalVideoTrackStats {

    /**
     * 视频流档位
     */
    public QNTrackProfile profile;

    /**
     * 视频上行帧率
     */
    public int uplinkFrameRate;

    /**
     * 视频上行码率
     */
    public int uplinkBitrate;

    /**
     * 视频上行网络延时
     */
    public int uplinkRTT;

    /**
     * 视频上行丢包率
     */
    public int uplinkLostRate;

    /**
     * Built from native code with these positional arguments. Keep this signature matched with
     * the native caller.
     */
    @CalledByNative
    public QNLocalVideoTrackStats(QNTrackProfile profile, int uplinkFrameRate, int uplinkBitrate, int uplinkRTT, int uplinkLostRate) {
        // Each value is stored exactly as native code passes it, with no unit conversion or range
        // check; one object is built per profile.
        this.profile = profile;
        this.uplinkFrameRate = uplinkFrameRate;
        this.uplinkBitrate = uplinkBitrate;
        this.uplinkRTT = uplinkRTT;
        this.uplinkLostRate = uplinkLostRate;
    }

    @Override
    public String toString() {
        return "QNLocalVideoTrackStats{" +
                "profile=" + profile +
                ", uplinkFrameRate=" + uplinkFrameRate +
                ", uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
