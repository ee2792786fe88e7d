// Stand-in for the native engine's effect mixer behind RTCAudioEffectMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCAudioEffectMixer.class)
public class ShadowRTCAudioEffectMixer {
    private static Mixers.EffectMixer mixer(long handle) {
        return Engine.get(handle);
    }

    @Implementation
    protected static long nativeCreateAudioEffect(long handle, int effectId, String filePath) {
        Mixers.EffectMixer mixer = mixer(handle);
        Mixers.EffectMixer.Effect effect = mixer.new Effect(effectId, filePath);
        synchronized (mixer) {
            mixer.effects.put(effectId, effect);
        }
        return effect.handle;
    }

    @Implementation
    protected static void nativeDestroyAudioEffect(long handle, long effectHandle) {
        Mixers.EffectMixer mixer = mixer(handle);
        Mixers.EffectMixer.Effect effect = Engine.get(effectHandle);
        if (effect != null) {
            effect.stop();
            synchronized (mixer) {
                mixer.effects.remove(effect.id);
            }
            Engine.remove(effectHandle);
        }
    }

    @Implementation
    protected static void nativeSetPublishEnabled(long handle, int effectId, boolean enabled) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        if (effect != null) {
            effect.publishEnabled = enabled;
        }
    }

    @Implementation
    protected static boolean nativeIsPublishEnabled(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect != null && effect.publishEnabled;
    }

    @Implementation
    protected static boolean nativeStart(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect != null && effect.play(effect.loopCount);
    }

    @Implementation
    protected static boolean nativeStop(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect != null && effect.stop();
    }

    @Implementation
    protected static boolean nativePause(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect != null && effect.pause();
    }

    @Implementation
    protected static boolean nativeResume(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect != null && effect.resume();
    }

    @Implementation
    protected static boolean nativeStopAll(long handle) {
        boolean done = false;
        for (Mixers.EffectMixer.Effect effect : mixer(handle).all()) {
            done |= effect.stop();
        }
        return done;
    }

    @Implementation
    protected static boolean nativePauseAll(long handle) {
        boolean done = false;
        for (Mixers.EffectMixer.Effect effect : mixer(handle).all()) {
            done |= effect.pause();
        }
        return done;
    }

    @Implementation
    protected static boolean nativeResumeAll(long handle) {
        boolean done = false;
        for (Mixers.EffectMixer.Effect effect : mixer(handle).all()) {
            done |= effect.resume();
        }
        return done;
    }

    @Implementation
    protected static long nativeGetCurrentPosition(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect == null ? 0 : effect.position();
    }

    @Implementation
    protected static void nativeSetVolume(long handle, int effectId, float volume) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        if (effect != null) {
            effect.volume = volume;
        }
    }

    @Implementation
    protected static float nativeGetVolume(long handle, int effectId) {
        Mixers.EffectMixer.Effect effect = mixer(handle).effect(effectId);
        return effect == null ? 0 : effect.volume;
    }

    @Implementation
    protected static void nativeSetAllEffectVolume(long handle, float volume) {
        for (Mixers.EffectMixer.Effect effect : mixer(handle).all()) {
            effect.volume = volume;
        }
    }
}
