package rtc.droid.util;

import android.os.Process;

import com.qiniu.droid.rtc.QNFileLogHelper;

import org.britevel.Logging;

/**
 * Every message goes to the debug output under one fixed log tag, and to the log file helper
 * under the caller's tag.
 */
public class RtcLogger {

  public static void info(String tag, String msg) {
    Logging.i("QRTCDroid", getCallerPrefix() + " " + msg);
    QNFileLogHelper.getInstance().onLogMessage("I", tag, msg, Process.myTid());
  }

  public static void debug(String tag, String msg) {
    Logging.d("QRTCDroid", getCallerPrefix() + " " + msg);
    QNFileLogHelper.getInstance().onLogMessage("D", tag, msg, Process.myTid());
  }

  public static void warn(String tag, String msg) {
    Logging.w("QRTCDroid", getCallerPrefix() + " " + msg);
    QNFileLogHelper.getInstance().onLogMessage("W", tag, msg, Process.myTid());
  }

  public static void error(String tag, String msg) {
    Logging.e("QRTCDroid", getCallerPrefix() + " " + msg);
    QNFileLogHelper.getInstance().onLogMessage("E", tag, msg, Process.myTid());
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
