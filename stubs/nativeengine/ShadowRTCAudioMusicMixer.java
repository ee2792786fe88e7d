// Stand-in for the native engine's music mixer behind RTCAudioMusicMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioMusicMixer.class)
public class ShadowRTCAudioMusicMixer {
}
