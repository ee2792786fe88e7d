// Stand-in for the native engine's remote video track calls behind RemoteVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteVideoTrackImpl.class)
public class ShadowRemoteVideoTrackImpl {
    /** Switches what this client receives and tells the track's listener; a single-profile track keeps its one. */
    @Implementation
    protected static void nativeSetProfile(long nativePtr, QNTrackProfile profile) {
        NativeTrack track = NativeTrack.of(nativePtr);
        if (track.multiProfile && track.profile != profile) {
            track.profile = profile;
            if (track.infoListener != null) {
                track.infoListener.onVideoProfileChanged(profile);
            }
        }
    }

    @Implementation
    protected static boolean nativeIsMultiProfileEnabled(long nativePtr) {
        return NativeTrack.of(nativePtr).multiProfile;
    }

    @Implementation
    protected static void nativeAddPlayTarget(long nativePtr, QNRemoteVideoTrack track) {
        NativeTrack.of(nativePtr).playTarget = (RemoteVideoTrackImpl) track;
    }
}
