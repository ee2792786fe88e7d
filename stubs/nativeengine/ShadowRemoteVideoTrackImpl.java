// Stand-in for the native engine's remote video track calls behind RemoteVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteVideoTrackImpl.class)
public class ShadowRemoteVideoTrackImpl {
    /** Multi-profile is off: the one profile there is stays. */
    @Implementation
    protected static void nativeSetProfile(long nativePtr, QNTrackProfile profile) {
    }

    @Implementation
    protected static boolean nativeIsMultiProfileEnabled(long nativePtr) {
        return false;
    }

    @Implementation
    protected static void nativeAddPlayTarget(long nativePtr, QNRemoteVideoTrack track) {
        NativeTrack.of(nativePtr).playTarget = (RemoteVideoTrackImpl) track;
    }
}
