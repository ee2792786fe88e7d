// Stand-in for the native engine's side of the audio device: it takes the recorded audio and hands back the remote audio to play.
package nativeengine;

import org.britevel.audio.JavaAudioDeviceModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(JavaAudioDeviceModule.class)
public class ShadowJavaAudioDeviceModule {
    @Implementation
    protected static long nativeCreateAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
        Engine.audioDevice = audioDeviceModule;
        return Engine.put(audioDeviceModule);
    }

    @Implementation
    protected static void nativeGetPlayoutData(long nativeAudioDeviceModule, ByteBuffer buffer, int sizeInBytes,
                                               int sampleRate, int channels) {
        RemoteMedia.playout(buffer, sizeInBytes, sampleRate, channels);
    }

    @Implementation
    protected static void nativeDataIsRecorded(long nativeAudioDeviceModule, ByteBuffer buffer, int sizeInBytes,
                                               int sampleRate, int channels) {
        AudioTracks.onRecorded(buffer, sizeInBytes, sampleRate, channels);
    }
}
