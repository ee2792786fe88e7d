// Stand-in for the native engine's native crash handler (libqcrash) behind NativeCrashHandler.
package nativeengine;

import com.qiniu.droid.qcrash.NativeCrashHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCrashHandler.class)
public class ShadowNativeCrashHandler {
}
