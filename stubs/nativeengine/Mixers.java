// Stand-in for the native engine's audio mixers: music, effect and source mixers.
package nativeengine;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;

final class Mixers {
    private Mixers() {
    }

    static long createMusicMixer(String filePath, QNAudioMusicMixerListener listener) {
        return Engine.put(listener);
    }

    static long createEffectMixer(QNAudioEffectMixerListener listener) {
        return Engine.put(listener);
    }

    static long createSourceMixer(QNAudioSourceMixerListener listener) {
        return Engine.put(listener);
    }

    static void destroy(long handle) {
        Engine.remove(handle);
    }
}
