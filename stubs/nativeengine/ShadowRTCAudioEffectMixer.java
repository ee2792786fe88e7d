// Stand-in for the native engine's effect mixer behind RTCAudioEffectMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioEffectMixer.class)
public class ShadowRTCAudioEffectMixer {
}
