// Stand-in for the native engine's camera track calls behind CameraVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraVideoTrackImpl.class)
public class ShadowCameraVideoTrackImpl {
}
