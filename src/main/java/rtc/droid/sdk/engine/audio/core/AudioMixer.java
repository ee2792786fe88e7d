package rtc.droid.sdk.engine.audio.core;

import DalviRa.DalviRa.DalviRa.Wja3o2vx62.player.MixingEventListener;

/**
 * Mixes an audio file into the microphone audio and plays it locally. Times are in milliseconds;
 * volumes run from 0 to 1.
 */
public interface AudioMixer {
    /**
     * Plays the file count times in total; -1 loops until stopped.
     */
    void startMixing(String path, int count);

    void stop();

    void pause();

    void resume();

    void seekTo(long time);

    long getPosition();

    long getDuration();

    /**
     * Volume of the local playback while not monitoring.
     */
    void setPlayVolume(float volume);

    /**
     * Sets each source's weight in the mixed microphone audio, 0 to 1.
     */
    void setMixVolumes(float mic, float file);

    void setEventListener(MixingEventListener listener);

    /**
     * While on, the local playback is the mixed microphone audio instead of the file alone.
     */
    void setMonitoring(boolean isMonitoring);

    void release();
}
