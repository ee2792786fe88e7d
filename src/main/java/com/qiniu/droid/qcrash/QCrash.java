/*
 * Entry point that runs crash setup once per process.
 */
package com.qiniu.droid.qcrash;

import android.content.Context;

public final class QCrash {
  public static boolean inited = false;

  public static synchronized void init(Context context) {
    init(context, null);
  }

  /**
   * inited is set only at the end, so a call turned away by shouldInit can be retried.
   */
  public static synchronized void init(Context context, String soDir) {
    if (inited) {
      return;
    }

    Context applicationContext = context.getApplicationContext();
    if (!CrashUtils.shouldInit(applicationContext)) {
      return;
    }

    // FileManager goes first because NativeCrashHandler.init asks it for the log directory.
    FileManager.getInstance().init(applicationContext);
    NativeCrashHandler.getInstance().init(applicationContext, soDir);
    CrashHandler.getInstance().init(applicationContext);
    // Sends, on its own thread, the reports the last run stored.
    new StartupReportSender().sendCachedReports();

    inited = true;
  }

  public static void addConfig(Config config) {
    ConfigRegistry.getInstance().addConfig(config);
  }
}
