// Stand-in for the native engine's microphone track calls behind MicrophoneAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MicrophoneAudioTrackImpl.class)
public class ShadowMicrophoneAudioTrackImpl {
}
