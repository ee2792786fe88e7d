// Stand-in for the native engine's audio mixers: music, effect and source mixers, and the mixing of their audio into a track.
package nativeengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNErrorCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mixers {
    private Mixers() {
    }

    /** A 16-bit PCM WAV file, read whole. */
    static final class Pcm {
        final int sampleRate;
        final int channels;
        final short[] samples;

        private Pcm(int sampleRate, int channels, short[] samples) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.samples = samples;
        }

        long durationMs() {
            return samples.length / channels * 1000L / sampleRate;
        }

        /** Throws FileNotFoundException for a missing file, IOException for one that is not such a WAV. */
        static Pcm read(String path) throws IOException {
            byte[] bytes;
            try (InputStream in = new FileInputStream(path)) {
                bytes = in.readAllBytes();
            }
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
                throw new IOException(path + " is not a WAV file");
            }
            int format = 0;
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            for (int pos = 12; pos + 8 <= bytes.length; ) {
                int id = b.getInt(pos);
                int length = b.getInt(pos + 4);
                int body = pos + 8;
                if (id == 0x20746d66 && body + 16 <= bytes.length) {
                    format = b.getShort(body);
                    channels = b.getShort(body + 2);
                    sampleRate = b.getInt(body + 4);
                    bits = b.getShort(body + 14);
                } else if (id == 0x61746164) {
                    if (format != 1 || bits != 16 || channels < 1 || sampleRate <= 0) {
                        throw new IOException(path + " is not 16-bit PCM");
                    }
                    short[] samples = new short[Math.min(length, bytes.length - body) / 2 / channels * channels];
                    for (int i = 0; i < samples.length; i++) {
                        samples[i] = b.getShort(body + 2 * i);
                    }
                    return new Pcm(sampleRate, channels, samples);
                }
                pos = body + length + (length & 1);
            }
            throw new IOException(path + " has no audio data");
        }
    }

    /**
     * Adds source frames, from the given one on, into a frame at its own rate and channel count
     * (nearest sample), scaled by volume and clamped to 16 bits. Returns the source frames the
     * frame spans.
     */
    static int add(ByteBuffer frame, int size, int sampleRate, int channels, short[] source, int sourceRate,
                   int sourceChannels, long first, long end, float volume) {
        ByteBuffer out = frame.duplicate().clear().order(ByteOrder.nativeOrder());
        ShortBuffer in = ShortBuffer.wrap(source);
        int frames = size / 2 / channels;
        for (int f = 0; f < frames; f++) {
            long s = first + (long) f * sourceRate / sampleRate;
            if (s >= end) {
                break;
            }
            for (int c = 0; c < channels; c++) {
                int index = (f * channels + c) * 2;
                int sum = out.getShort(index)
                        + Math.round(sample(in, (int) s, sourceChannels, c, channels) * volume);
                out.putShort(index, (short) Math.max(-32768, Math.min(32767, sum)));
            }
        }
        return (int) ((long) frames * sourceRate / sampleRate);
    }

    /**
     * The nearest-sample resamplers' channel step: the 16-bit sample of the given input frame for
     * output channel c of outChannels. Several input channels going to one are averaged; an input
     * with fewer channels repeats its last.
     */
    static int sample(ShortBuffer in, int frame, int inChannels, int c, int outChannels) {
        if (outChannels == 1 && inChannels > 1) {
            int sum = 0;
            for (int k = 0; k < inChannels; k++) {
                sum += in.get(frame * inChannels + k);
            }
            return sum / inChannels;
        }
        return in.get(frame * inChannels + Math.min(c, inChannels - 1));
    }

    /** Duration in ms of a WAV file; 0 when it can't be read. */
    static long duration(String path) {
        try {
            return Pcm.read(path).durationMs();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A file playing on the looper's clock: from the start position, loopCount times (-1: until
     * stopped), reporting progress every TICK_MS; mixed into frames while playing and published.
     */
    abstract static class Clip {
        private static final long TICK_MS = 100;

        final String path;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable tick = this::tick;
        Pcm pcm;
        volatile long startPositionMs;
        volatile int loopCount = 1;
        int loopsDone;
        volatile float volume = 1f;
        volatile boolean publishEnabled = true;
        boolean playing;
        boolean paused;
        private long positionMs;
        private long anchorMs;

        Clip(String path) {
            this.path = path;
        }

        abstract void onError(int code, String message);

        abstract void onProgress(long positionMs);

        abstract void onFinished();

        synchronized long position() {
            return playing ? positionMs + SystemClock.uptimeMillis() - anchorMs : positionMs;
        }

        private void moveTo(long ms) {
            positionMs = ms;
            anchorMs = SystemClock.uptimeMillis();
        }

        private void schedule() {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, Math.max(1, Math.min(TICK_MS, pcm.durationMs() - position())));
        }

        synchronized boolean play(int loops) {
            try {
                pcm = Pcm.read(path);
            } catch (FileNotFoundException e) {
                onError(QNErrorCode.ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND, "no audio file " + path);
                return false;
            } catch (IOException e) {
                onError(QNErrorCode.ERROR_AUDIO_MIXING_IO_EXCEPTION, e.getMessage());
                return false;
            }
            loopCount = loops;
            loopsDone = 0;
            paused = false;
            playing = true;
            moveTo(Math.min(startPositionMs, pcm.durationMs()));
            schedule();
            return true;
        }

        synchronized boolean pause() {
            if (!playing) {
                return false;
            }
            moveTo(position());
            playing = false;
            paused = true;
            handler.removeCallbacks(tick);
            return true;
        }

        synchronized boolean resume() {
            if (!paused) {
                return false;
            }
            paused = false;
            playing = true;
            moveTo(positionMs);
            schedule();
            return true;
        }

        synchronized boolean stop() {
            boolean wasOn = playing || paused;
            playing = false;
            paused = false;
            moveTo(0);
            handler.removeCallbacks(tick);
            return wasOn;
        }

        synchronized boolean seekTo(long ms) {
            if (!(playing || paused) || ms < 0 || ms > pcm.durationMs()) {
                return false;
            }
            moveTo(ms);
            if (playing) {
                schedule();
            }
            return true;
        }

        private synchronized void tick() {
            if (!playing) {
                return;
            }
            long position = position();
            if (position >= pcm.durationMs()) {
                loopsDone++;
                if (loopCount != -1 && loopsDone >= loopCount) {
                    playing = false;
                    moveTo(pcm.durationMs());
                    onFinished();
                    return;
                }
                moveTo(0);
            } else {
                onProgress(position);
            }
            schedule();
        }

        synchronized void mixInto(ByteBuffer frame, int size, int sampleRate, int channels) {
            if (playing && publishEnabled) {
                add(frame, size, sampleRate, channels, pcm.samples, pcm.sampleRate, pcm.channels,
                        position() * pcm.sampleRate / 1000, pcm.samples.length / pcm.channels, volume);
            }
        }
    }

    static final class Music extends Clip {
        final QNAudioMusicMixerListener listener;

        Music(String path, QNAudioMusicMixerListener listener) {
            super(path);
            this.listener = listener;
        }

        synchronized boolean start(int loops) {
            if (!play(loops)) {
                return false;
            }
            listener.onStateChanged(QNAudioMusicMixerState.MIXING);
            return true;
        }

        @Override
        synchronized boolean pause() {
            return report(super.pause(), QNAudioMusicMixerState.PAUSED);
        }

        @Override
        synchronized boolean resume() {
            return report(super.resume(), QNAudioMusicMixerState.MIXING);
        }

        @Override
        synchronized boolean stop() {
            return report(super.stop(), QNAudioMusicMixerState.STOPPED);
        }

        private boolean report(boolean changed, QNAudioMusicMixerState state) {
            if (changed) {
                listener.onStateChanged(state);
            }
            return changed;
        }

        @Override
        void onError(int code, String message) {
            listener.onError(code, message);
        }

        @Override
        void onProgress(long positionMs) {
            listener.onMixing(positionMs);
        }

        @Override
        void onFinished() {
            listener.onStateChanged(QNAudioMusicMixerState.COMPLETED);
        }
    }

    static final class EffectMixer {
        final QNAudioEffectMixerListener listener;
        final Map<Integer, Effect> effects = new LinkedHashMap<>();

        EffectMixer(QNAudioEffectMixerListener listener) {
            this.listener = listener;
        }

        synchronized Effect effect(int id) {
            return effects.get(id);
        }

        synchronized List<Effect> all() {
            return new ArrayList<>(effects.values());
        }

        final class Effect extends Clip {
            final int id;
            final long handle;

            Effect(int id, String path) {
                super(path);
                this.id = id;
                handle = Engine.put(this);
            }

            @Override
            void onError(int code, String message) {
                listener.onEffectError(id, code, message);
            }

            @Override
            void onProgress(long positionMs) {
            }

            @Override
            void onFinished() {
                listener.onEffectFinished(id);
            }
        }
    }

    /** Audio the app pushes for one source: a queue in the format it was pushed in, at most a second long. */
    static final class Source {
        final int id;
        final long handle;
        volatile float volume = 1f;
        volatile boolean publishEnabled = true;
        short[] queue = new short[0];
        int queued;
        int sampleRate;
        int channels;

        Source(int id) {
            this.id = id;
            handle = Engine.put(this);
        }

        synchronized void push(ByteBuffer data, int size, int rate, int channelCount) {
            if (rate != sampleRate || channelCount != channels) {
                sampleRate = rate;
                channels = channelCount;
                queued = 0;
            }
            int count = size / 2;
            if (queue.length < queued + count) {
                queue = Arrays.copyOf(queue, queued + count);
            }
            ByteBuffer in = data.duplicate().clear().order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) {
                queue[queued++] = in.getShort(2 * i);
            }
            int drop = queued - rate * channelCount;
            if (drop > 0) {
                System.arraycopy(queue, drop, queue, 0, queued - drop);
                queued -= drop;
            }
        }

        synchronized void mixInto(ByteBuffer frame, int size, int rate, int channelCount) {
            if (!publishEnabled || queued == 0) {
                return;
            }
            int spanned = add(frame, size, rate, channelCount, queue, sampleRate, channels, 0, queued / channels, volume);
            int used = Math.min(queued, spanned * channels);
            System.arraycopy(queue, used, queue, 0, queued - used);
            queued -= used;
        }
    }

    static final class SourceMixer {
        final Map<Integer, Source> sources = new LinkedHashMap<>();

        synchronized Source source(int id) {
            return sources.get(id);
        }

        synchronized List<Source> all() {
            return new ArrayList<>(sources.values());
        }
    }

    static long createMusicMixer(String filePath, QNAudioMusicMixerListener listener) {
        return Engine.put(new Music(filePath, listener));
    }

    static long createEffectMixer(QNAudioEffectMixerListener listener) {
        return Engine.put(new EffectMixer(listener));
    }

    static long createSourceMixer(QNAudioSourceMixerListener listener) {
        return Engine.put(new SourceMixer());
    }

    /** Mixes what the mixer behind the handle plays into a track's frame. */
    static void mixInto(long handle, ByteBuffer frame, int size, int sampleRate, int channels) {
        Object mixer = Engine.get(handle);
        if (mixer instanceof Music) {
            ((Music) mixer).mixInto(frame, size, sampleRate, channels);
        } else if (mixer instanceof EffectMixer) {
            for (EffectMixer.Effect effect : ((EffectMixer) mixer).all()) {
                effect.mixInto(frame, size, sampleRate, channels);
            }
        } else if (mixer instanceof SourceMixer) {
            for (Source source : ((SourceMixer) mixer).all()) {
                source.mixInto(frame, size, sampleRate, channels);
            }
        }
    }

    static void destroy(long handle) {
        Object mixer = Engine.get(handle);
        if (mixer instanceof Music) {
            ((Clip) mixer).stop();
        } else if (mixer instanceof EffectMixer) {
            for (EffectMixer.Effect effect : ((EffectMixer) mixer).all()) {
                effect.stop();
                Engine.remove(effect.handle);
            }
        } else if (mixer instanceof SourceMixer) {
            for (Source source : ((SourceMixer) mixer).all()) {
                Engine.remove(source.handle);
            }
        }
        Engine.remove(handle);
    }
}
