/*
 * Network quality grades, each with an int value, plus a map from value to constant and a
 * conversion from native indexes.
 */
package com.qiniu.droid.rtc;

import java.util.HashMap;
import java.util.Map;

import org.britevel.CalledByNative;

public enum QNNetworkGrade {
    INVALID(-1), // 不可用，不需要检测
    EXCELLENT(1), // 优秀网络，视频大小网流畅
    GOOD(2), // 良好网络，视频大网流畅
    FAIR(3), // 一般网络，视频小网流畅
    POOR(4);  // 弱网，视频小网卡顿

    public int value;

    public static Map values = new HashMap<>();
    static {
        for (QNNetworkGrade type : QNNetworkGrade.values()) {
            values.put(type.getValue(), type);
        }
    }

    private QNNetworkGrade(int value) {
        this.value = value;
    }

    @CalledByNative("QNNetworkGrade")
    public static QNNetworkGrade fromNativeIndex(int nativeIndex) {
        QNNetworkGrade[] enumValues = QNNetworkGrade.values();
        int ordinal = nativeIndex;
        // Only negative indexes shift up by one, so -1 and 0 both give INVALID and 3 gives FAIR;
        // indexes above 4 or below -1 throw ArrayIndexOutOfBoundsException.
        if (nativeIndex < 0) {
            ordinal++;
        }
        return enumValues[ordinal];
    }

    public int getValue() {
        return this.value;
    }
}
