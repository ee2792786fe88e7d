// Stand-in for the native engine's audio resampler behind RTCAudioTransformer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioTransformer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioTransformer.class)
public class ShadowRTCAudioTransformer {
}
