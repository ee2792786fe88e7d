// Stand-in for the native engine's local video track calls behind LocalVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.LocalVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalVideoTrackImpl.class)
public class ShadowLocalVideoTrackImpl {
}
