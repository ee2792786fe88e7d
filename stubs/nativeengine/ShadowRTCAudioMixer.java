// Stand-in for the native engine's PCM mixer of the audio-mix library behind RTCAudioMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioMixer.class)
public class ShadowRTCAudioMixer {
}
