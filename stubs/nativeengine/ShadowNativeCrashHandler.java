// Stand-in for the native engine's native crash handler (libqcrash) behind NativeCrashHandler.
package nativeengine;

import com.qiniu.droid.qcrash.NativeCrashHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCrashHandler.class)
public class ShadowNativeCrashHandler {
    @Implementation
    protected static int nativeInit(int sdkInt, String versionRel, String deviceId,
                                    String manufacturer, String brand, String model, String version,
                                    String packageName, String versionName,
                                    String nativeLibPath, String crashConfigPath,
                                    boolean enableJavaCrash, boolean enableNativeCrash,
                                    int javaCrashLimit, int javaRethrowLimit, int nativeCrashLimit,
                                    boolean attachBacktrace, boolean attachLogcat,
                                    boolean catchNativeException, boolean catchAbort,
                                    boolean catchOther, int sdkLogLevel, String[] soNames,
                                    boolean log_dropbox, boolean log_system, int logcatMainLines,
                                    int logcatSystemLines, int logcatEventsLines, boolean log_java_stacktrace,
                                    boolean native_dump_map) {
        return 0;
    }

    @Implementation
    protected static void nativeNotifyJavaCrashed() {
    }
}
