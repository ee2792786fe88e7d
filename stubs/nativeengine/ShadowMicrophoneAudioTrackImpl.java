// Stand-in for the native engine's microphone track calls behind MicrophoneAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MicrophoneAudioTrackImpl.class)
public class ShadowMicrophoneAudioTrackImpl {
    private static AudioTracks.Microphone track(long nativeTrack) {
        return Engine.get(nativeTrack);
    }

    @Implementation
    protected static void nativeSetEarMonitorEnabled(long nativeTrack, boolean enabled) {
        track(nativeTrack).earMonitorEnabled = enabled;
    }

    @Implementation
    protected static boolean nativeIsEarMonitorEnabled(long nativeTrack) {
        return track(nativeTrack).earMonitorEnabled;
    }

    @Implementation
    protected static void nativeSetPlayingVolume(long nativeTrack, float volume) {
        track(nativeTrack).playingVolume = volume;
    }

    @Implementation
    protected static float nativeGetPlayingVolume(long nativeTrack) {
        return track(nativeTrack).playingVolume;
    }

    @Implementation
    protected static boolean nativeStartRecording(long nativeTrack) {
        return track(nativeTrack).startRecording();
    }

    @Implementation
    protected static boolean nativeStopRecording(long nativeTrack) {
        return track(nativeTrack).stopRecording();
    }
}
