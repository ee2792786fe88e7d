// Stand-in for the native engine's local audio track calls (filters, mixers, volume) behind LocalAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;
import com.qiniu.droid.rtc.track.LocalAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalAudioTrackImpl.class)
public class ShadowLocalAudioTrackImpl {
    private static AudioTracks.LocalAudio track(long nativeTrack) {
        return Engine.get(nativeTrack);
    }

    /** Gives the wrapper its handle, as native does, and runs it on each frame from now on. */
    @Implementation
    protected static boolean nativeAddAudioFilter(long nativeTrack, RTCAudioFilter audioFilter) {
        AudioTracks.LocalAudio track = track(nativeTrack);
        synchronized (track) {
            audioFilter.handle = Engine.put(audioFilter);
            return track.filters.add(audioFilter);
        }
    }

    @Implementation
    protected static boolean nativeRemoveAudioFilter(long nativeTrack, long nativeAudioFilter) {
        AudioTracks.LocalAudio track = track(nativeTrack);
        synchronized (track) {
            Engine.remove(nativeAudioFilter);
            return track.filters.removeIf(filter -> filter.handle == nativeAudioFilter);
        }
    }

    private static boolean addMixer(long nativeTrack, long mixer) {
        AudioTracks.LocalAudio track = track(nativeTrack);
        synchronized (track) {
            return Engine.get(mixer) != null && !track.mixers.contains(mixer) && track.mixers.add(mixer);
        }
    }

    private static boolean removeMixer(long nativeTrack, long mixer) {
        AudioTracks.LocalAudio track = track(nativeTrack);
        synchronized (track) {
            return track.mixers.remove(Long.valueOf(mixer));
        }
    }

    @Implementation
    protected static boolean nativeAddAudioMusicMixer(long nativeTrack, long audioMusicMixer) {
        return addMixer(nativeTrack, audioMusicMixer);
    }

    @Implementation
    protected static boolean nativeRemoveAudioMusicMixer(long nativeTrack, long musicMixer) {
        return removeMixer(nativeTrack, musicMixer);
    }

    @Implementation
    protected static boolean nativeAddAudioEffectMixer(long nativeTrack, long audioEffectMixer) {
        return addMixer(nativeTrack, audioEffectMixer);
    }

    @Implementation
    protected static boolean nativeRemoveAudioEffectMixer(long nativeTrack, long effectMixer) {
        return removeMixer(nativeTrack, effectMixer);
    }

    @Implementation
    protected static boolean nativeAddAudioSourceMixer(long nativeTrack, long audioSourceMixer) {
        return addMixer(nativeTrack, audioSourceMixer);
    }

    @Implementation
    protected static boolean nativeRemoveAudioSourceMixer(long nativeTrack, long sourceMixer) {
        return removeMixer(nativeTrack, sourceMixer);
    }

    /** The level of the last frame the track sent, 0 to 1. */
    @Implementation
    protected static float nativeGetVolume(long nativeTrack) {
        return track(nativeTrack).level;
    }
}
