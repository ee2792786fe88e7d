/*
 * Video quality levels with string values. Native code maps its indices to these constants by
 * ordinal.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public enum QNTrackProfile {
    LOW("low"), MEDIUM("medium"), HIGH("high");

    public final String mValue;

    QNTrackProfile(String value) {
        this.mValue = value;
    }

    @CalledByNative("QNTrackProfile")
    public static QNTrackProfile fromNativeIndex(int index) {
        // The index is the ordinal, so 0 gives LOW and 2 gives HIGH. Reordering the constants
        // changes the mapping, and any index outside 0..2 throws ArrayIndexOutOfBoundsException.
        return values()[index];
    }

    public String getValue() {
        return mValue;
    }
}
