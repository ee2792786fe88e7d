// Stand-in for the native engine's track getters behind TrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.TrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrackImpl.class)
public class ShadowTrackImpl {
    @Implementation
    protected static String nativeGetLocalID(long nativePtr) {
        return NativeTrack.of(nativePtr).localId;
    }

    @Implementation
    protected static String nativeGetTrackID(long nativePtr) {
        return NativeTrack.of(nativePtr).trackId;
    }

    @Implementation
    protected static String nativeGetUserID(long nativePtr) {
        return NativeTrack.of(nativePtr).userId;
    }

    @Implementation
    protected static String nativeGetTag(long nativePtr) {
        return NativeTrack.of(nativePtr).tag;
    }

    @Implementation
    protected static boolean nativeIsVideo(long nativePtr) {
        return NativeTrack.of(nativePtr).video;
    }

    @Implementation
    protected static boolean nativeIsMuted(long nativePtr) {
        return NativeTrack.of(nativePtr).muted;
    }
}
