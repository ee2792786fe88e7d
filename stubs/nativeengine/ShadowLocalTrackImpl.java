// Stand-in for the native engine's local track calls behind LocalTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.LocalTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;

@Implements(LocalTrackImpl.class)
public class ShadowLocalTrackImpl {
    @Implementation
    protected static void nativeSetMuted(long nativeTrack, boolean muted) {
        NativeTrack track = NativeTrack.of(nativeTrack);
        track.muted = muted;
        // The rooms it is published in see the mute.
        synchronized (Room.class) {
            for (NativeClient client : Engine.all(NativeClient.class)) {
                if (client.published.contains(track)) {
                    client.room.mute(client.userId, Collections.singletonList(track.trackId), muted);
                }
            }
        }
    }

    @Implementation
    protected static void nativeDestroyTrack(long nativeTrack) {
        NativeTrack track = NativeTrack.of(nativeTrack);
        for (NativeClient client : Engine.all(NativeClient.class)) {
            synchronized (Room.class) {
                if (client.room != null) {
                    client.unpublish(track);
                }
            }
        }
        track.destroy();
    }
}
