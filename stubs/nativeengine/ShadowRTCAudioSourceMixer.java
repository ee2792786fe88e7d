// Stand-in for the native engine's source mixer behind RTCAudioSourceMixer.
package nativeengine;

import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(RTCAudioSourceMixer.class)
public class ShadowRTCAudioSourceMixer {
    private static Mixers.SourceMixer mixer(long handle) {
        return Engine.get(handle);
    }

    /** Returns SUCCESS once the frame is queued, ERROR_INVALID_PARAMETER for an unknown source or a format other than 16-bit PCM. */
    @Implementation
    protected static int nativePushAudioFrame(long handle, int sourceId, ByteBuffer data, int size,
                                              int bitsPerSample, int sampleRate, int channels) {
        Mixers.Source source = mixer(handle).source(sourceId);
        if (source == null || bitsPerSample != 16) {
            return QNErrorCode.ERROR_INVALID_PARAMETER;
        }
        source.push(data, size, sampleRate, channels);
        return QNErrorCode.SUCCESS;
    }

    @Implementation
    protected static long nativeCreateAudioSource(long handle, int sourceId, boolean autoPushExternalData) {
        Mixers.SourceMixer mixer = mixer(handle);
        Mixers.Source source = new Mixers.Source(sourceId);
        synchronized (mixer) {
            mixer.sources.put(sourceId, source);
        }
        return source.handle;
    }

    @Implementation
    protected static void nativeDestroyAudioSource(long handle, long sourceHandle) {
        Mixers.SourceMixer mixer = mixer(handle);
        Mixers.Source source = Engine.get(sourceHandle);
        if (source != null) {
            synchronized (mixer) {
                mixer.sources.remove(source.id);
            }
            Engine.remove(sourceHandle);
        }
    }

    @Implementation
    protected static void nativeSetPublishEnabled(long handle, int sourceId, boolean enabled) {
        Mixers.Source source = mixer(handle).source(sourceId);
        if (source != null) {
            source.publishEnabled = enabled;
        }
    }

    @Implementation
    protected static boolean nativeIsPublishEnabled(long handle, int sourceId) {
        Mixers.Source source = mixer(handle).source(sourceId);
        return source != null && source.publishEnabled;
    }

    @Implementation
    protected static void nativeSetVolume(long handle, int sourceId, float volume) {
        Mixers.Source source = mixer(handle).source(sourceId);
        if (source != null) {
            source.volume = volume;
        }
    }

    @Implementation
    protected static float nativeGetVolume(long handle, int sourceId) {
        Mixers.Source source = mixer(handle).source(sourceId);
        return source == null ? 0 : source.volume;
    }

    @Implementation
    protected static void nativeSetAllSourcesVolume(long handle, float volume) {
        for (Mixers.Source source : mixer(handle).all()) {
            source.volume = volume;
        }
    }
}
