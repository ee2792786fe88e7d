// Stand-in for the native engine's custom video track calls behind CustomVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomVideoTrackImpl.class)
public class ShadowCustomVideoTrackImpl {
}
