// Stand-in for the native engine's source mixer behind RTCAudioSourceMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioSourceMixer.class)
public class ShadowRTCAudioSourceMixer {
}
