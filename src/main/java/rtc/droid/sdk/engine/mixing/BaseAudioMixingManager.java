package rtc.droid.sdk.engine.mixing;

import rtc.droid.sdk.engine.audio.core.AudioMixer;

/**
 * Parent of the audio mixing managers; each subclass carries the whole mixing API itself.
 */
public abstract class BaseAudioMixingManager implements AudioMixer {
}
