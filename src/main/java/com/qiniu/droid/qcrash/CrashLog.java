/*
 * Writes info, warning and error messages to the Android log under one fixed tag, prefixing the
 * caller's tag and dropping any message whose priority is below level.
 */
package com.qiniu.droid.qcrash;

import android.text.TextUtils;
import android.util.Log;

public class CrashLog {
    /**
     * Threshold: Log.ERROR makes logInfo and logWarn return early.
     */
    public static int level = Log.INFO;
    private static final String TAG = "QCrash";

    public static void logInfo(String tag, String msg) {
        if (level > Log.INFO) {
            return;
        }
        Log.i(TAG, formatTag(tag) + msg);
    }

    public static void logWarn(String tag, String msg) {
        if (level > Log.WARN) {
            return;
        }
        Log.w(TAG, formatTag(tag) + msg);
    }

    public static void logError(String tag, String msg) {
        if (level > Log.ERROR) {
            return;
        }
        Log.e(TAG, formatTag(tag) + msg);
    }

    /**
     * A null or empty tag gives no prefix; "net" gives "net : ".
     */
    public static String formatTag(String tag) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(tag)) {
            sb.append(tag).append(" : ");
        }
        return sb.toString();
    }
}
