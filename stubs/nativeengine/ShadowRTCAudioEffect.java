// Stand-in for the native engine's audio effect object behind RTCAudioEffect.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioEffect.class)
public class ShadowRTCAudioEffect {
    private static Mixers.EffectMixer.Effect effect(long handle) {
        return Engine.get(handle);
    }

    @Implementation
    protected static long nativeGetDuration(String path) {
        return Mixers.duration(path);
    }

    @Implementation
    protected int nativeGetID(long handle) {
        return effect(handle).id;
    }

    @Implementation
    protected String nativeGetFilePath(long handle) {
        return effect(handle).path;
    }

    @Implementation
    protected void nativeSetStartPosition(long handle, long position) {
        effect(handle).startPositionMs = position;
    }

    @Implementation
    protected long nativeGetStartPosition(long handle) {
        return effect(handle).startPositionMs;
    }

    @Implementation
    protected void nativeSetLoopCount(long handle, int loopCount) {
        effect(handle).loopCount = loopCount;
    }

    @Implementation
    protected int nativeGetLoopCount(long handle) {
        return effect(handle).loopCount;
    }
}
