// Stand-in for the native engine's audio effect object behind RTCAudioEffect.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioEffect.class)
public class ShadowRTCAudioEffect {
}
