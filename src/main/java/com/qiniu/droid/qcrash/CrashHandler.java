/*
 * Installs one shared handler as the default for uncaught exceptions, keeping the previous one; on
 * a crash it notifies NativeCrashHandler, sends a report of the thread and throwable, then hands
 * the crash to the kept handler.
 */
package com.qiniu.droid.qcrash;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final CrashHandler instance = new CrashHandler();
    public Thread.UncaughtExceptionHandler defaultHandler;
    public Context context;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        NativeCrashHandler.getInstance().notifyJavaCrashed();

        try {
            new ReportBuilder(context)
                    .setThread(t)
                    .setThrowable(e)
                    .send();
        } catch (Throwable inner) {
            // The crash is still handed on, once, to the previous handler below.
        }
        // Null when no handler was set before init; the crash then ends here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
