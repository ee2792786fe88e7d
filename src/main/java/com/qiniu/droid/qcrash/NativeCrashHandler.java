/*
 * Loads the qcrash native library, hands it device, app and option values through nativeInit, and
 * turns crash and trace files into reports. The singleton's context is set in init and later read
 * by the static callbacks, so init has to run before either callback. The initialized flag becomes
 * true only when the library loaded and nativeInit returned 0, and it gates notifyJavaCrashed.
 * Both callbacks parse the file at the given path with TombstoneParser and send the fields through
 * ReportBuilder.
 */
package com.qiniu.droid.qcrash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("StaticFieldLeak")
public class NativeCrashHandler {
  public boolean initialized = false;
  /**
   * Application context when set through QCrash.init; stays null if the library fails to load.
   */
  public Context context;

  public static final NativeCrashHandler INSTANCE = new NativeCrashHandler();

  public static NativeCrashHandler getInstance() {
    return INSTANCE;
  }

  public void init(Context context, String soDir) {
    try {
      if (null == soDir) {
        CrashLog.logInfo("NativeCrashHandler", "load qcrash.so");
        System.loadLibrary("qcrash");
      } else {
        CrashLog.logInfo("NativeCrashHandler", "load qcrash.so, soDir = " + soDir);
        // soDir is prefixed verbatim, so it must end with a path separator: "/data/libs/" gives
        // "/data/libs/libqcrash.so".
        System.load(soDir + "libqcrash.so");
      }
    } catch (Throwable e) {
      CrashLog.logWarn("NativeCrashHandler", "load failed " + e);
      // Returning here leaves both context and initialized unset.
      return;
    }

    this.context = context;
    try {
      // Arguments are positional: the first 50, 50, 200 are javaCrashLimit, javaRethrowLimit and
      // nativeCrashLimit, 5 is sdkLogLevel, and the later 50, 50, 200 are the logcat main, system
      // and events line counts; soNames is whatever ConfigRegistry last stored, null if no config
      // was added.
      int ret = nativeInit(
              Build.VERSION.SDK_INT,
              Build.VERSION.RELEASE,
              CrashUtils.getDeviceId(),
              Build.MANUFACTURER, Build.BRAND,
              Build.MODEL,
              Build.FINGERPRINT,
              context.getPackageName(),
              CrashUtils.getAppVersion(context),
              context.getApplicationInfo().nativeLibraryDir,
              FileManager.getInstance().getLogDir().getAbsolutePath(),
              true,
              true,
              50,
              50,
              200,
              true,
              true,
              true,
              true,
              true,
              5,
              CrashConfig.soNames,
              true,
              true,
              50,
              50,
              200,
              true,
              true
      );
      // A nonzero result leaves initialized false, so notifyJavaCrashed stays a no-op.
      if (ret != 0) {
        return;
      }
      initialized = true;
    } catch (Throwable e) {
      CrashLog.logError("NativeCrashHandler", "NativeHandler init failed " + e);
    }
  }

  public void notifyJavaCrashed() {
    if (initialized) {
      nativeNotifyJavaCrashed();
    }
  }

  public static native int nativeInit(int sdkInt, String versionRel, String deviceId,
                                      String manufacturer, String brand, String model, String fingerprint,
                                      String packageName, String versionName,
                                      String nativeLibPath, String logDir,
                                      boolean enableJavaCrash, boolean enableNativeCrash,
                                      int javaCrashLimit, int javaRethrowLimit, int nativeCrashLimit,
                                      boolean attachBacktrace, boolean attachLogcat,
                                      boolean catchNativeException, boolean catchAbort,
                                      boolean catchOther, int sdkLogLevel, String[] soNames,
                                      boolean log_dropbox, boolean log_system, int logcatMainLines,
                                      int logcatSystemLines, int logcatEventsLines, boolean log_java_stacktrace,
                                      boolean native_dump_map
  );

  public static native void nativeTestCrash(int testCase);

  public static native void nativeNotifyJavaCrashed();

  /**
   * Builds and sends a report from a crash file, adding the Java stack of the named thread when
   * the crash came from a caught Java exception.
   */
  public static void crashCallback(
          String filePath, String fileName, boolean caughtJavaException, boolean isMainThread, String threadName
  ) {
    Map<String, String> emptyFields = new HashMap<>();
    Map<String, String> tombstoneFields = null;

    try {
      tombstoneFields = TombstoneParser.parse(filePath);
    } catch (Exception e) {
      CrashLog.logError("NativeCrashHandler", "crashCallback Tombstone parse failed, " + e);
      tombstoneFields = emptyFields;
    } finally {
      // In finally so the crash file is removed whether or not parsing succeeded.
      new File(filePath).delete();
    }

    String javaStackTrace = null;
    if (caughtJavaException) {
      javaStackTrace = getStackTraceByThreadName(isMainThread, threadName);
    }

    ReportBuilder report = new ReportBuilder(getInstance().context);
    report.putCustomParams(tombstoneFields);

    if (javaStackTrace != null) {
      report.putCustomParam("java stacktrace", javaStackTrace);
    }

    report.send();
  }

  /**
   * Unlike crashCallback this leaves the trace file in place; when uploading isn't allowed the
   * file goes to FileManager instead of being parsed.
   */
  public static void traceCallback(String filePath, String fileName) {
    if (TextUtils.isEmpty(filePath)) {
      return;
    }
    boolean shouldUploadTrace = CrashUtils.canUpload(getInstance().context);
    if (!shouldUploadTrace) {
      FileManager.getInstance().handleTraceFile(new File(filePath));
      return;
    }

    Map<String, String> emptyFields = new HashMap<>();
    Map<String, String> tombstoneFields = null;

    try {
      tombstoneFields = TombstoneParser.parse(filePath);
    } catch (Exception e) {
      CrashLog.logWarn("NativeCrashHandler", "traceCallback Tombstone parse failed " + e);
      tombstoneFields = emptyFields;
    }

    ReportBuilder report = new ReportBuilder(getInstance().context);
    report.putCustomParams(tombstoneFields);

    report.send();
  }

  /**
   * The stack is captured as each thread stands now, not at crash time. The main thread matches
   * only the exact name "main"; other threads match if their name contains threadName, and the
   * first match in map order wins, e.g. "worker" matches "pool-worker-2". Returns null when
   * nothing matches or the lookup throws.
   */
  public static String getStackTraceByThreadName(boolean isMainThread, String threadName) {
    try {
      Map<Thread, StackTraceElement[]> threadsMap = Thread.getAllStackTraces();
      for (Map.Entry<Thread, StackTraceElement[]> entry : threadsMap.entrySet()) {
        final Thread thread = entry.getKey();
        if ((isMainThread && thread.getName().equals("main")) ||
                (!isMainThread && thread.getName().contains(threadName))) {
          StringBuilder builder = new StringBuilder();
          for (StackTraceElement element : entry.getValue()) {
            builder.append("    at ").append(element.toString()).append("\n");
          }

          return builder.toString();
        }
      }
    } catch (Exception e) {
      CrashLog.logError("NativeCrashHandler", "getStacktraceByThreadName failed " + e);
    }
    return null;
  }
}
