// Stand-in for the native engine's music mixer behind RTCAudioMusicMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioMusicMixer.class)
public class ShadowRTCAudioMusicMixer {
    private static Mixers.Music music(long handle) {
        return Engine.get(handle);
    }

    @Implementation
    protected static void nativeSetPublishEnabled(long handle, boolean enabled) {
        music(handle).publishEnabled = enabled;
    }

    @Implementation
    protected static boolean nativeIsPublishEnabled(long handle) {
        return music(handle).publishEnabled;
    }

    /** The second argument is the loop count (-1: until stopped). */
    @Implementation
    protected static boolean nativeStart(long handle, int loopCount) {
        return music(handle).start(loopCount);
    }

    @Implementation
    protected static boolean nativeStop(long handle) {
        return music(handle).stop();
    }

    @Implementation
    protected static boolean nativePause(long handle) {
        return music(handle).pause();
    }

    @Implementation
    protected static boolean nativeResume(long handle) {
        return music(handle).resume();
    }

    @Implementation
    protected static boolean nativeSeekTo(long handle, long timeMs) {
        return music(handle).seekTo(timeMs);
    }

    @Implementation
    protected static long nativeGetCurrentPosition(long handle) {
        return music(handle).position();
    }

    @Implementation
    protected static void nativeSetMusicVolume(long handle, float volume) {
        music(handle).volume = volume;
    }

    @Implementation
    protected static float nativeGetMusicVolume(long handle) {
        return music(handle).volume;
    }

    @Implementation
    protected static void nativeSetStartPosition(long handle, long timeMs) {
        music(handle).startPositionMs = timeMs;
    }

    @Implementation
    protected static long nativeGetStartPosition(long handle) {
        return music(handle).startPositionMs;
    }

    @Implementation
    protected static long nativeGetDuration(String filePath) {
        return Mixers.duration(filePath);
    }
}
