// Stand-in for the native engine's audio source object behind RTCAudioSource.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioSource.class)
public class ShadowRTCAudioSource {
    @Implementation
    protected int nativeGetID(long handle) {
        Mixers.Source source = Engine.get(handle);
        return source.id;
    }
}
