// Stand-in for the native engine's local audio tracks: microphone and custom audio.
package nativeengine;

import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;

final class AudioTracks {
    private AudioTracks() {
    }

    static MicrophoneAudioTrackImpl createMicrophone(QNMicrophoneAudioTrackConfig config) {
        NativeTrack track = new NativeTrack(false, config.getTag(), config);
        track.impl = new MicrophoneAudioTrackImpl(track.handle);
        return (MicrophoneAudioTrackImpl) track.impl;
    }

    static CustomAudioTrackImpl createCustom(QNCustomAudioTrackConfig config) {
        NativeTrack track = new NativeTrack(false, config.getTag(), config);
        track.impl = new CustomAudioTrackImpl(track.handle);
        return (CustomAudioTrackImpl) track.impl;
    }
}
