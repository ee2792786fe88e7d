// Stand-in for the native engine's receive side: decoded remote audio and video handed to the subscriber.
package nativeengine;

import com.qiniu.droid.rtc.QNConnectionState;

import org.britevel.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import rtc.droid.util.PcmGain;

public final class RemoteMedia {
    /** Remote audio waiting to be played: the users' samples summed, mono, at playoutRate. */
    private static final List<Integer> pending = new ArrayList<>();
    private static int playoutRate;

    private RemoteMedia() {
    }

    /** Starts the device's playout, as the engine does once a client is in a room. */
    static void startPlayout() {
        if (Engine.audioDevice != null) {
            Engine.audioDevice.startPlayout();
        }
    }

    static void stopPlayout() {
        synchronized (pending) {
            pending.clear();
        }
        if (Engine.audioDevice != null) {
            Engine.audioDevice.stopPlayout();
        }
    }

    /**
     * Another device's 16-bit PCM (native byte order) as this process receives it: each client
     * subscribed to that user's audio gets it on its tracks, at each track's volume, and it is
     * mixed into the audio the device plays.
     */
    public static void sendAudio(String roomName, String userId, byte[] pcm, int sampleRate, int channels) {
        synchronized (Room.class) {
            for (NativeClient client : Engine.all(NativeClient.class)) {
                if (client.state != QNConnectionState.CONNECTED || !client.room.name.equals(roomName)) {
                    continue;
                }
                for (NativeTrack track : client.remoteTracks.values()) {
                    if (track.video || !track.subscribed || !track.userId.equals(userId)) {
                        continue;
                    }
                    ByteBuffer frame = ByteBuffer.allocateDirect(pcm.length).order(ByteOrder.nativeOrder());
                    frame.put(pcm).rewind();
                    PcmGain.applyGain(frame, pcm.length, track.volume);
                    track.volumeLevel = peakLevel(frame, pcm.length);
                    if (track.audioFrameListener != null) {
                        track.audioFrameListener.onAudioFrameAvailable(frame, pcm.length, 16, sampleRate, channels);
                    }
                    mix(frame, pcm.length, sampleRate, channels);
                }
            }
        }
    }

    /** Another device's video frame: it reaches the play target of each subscribed track of that user. */
    public static void sendVideoFrame(String roomName, String userId, VideoFrame frame) {
        synchronized (Room.class) {
            for (NativeClient client : Engine.all(NativeClient.class)) {
                if (client.state != QNConnectionState.CONNECTED || !client.room.name.equals(roomName)) {
                    continue;
                }
                for (NativeTrack track : client.remoteTracks.values()) {
                    if (track.video && track.subscribed && track.userId.equals(userId) && track.playTarget != null) {
                        track.playTarget.onFrame(frame);
                    }
                }
            }
        }
    }

    private static float peakLevel(ByteBuffer frame, int size) {
        int peak = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            peak = Math.max(peak, Math.abs((int) frame.getShort(i)));
        }
        return Math.min(1f, peak / 32767f);
    }

    /** Sums the frame, down-mixed to mono and resampled to the playout rate, into what is pending. */
    private static void mix(ByteBuffer frame, int size, int sampleRate, int channels) {
        synchronized (pending) {
            int rate = playoutRate == 0 ? sampleRate : playoutRate;
            int inFrames = size / 2 / channels;
            int outFrames = (int) ((long) inFrames * rate / sampleRate);
            for (int i = 0; i < outFrames; i++) {
                int source = (int) ((long) i * sampleRate / rate);
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += frame.getShort((source * channels + c) * 2);
                }
                int sample = sum / channels;
                if (i < pending.size()) {
                    pending.set(i, pending.get(i) + sample);
                } else {
                    pending.add(sample);
                }
            }
        }
    }

    /** Fills the device's playout buffer with the pending mix, clamped to 16 bits; silence past it. */
    static void playout(ByteBuffer buffer, int sizeInBytes, int sampleRate, int channels) {
        synchronized (pending) {
            playoutRate = sampleRate;
            ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
            int frames = sizeInBytes / 2 / channels;
            for (int i = 0; i < frames && !pending.isEmpty(); i++) {
                int sample = Math.max(-32768, Math.min(32767, pending.remove(0)));
                for (int c = 0; c < channels; c++) {
                    out.putShort((i * channels + c) * 2, (short) sample);
                }
            }
        }
    }
}
