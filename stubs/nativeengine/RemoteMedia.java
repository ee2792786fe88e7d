// Stand-in for the native engine's receive side: decoded remote audio and video handed to the subscriber.
package nativeengine;

import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNTrackProfile;

import org.britevel.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rtc.droid.util.PcmGain;

public final class RemoteMedia {
    /** Remote audio waiting to be played: the tracks' samples summed, mono, at playoutRate. */
    private static final List<Integer> pending = new ArrayList<>();
    /** Per remote track id, where in pending its next sample goes: its frames play in turn. */
    private static final Map<String, Integer> writeOffsets = new HashMap<>();
    /** The device's output rate, taken when playout starts; 0 while it is stopped. */
    private static int playoutRate;

    private RemoteMedia() {
    }

    /** Starts the device's playout, as the engine does once a client is in a room. */
    static void startPlayout() {
        if (Engine.audioDevice != null) {
            synchronized (pending) {
                playoutRate = Engine.audioDevice.getOutputSampleRate();
            }
            Engine.audioDevice.startPlayout();
        }
    }

    static void stopPlayout() {
        synchronized (pending) {
            pending.clear();
            writeOffsets.clear();
            playoutRate = 0;
        }
        if (Engine.audioDevice != null) {
            Engine.audioDevice.stopPlayout();
        }
    }

    /**
     * Another device's 16-bit PCM (native byte order) as this process receives it: each client
     * subscribed to that user's audio gets it on its tracks, at each track's volume, and it is
     * mixed into the audio the device plays, after what that track sent before.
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
                    track.volumeLevel = VolumeLevels.peak(frame, pcm.length);
                    track.bytesReceived += pcm.length;
                    track.framesReceived++;
                    if (track.audioFrameListener != null) {
                        track.audioFrameListener.onAudioFrameAvailable(frame, pcm.length, 16, sampleRate, channels);
                    }
                    mix(track.trackId, frame, pcm.length, sampleRate, channels);
                }
            }
        }
    }

    /**
     * Another device's video frame: it reaches the play target of each subscribed track of that
     * user, at the size of the profile this client receives (each lower profile of a multi-profile
     * track half the width and height of the one above), and counts as arrived at its I420 size
     * (nothing is compressed in this process).
     */
    public static void sendVideoFrame(String roomName, String userId, VideoFrame frame) {
        synchronized (Room.class) {
            for (NativeClient client : Engine.all(NativeClient.class)) {
                if (client.state != QNConnectionState.CONNECTED || !client.room.name.equals(roomName)) {
                    continue;
                }
                for (NativeTrack track : client.remoteTracks.values()) {
                    if (!track.video || !track.subscribed || !track.userId.equals(userId)) {
                        continue;
                    }
                    VideoFrame received = frame;
                    int shift = QNTrackProfile.HIGH.ordinal() - track.profile.ordinal();
                    if (shift > 0) {
                        VideoFrame.Buffer full = frame.getBuffer();
                        received = new VideoFrame(full.cropAndScale(0, 0, full.getWidth(), full.getHeight(),
                                full.getWidth() >> shift, full.getHeight() >> shift), frame.getRotation(),
                                frame.getTimestampNs());
                    }
                    VideoFrame.Buffer buffer = received.getBuffer();
                    track.bytesReceived += (long) buffer.getWidth() * buffer.getHeight() * 3 / 2;
                    track.framesReceived++;
                    if (track.playTarget != null) {
                        track.playTarget.onFrame(received);
                    }
                    if (received != frame) {
                        received.release();
                    }
                }
            }
        }
    }

    /** A local track's audio for the ear monitor: mixed into the playout, as remote audio is, while it plays. */
    static void monitor(String localId, ByteBuffer frame, int size, int sampleRate, int channels) {
        synchronized (pending) {
            if (playoutRate != 0) {
                mix(localId, frame, size, sampleRate, channels);
            }
        }
    }

    /**
     * Sums the frame, down-mixed to mono and resampled to the playout rate, into what is pending
     * from the track's write offset on: other tracks' samples there are summed with it.
     */
    private static void mix(String trackId, ByteBuffer frame, int size, int sampleRate, int channels) {
        ShortBuffer in = frame.duplicate().clear().order(ByteOrder.nativeOrder()).asShortBuffer();
        synchronized (pending) {
            int rate = playoutRate == 0 ? sampleRate : playoutRate;
            int inFrames = size / 2 / channels;
            int outFrames = (int) ((long) inFrames * rate / sampleRate);
            int offset = writeOffsets.getOrDefault(trackId, 0);
            for (int i = 0; i < outFrames; i++) {
                int sample = Mixers.sample(in, (int) ((long) i * sampleRate / rate), channels, 0, 1);
                if (offset + i < pending.size()) {
                    pending.set(offset + i, pending.get(offset + i) + sample);
                } else {
                    pending.add(sample);
                }
            }
            writeOffsets.put(trackId, offset + outFrames);
        }
    }

    /**
     * Fills the device's playout buffer with the pending mix, clamped to 16 bits; silence past it.
     * The write offsets move back by what was taken.
     */
    static void playout(ByteBuffer buffer, int sizeInBytes, int sampleRate, int channels) {
        synchronized (pending) {
            ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
            int frames = Math.min(sizeInBytes / 2 / channels, pending.size());
            writeOffsets.replaceAll((track, offset) -> Math.max(0, offset - frames));
            for (int i = 0; i < frames; i++) {
                int sample = Math.max(-32768, Math.min(32767, pending.remove(0)));
                for (int c = 0; c < channels; c++) {
                    out.putShort((i * channels + c) * 2, (short) sample);
                }
            }
        }
    }
}
