// Stand-in for the native engine's remote audio track calls behind RemoteAudioTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.QNAudioDecryptListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteAudioTrackImpl.class)
public class ShadowRemoteAudioTrackImpl {
    @Implementation
    protected static long nativeSetAudioFrameListener(long nativeTrack, QNAudioFrameListener listener) {
        NativeTrack.of(nativeTrack).audioFrameListener = listener;
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeUnSetAudioFrameListener(long nativeTrack, long callbackHandle) {
        NativeTrack track = NativeTrack.of(nativeTrack);
        if (track.audioFrameListener == Engine.get(callbackHandle)) {
            track.audioFrameListener = null;
        }
        Engine.remove(callbackHandle);
    }

    /** Audio arrives undecrypted in this process: the listener only gets a handle. */
    @Implementation
    protected static long nativeSetAudioDecryptListener(long nativeTrack, QNAudioDecryptListener listener) {
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeUnSetAudioDecryptListener(long nativeTrack, long callbackHandle) {
        Engine.remove(callbackHandle);
    }

    /**
     * This only stores the value and scales no audio, unlike the engine, where it changes the
     * remote track's playback volume.
     */
    @Implementation
    protected static void nativeSetVolume(long nativeTrack, double volume) {
        NativeTrack.of(nativeTrack).volume = volume;
    }

    @Implementation
    protected static float nativeGetVolumeLevel(long nativeTrack) {
        return NativeTrack.of(nativeTrack).volumeLevel;
    }
}
