/*
 * Logging levels held by QNLogConfig and read by native code through getLogLevel, where INFO is
 * the default.
 */
package com.qiniu.droid.rtc;

public enum QNLogLevel {
    VERBOSE,
    INFO,
    WARNING,
    ERROR,
    NONE
}
