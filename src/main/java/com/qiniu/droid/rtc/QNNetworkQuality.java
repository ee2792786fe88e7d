/*
 * Pairs an uplink grade with a downlink grade, built by native code through the annotated
 * constructor; toString prints both grade names.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNNetworkQuality {
    /**
     * Both fields stay public and writable after construction.
     */
    public QNNetworkGrade uplinkNetworkGrade;
    public QNNetworkGrade downlinkNetworkGrade;

    @CalledByNative
    public QNNetworkQuality(QNNetworkGrade uplinkNetworkGrade, QNNetworkGrade downlinkNetworkGrade) {
        this.uplinkNetworkGrade = uplinkNetworkGrade;
        this.downlinkNetworkGrade = downlinkNetworkGrade;
    }

    @Override
    public String toString() {
        return "QNNetworkQuality{" +
                "uplinkNetworkGrade=" + this.uplinkNetworkGrade +
                ", downlinkNetworkGrade=" + this.downlinkNetworkGrade +
                '}';
    }
}
