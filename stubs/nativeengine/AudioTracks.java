// Stand-in for the native engine's local audio tracks: microphone and custom audio, their mixers and filters.
package nativeengine;

import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioFilter;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;

import org.britevel.audio.JavaAudioDeviceModule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import rtc.droid.util.PcmGain;

final class AudioTracks {
    /** The device the engine started recording on; null while no microphone track needs it. */
    private static JavaAudioDeviceModule recordingDevice;

    private AudioTracks() {
    }

    /**
     * A local audio track as the engine sends it: each 16-bit frame gets the attached mixers' audio
     * (music, effect, source) and then goes through each enabled filter, in the order they were added;
     * what comes out is sent and recorded.
     */
    static class LocalAudio extends NativeTrack {
        final List<Long> mixers = new ArrayList<>();
        final List<RTCAudioFilter> filters = new ArrayList<>();
        /** Peak of the last frame sent, 0 to 1. */
        volatile float level;

        LocalAudio(String tag, Object config) {
            super(false, tag, config);
        }

        /** Runs a frame (native byte order, from position 0) through the mixers and filters. */
        synchronized void process(ByteBuffer pcm, int size, int bitsPerSample, int sampleRate, int channels) {
            if (bitsPerSample == 16) {
                for (long mixer : mixers) {
                    Mixers.mixInto(mixer, pcm, size, sampleRate, channels);
                }
            }
            for (RTCAudioFilter filter : filters) {
                if (!filter.isEnabled()) {
                    continue;
                }
                ByteBuffer result = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
                pcm.clear();
                boolean adapted = filter.adaptAudioFrame(new QNAudioFrame(pcm, size, bitsPerSample, sampleRate, channels),
                        new QNAudioFrame(result, size, bitsPerSample, sampleRate, channels));
                pcm.clear();
                if (adapted) {
                    result.clear().limit(size);
                    pcm.put(result).clear();
                }
            }
            level = bitsPerSample == 16 ? VolumeLevels.peak(pcm, size) : 0f;
            bytesSent += size;
            Recorders.onSent(handle, pcm, size, bitsPerSample, sampleRate, channels);
        }
    }

    /** A microphone track: the device records while the track is published or asked to record. */
    static final class Microphone extends LocalAudio {
        volatile boolean published;
        volatile boolean recordingAsked;
        volatile boolean earMonitorEnabled;
        volatile float playingVolume = 1f;

        Microphone(QNMicrophoneAudioTrackConfig config) {
            super(config.getTag(), config);
        }

        @Override
        protected void onPublished() {
            published = true;
            updateRecording();
        }

        @Override
        protected void onUnpublished() {
            published = false;
            updateRecording();
        }

        @Override
        public void destroy() {
            published = false;
            recordingAsked = false;
            super.destroy();
            updateRecording();
        }

        boolean startRecording() {
            recordingAsked = true;
            return updateRecording();
        }

        boolean stopRecording() {
            recordingAsked = false;
            return updateRecording();
        }
    }

    static MicrophoneAudioTrackImpl createMicrophone(QNMicrophoneAudioTrackConfig config) {
        NativeTrack track = new Microphone(config);
        track.impl = new MicrophoneAudioTrackImpl(track.handle);
        return (MicrophoneAudioTrackImpl) track.impl;
    }

    static CustomAudioTrackImpl createCustom(QNCustomAudioTrackConfig config) {
        NativeTrack track = new LocalAudio(config.getTag(), config);
        track.impl = new CustomAudioTrackImpl(track.handle);
        return (CustomAudioTrackImpl) track.impl;
    }

    /**
     * Starts the device's recording, through its entry point for the engine, while any microphone
     * track is published or asked to record, and stops it when none is; returns whether the device
     * is then where it should be.
     */
    static synchronized boolean updateRecording() {
        if (recordingDevice != Engine.audioDevice) {
            // A device of an earlier start, released with its engine.
            recordingDevice = null;
        }
        boolean needed = false;
        for (Microphone microphone : Engine.all(Microphone.class)) {
            needed |= microphone.published || microphone.recordingAsked;
        }
        if (needed && recordingDevice == null) {
            JavaAudioDeviceModule device = Engine.audioDevice;
            if (device == null || !device.startRecording()) {
                return false;
            }
            recordingDevice = device;
        } else if (!needed && recordingDevice != null) {
            recordingDevice.stopRecording();
            recordingDevice = null;
        }
        return true;
    }

    /**
     * A recorded buffer from the device: each recording microphone track sends its own copy, and
     * with its ear monitor on plays what it sent at its playing volume.
     */
    static void onRecorded(ByteBuffer buffer, int size, int sampleRate, int channels) {
        for (Microphone microphone : Engine.all(Microphone.class)) {
            if (microphone.published || microphone.recordingAsked) {
                ByteBuffer pcm = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
                ByteBuffer source = buffer.duplicate();
                source.clear().limit(size);
                pcm.put(source).clear();
                microphone.process(pcm, size, 16, sampleRate, channels);
                if (microphone.earMonitorEnabled) {
                    PcmGain.applyGain(pcm, size, microphone.playingVolume);
                    RemoteMedia.monitor(microphone.localId, pcm, size, sampleRate, channels);
                }
            }
        }
    }

    /** A frame the app pushed on a custom audio track, at the track's volume. */
    static void push(long nativeTrack, byte[] data, int size, int bitsPerSample, int sampleRate, int channels) {
        LocalAudio track = Engine.get(nativeTrack);
        ByteBuffer pcm = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        pcm.put(data, 0, size).clear();
        if (bitsPerSample == 16 && track.volume != 1.0) {
            PcmGain.applyGain(pcm, size, track.volume);
        }
        track.process(pcm, size, bitsPerSample, sampleRate, channels);
    }
}
