// Stand-in for the native engine's local audio track calls (filters, mixers, volume) behind LocalAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.LocalAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalAudioTrackImpl.class)
public class ShadowLocalAudioTrackImpl {
}
