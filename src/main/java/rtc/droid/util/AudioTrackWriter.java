package rtc.droid.util;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Plays PCM through one streaming AudioTrack. init must succeed before play, setVolume and write
 * do anything; release frees the track and makes them no-ops again.
 */
public class AudioTrackWriter {
    /**
     * The check also refuses zero, not only the negative error codes getMinBufferSize returns for
     * a format the device refuses.
     */
    private static final String TAG = "AudioTrackWriter";

    private AudioTrack audioTrack;

    /**
     * Creates a streaming track of the given format with the smallest buffer the system allows.
     * Returns false, with no track kept, when the format is refused or the track fails to
     * initialize.
     */
    public boolean init(int sampleRate, int channelMask, int encoding) {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
        if (bufferSize <= 0) {
            RtcLogger.error(TAG, "invalid format, min buffer size: " + bufferSize);
            return false;
        }
        try {
            audioTrack = new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build(),
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (IllegalArgumentException e) {
            RtcLogger.error(TAG, "create AudioTrack failed: " + e.getMessage());
            // Leaves no track, so play, setVolume and write stay no-ops.
            audioTrack = null;
            return false;
        }
        // A constructor that returns can still yield an unusable track; release frees it and
        // clears the field.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            RtcLogger.error(TAG, "AudioTrack was not initialized properly");
            release();
            return false;
        }
        return true;
    }

    public void play() {
        if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }
    }

    /**
     * Volume is a linear gain from 0 to 1, applied by the track to every later write.
     */
    public void setVolume(float volume) {
        if (audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    /**
     * Blocks until all len bytes from offset (an absolute index; the buffer's own position and
     * limit are left as they are) are queued; returns the count written, or a negative AudioTrack
     * error code. A direct buffer is read in place.
     */
    public int write(ByteBuffer data, int offset, int len) {
        if (audioTrack == null) {
            return 0;
        }
        // A duplicate shares the bytes but has its own position and limit, so the caller's stay as
        // they were.
        ByteBuffer pcm = data.duplicate();
        // The limit is set first, since a position past the old limit would throw. For offset 960
        // and len 960 this gives limit 1920 and position 960.
        pcm.limit(offset + len).position(offset);
        int ret = audioTrack.write(pcm, len, AudioTrack.WRITE_BLOCKING);
        if (ret < 0) {
            RtcLogger.error(TAG, "AudioTrack write error: " + ret);
        }
        return ret;
    }

    public void release() {
        if (audioTrack != null) {
            // Only a playing track is stopped; release runs either way.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }
}
