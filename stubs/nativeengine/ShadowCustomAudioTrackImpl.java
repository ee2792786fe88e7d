// Stand-in for the native engine's custom audio track calls behind CustomAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomAudioTrackImpl.class)
public class ShadowCustomAudioTrackImpl {
}
