package rtc.droid.util;

import org.britevel.Logging;

/**
 * Every message goes under one fixed log tag; the tag argument is not used.
 */
public class RtcLogger {

  public static void info(String tag, String msg) {
    Logging.i("QRTCDroid", getCallerPrefix() + " " + msg);
  }

  public static void debug(String tag, String msg) {
    Logging.d("QRTCDroid", getCallerPrefix() + " " + msg);
  }

  public static void warn(String tag, String msg) {
    Logging.w("QRTCDroid", getCallerPrefix() + " " + msg);
  }

  public static void error(String tag, String msg) {
    Logging.e("QRTCDroid", getCallerPrefix() + " " + msg);
  }

  // Describes the frame of the code that called one of the logging methods above.
  public static String getCallerPrefix() {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    String prefix = "PREFIX";
    // Index 4 skips getStackTrace, getCallerPrefix and the logging method to reach the caller;
    // calling this directly shifts the frame by one.
    if (trace.length > 4) {
      prefix = "[" + trace[4].getFileName() + " " +
              trace[4].getMethodName() + ":" + trace[4].getLineNumber() + "]";
    }
    return prefix;
  }

}
