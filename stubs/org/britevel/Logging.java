// Stand-in for the WebRTC-style Logging class: writes through android.util.Log and the engine's log.
package org.britevel;

import android.util.Log;

import nativeengine.Logs;

public class Logging {
    // Same order as QNLogLevel, so a level maps by ordinal.
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity minSeverity = Severity.LS_INFO;

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_VERBOSE, tag, message);
    }

    public static void i(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    private static void log(Severity severity, String tag, String message) {
        // Every line also goes to the native log, which writes it to the files the log config names.
        Logs.write(severity.ordinal(), tag, message);
        if (severity.ordinal() < minSeverity.ordinal()) {
            return;
        }
        switch (severity) {
            case LS_VERBOSE: Log.d(tag, message); break;
            case LS_INFO: Log.i(tag, message); break;
            case LS_WARNING: Log.w(tag, message); break;
            default: Log.e(tag, message); break;
        }
    }
}
