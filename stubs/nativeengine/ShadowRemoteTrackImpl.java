// Stand-in for the native engine's remote track calls behind RemoteTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteTrackImpl.class)
public class ShadowRemoteTrackImpl {
    @Implementation
    protected static boolean nativeIsSubscribed(long nativeTrack) {
        return NativeTrack.of(nativeTrack).subscribed;
    }

    @Implementation
    protected static long nativeSetInfoChangedListener(long nativeTrack, QNTrackInfoChangedListener listener) {
        NativeTrack.of(nativeTrack).infoListener = listener;
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeUnSetInfoChangedListener(long nativeTrack, long callbackHandle) {
        NativeTrack.of(nativeTrack).infoListener = null;
        Engine.remove(callbackHandle);
    }
}
