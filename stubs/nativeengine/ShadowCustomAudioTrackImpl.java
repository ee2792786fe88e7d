// Stand-in for the native engine's custom audio track calls behind CustomAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomAudioTrackImpl.class)
public class ShadowCustomAudioTrackImpl {
    @Implementation
    protected static void nativePushAudioFrame(long nativeTrack, byte[] data, int size, int bitsPerSample,
                                               int sampleRate, int numChannels) {
        AudioTracks.push(nativeTrack, data, size, bitsPerSample, sampleRate, numChannels);
    }

    @Implementation
    protected static void nativeSetVolume(long nativeTrack, double volume) {
        NativeTrack.of(nativeTrack).volume = volume;
    }
}
