// Stand-in for the native engine's frame observer behind RTCVideoTrackSource.
package nativeengine;

import com.qiniu.droid.rtc.media.RTCVideoTrackSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCVideoTrackSource.class)
public class ShadowRTCVideoTrackSource {
}
