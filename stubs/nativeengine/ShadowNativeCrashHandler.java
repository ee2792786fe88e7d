// Stand-in for the native engine's native crash handler (libqcrash) behind NativeCrashHandler:
// it keeps what a crash needs, and a test crash writes a tombstone in the sections TombstoneParser
// reads and hands it to crashCallback, as the native handler does.
package nativeengine;

import android.os.Looper;

import com.qiniu.droid.qcrash.NativeCrashHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@Implements(NativeCrashHandler.class)
public class ShadowNativeCrashHandler {
    private static boolean nativeCrashEnabled;
    private static String crashDir;
    private static String libDir;
    private static String[] crashSoNames;
    private static boolean withBacktrace;
    private static boolean withLogcat;
    private static boolean withJavaStacktrace;

    /**
     * Only the crash directory, library path, library names and the three attach flags are kept;
     * device details, limits and catch flags go unused, and no signal handler is installed, unlike
     * the native handler.
     */
    @Implementation
    protected static int nativeInit(int sdkInt, String versionRel, String deviceId,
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
                                    boolean native_dump_map) {
        nativeCrashEnabled = enableNativeCrash;
        crashDir = logDir;
        libDir = nativeLibPath;
        crashSoNames = soNames;
        withBacktrace = attachBacktrace;
        withLogcat = attachLogcat;
        withJavaStacktrace = log_java_stacktrace;
        return 0;
    }

    /** Test case 0 is a null pointer write (SIGSEGV), any other an abort (SIGABRT), in the first library. */
    @Implementation
    protected static void nativeTestCrash(int testCase) {
        if (!nativeCrashEnabled || crashDir == null || crashSoNames == null || crashSoNames.length == 0) {
            return;
        }
        String soName = crashSoNames[0];
        String signal = testCase == 0 ? "SIGSEGV" : "SIGABRT";
        String threadName = Thread.currentThread().getName();
        StringBuilder tombstone = new StringBuilder("crash_type: native\n")
                .append("thread_name: ").append(threadName).append('\n')
                .append("signal: ").append(signal).append('\n')
                .append("code: ").append(testCase == 0 ? "SEGV_MAPERR" : "SI_TKILL").append('\n')
                .append("fault_addr: 0x0\n")
                .append("so_name: ").append(soName).append('\n');
        if (withBacktrace) {
            tombstone.append("native_backtrace:\n    #00 pc 00000000  ")
                    .append(libDir).append('/').append(soName).append('\n');
        }
        if (withLogcat) {
            tombstone.append("logcat:\n    F/libc: Fatal signal ").append(testCase == 0 ? 11 : 6)
                    .append(" (").append(signal).append(") in tid ").append(Thread.currentThread().getId())
                    .append(" (").append(threadName).append(")\n");
        }
        // Unlike the native handler, whose test crash raises the signal and ends the process, this
        // stub writes the tombstone, calls crashCallback on the calling thread and returns.
        File file = new File(crashDir, "tombstone_" + System.currentTimeMillis() + ".native");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(tombstone.toString());
        } catch (IOException e) {
            return;
        }
        NativeCrashHandler.crashCallback(file.getPath(), file.getName(), withJavaStacktrace,
                Looper.myLooper() == Looper.getMainLooper(), threadName);
    }

    @Implementation
    protected static void nativeNotifyJavaCrashed() {
    }
}
