// Stand-in for the WebRTC-style Java audio device module: an audio device that records through AudioRecord and plays through AudioTrack.
package org.britevel.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.britevel.CalledByNative;
import org.britevel.Logging;

/**
 * Audio device stand-in. The builder keeps the settings and callbacks the engine registers; the
 * native engine drives the device through the methods marked {@link CalledByNative}.
 * <ul>
 * <li>startRecording opens the microphone through AudioRecord with the audio source, input rate
 * and channel count. On the record thread it then reads one 10 ms buffer for every 10 ms of the
 * looper's clock and hands it to the microphone callback, then, at position 0 again, to the audio
 * source callback, and last to the native engine, which sends it with what the callbacks wrote
 * into it. While external audio record is on the microphone stays closed, because the
 * recorded audio comes from outside the device. stopRecording closes it.</li>
 * <li>startPlayout opens an AudioTrack at the output rate, mono, for voice communication in
 * communication mode and for media otherwise. On the playout thread it then has the native engine
 * fill one 10 ms buffer for every 10 ms (silence when it gives nothing), writes it to the track
 * and hands it to the play data callback. Speaker mute sets the track's volume to 0.
 * stopPlayout closes it.</li>
 * </ul>
 * Samples are 16-bit PCM in native byte order. A failure to open, start or run reaches the error
 * callbacks; each open and close is told to the event listeners.
 */
public class JavaAudioDeviceModule {
    private static final String TAG = "JavaAudioDeviceModule";
    private static final int BUFFERS_PER_SECOND = 100;
    private static final int BUFFER_INTERVAL_MS = 1000 / BUFFERS_PER_SECOND;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int OUTPUT_CHANNELS = 1;
    // Used when the system does not report its output sample rate.
    private static final int DEFAULT_SAMPLE_RATE = 48000;

    public enum AudioRecordStartErrorCode {
        AUDIO_RECORD_START_EXCEPTION,
        AUDIO_RECORD_START_STATE_MISMATCH,
    }

    public enum AudioTrackStartErrorCode {
        AUDIO_TRACK_START_EXCEPTION,
        AUDIO_TRACK_START_STATE_MISMATCH,
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordEventListener {
        void onWebRtcAudioRecordInitDone();

        void onWebRtcAudioRecordReleased();
    }

    public interface AudioTrackEventListener {
        void onWebRtcAudioTrackInitDone();

        void onWebRtcAudioTrackReleased();
    }

    /**
     * Receives each recorded buffer; dataSize is in bytes and captureTime in System.nanoTime()
     * units.
     */
    public interface AudioSourceCallback {
        void onAudioSourceAvailable(ByteBuffer buffer, int dataSize, long captureTime);
    }

    /**
     * Receives each played buffer; dataSize is in bytes.
     */
    public interface AudioDataCallback {
        void onAudioDataAvailable(ByteBuffer buffer, int dataSize, int bitsPerSample, int sampleRate,
                                  int channels, long presentationTimeStamp);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private int inputSampleRate;
        private int outputSampleRate;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;
        private boolean useLowLatencyOutput;
        private boolean useCommunicationMode;
        private AudioRecordEventListener audioRecordEventListener;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioTrackEventListener audioTrackEventListener;
        private AudioTrackErrorCallback audioTrackErrorCallback;

        private Builder(Context context) {
            // Both rates start at the rate the system plays at.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            inputSampleRate = outputSampleRate = (rate != null) ? Integer.parseInt(rate) : DEFAULT_SAMPLE_RATE;
        }

        public Builder setInputSampleRate(int inputSampleRate) {
            this.inputSampleRate = inputSampleRate;
            return this;
        }

        public Builder setOutputSampleRate(int outputSampleRate) {
            this.outputSampleRate = outputSampleRate;
            return this;
        }

        /**
         * A MediaRecorder.AudioSource value.
         */
        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        /**
         * Turns on the platform's echo canceler on the microphone, where the device has one.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
            return this;
        }

        /**
         * Turns on the platform's noise suppressor on the microphone, where the device has one.
         */
        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
            return this;
        }

        public Builder setUseLowLatencyOutput(boolean useLowLatencyOutput) {
            this.useLowLatencyOutput = useLowLatencyOutput;
            return this;
        }

        public Builder setUseCommunicationMode(boolean useCommunicationMode) {
            this.useCommunicationMode = useCommunicationMode;
            return this;
        }

        public Builder setAudioRecordEventListener(AudioRecordEventListener audioRecordEventListener) {
            this.audioRecordEventListener = audioRecordEventListener;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        public Builder setAudioTrackEventListener(AudioTrackEventListener audioTrackEventListener) {
            this.audioTrackEventListener = audioTrackEventListener;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            this.audioTrackErrorCallback = audioTrackErrorCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final int audioSource;
    private final int outputSampleRate;
    private final boolean useHardwareAcousticEchoCanceler;
    private final boolean useHardwareNoiseSuppressor;
    private final boolean useLowLatencyOutput;
    private final AudioRecordErrorCallback audioRecordErrorCallback;
    private final AudioTrackErrorCallback audioTrackErrorCallback;

    private volatile AudioRecordEventListener audioRecordEventListener;
    private volatile AudioTrackEventListener audioTrackEventListener;
    private volatile AudioSourceCallback microphoneAudioSourceCallback;
    private volatile AudioSourceCallback audioSourceCallback;
    private volatile AudioDataCallback playDataCallback;
    private volatile boolean useCommunicationMode;
    private volatile boolean speakerMute;

    private final Object nativeLock = new Object();
    private volatile long nativeAudioDeviceModule;

    // Changed only in the synchronized methods.
    private volatile int inputSampleRate;
    private volatile int inputChannels = 1;
    private boolean externalAudioRecord;
    private boolean recording;
    private Recorder recorder;
    private volatile Player player;

    private JavaAudioDeviceModule(Builder builder) {
        audioSource = builder.audioSource;
        inputSampleRate = builder.inputSampleRate;
        outputSampleRate = builder.outputSampleRate;
        useHardwareAcousticEchoCanceler = builder.useHardwareAcousticEchoCanceler;
        useHardwareNoiseSuppressor = builder.useHardwareNoiseSuppressor;
        useLowLatencyOutput = builder.useLowLatencyOutput;
        useCommunicationMode = builder.useCommunicationMode;
        audioRecordEventListener = builder.audioRecordEventListener;
        audioRecordErrorCallback = builder.audioRecordErrorCallback;
        audioTrackEventListener = builder.audioTrackEventListener;
        audioTrackErrorCallback = builder.audioTrackErrorCallback;
        Logging.i(TAG, "created, input " + inputSampleRate + " Hz, output " + outputSampleRate
                + " Hz, source " + audioSource + ", hardware AEC " + useHardwareAcousticEchoCanceler
                + ", hardware NS " + useHardwareNoiseSuppressor + ", low latency " + useLowLatencyOutput
                + ", communication mode " + useCommunicationMode);
    }

    /**
     * Creates the engine's side of the device for this module, once, and returns its handle.
     */
    public long getNativeAudioDeviceModulePointer() {
        synchronized (nativeLock) {
            if (nativeAudioDeviceModule == 0) {
                nativeAudioDeviceModule = nativeCreateAudioDeviceModule(this);
            }
            return nativeAudioDeviceModule;
        }
    }

    public void setMicrophoneAudioSourceCallback(AudioSourceCallback callback) {
        microphoneAudioSourceCallback = callback;
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    public void setPlayDataCallback(AudioDataCallback callback) {
        playDataCallback = callback;
    }

    public void setAudioTrackEventListener(AudioTrackEventListener listener) {
        audioTrackEventListener = listener;
    }

    public void setAudioRecordEventListener(AudioRecordEventListener listener) {
        audioRecordEventListener = listener;
    }

    /**
     * Takes effect at the next playout start, which picks the track's usage from it.
     */
    public void setUseCommunicationMode(boolean enable) {
        Logging.d(TAG, "setUseCommunicationMode: " + enable);
        useCommunicationMode = enable;
    }

    public void setSpeakerMute(boolean mute) {
        Logging.i(TAG, "setSpeakerMute: " + mute);
        speakerMute = mute;
        Player current = player;
        if (current != null) {
            current.audioTrack.setVolume(mute ? 0f : 1f);
        }
    }

    /**
     * While on, the microphone is closed; turning it off while recording opens it again.
     */
    public synchronized void enableExternalAudioRecord(boolean enable) {
        Logging.i(TAG, "enableExternalAudioRecord: " + enable);
        externalAudioRecord = enable;
        if (enable) {
            closeMicrophone();
        } else if (recording) {
            openMicrophone();
        }
    }

    /**
     * Sets the recording format; an open microphone is reopened with it.
     */
    public synchronized void setInputAudioParams(int sampleRate, int channels) {
        Logging.i(TAG, "setInputAudioParams: " + sampleRate + " Hz, " + channels + " channels");
        inputSampleRate = sampleRate;
        inputChannels = channels;
        if (recorder != null) {
            closeMicrophone();
            openMicrophone();
        }
    }

    public boolean isUseInputStereo() {
        return inputChannels == 2;
    }

    public int getInputSamplerate() {
        return inputSampleRate;
    }

    public int getOutputSampleRate() {
        return outputSampleRate;
    }

    /**
     * Bytes per sample.
     */
    public int getAudioFormat() {
        return BYTES_PER_SAMPLE;
    }

    /**
     * Returns whether recording runs: the microphone is open, or external audio record is on.
     */
    @CalledByNative
    public synchronized boolean startRecording() {
        Logging.d(TAG, "startRecording");
        recording = externalAudioRecord || openMicrophone();
        return recording;
    }

    @CalledByNative
    public synchronized boolean stopRecording() {
        Logging.d(TAG, "stopRecording");
        recording = false;
        closeMicrophone();
        return true;
    }

    @CalledByNative
    public synchronized boolean startPlayout() {
        Logging.d(TAG, "startPlayout");
        return player != null || openPlayer();
    }

    @CalledByNative
    public synchronized boolean stopPlayout() {
        Logging.d(TAG, "stopPlayout");
        closePlayer();
        return true;
    }

    /**
     * Stops recording and playout and drops the engine's handle.
     */
    public synchronized void release() {
        Logging.d(TAG, "release");
        recording = false;
        closeMicrophone();
        closePlayer();
        synchronized (nativeLock) {
            nativeAudioDeviceModule = 0;
        }
    }

    private boolean openMicrophone() {
        if (recorder != null) {
            return true;
        }
        final int channelConfig = (inputChannels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        final int bufferBytes = inputSampleRate / BUFFERS_PER_SECOND * inputChannels * BYTES_PER_SAMPLE;
        final int minBufferSize = AudioRecord.getMinBufferSize(inputSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            reportRecordInitError("AudioRecord.getMinBufferSize failed: " + minBufferSize);
            return false;
        }
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(audioSource, inputSampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(2 * minBufferSize, bufferBytes));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            reportRecordInitError("AudioRecord ctor error: " + e.getMessage());
            return false;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            reportRecordInitError("Failed to create a new AudioRecord instance");
            return false;
        }
        final Recorder newRecorder = new Recorder(audioRecord, bufferBytes);
        final AudioRecordEventListener listener = audioRecordEventListener;
        if (listener != null) {
            listener.onWebRtcAudioRecordInitDone();
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            newRecorder.release();
            reportRecordStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION,
                    "AudioRecord.startRecording failed: " + e.getMessage());
            return false;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            newRecorder.release();
            reportRecordStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH,
                    "AudioRecord.startRecording failed - incorrect state: " + audioRecord.getRecordingState());
            return false;
        }
        recorder = newRecorder;
        newRecorder.start();
        return true;
    }

    private void closeMicrophone() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    private boolean openPlayer() {
        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        final int bufferBytes = outputSampleRate / BUFFERS_PER_SECOND * OUTPUT_CHANNELS * BYTES_PER_SAMPLE;
        final int minBufferSize = AudioTrack.getMinBufferSize(outputSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            reportTrackInitError("AudioTrack.getMinBufferSize failed: " + minBufferSize);
            return false;
        }
        final AudioTrack.Builder trackBuilder = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(useCommunicationMode ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(outputSampleRate)
                        .setChannelMask(channelConfig)
                        .build())
                .setBufferSizeInBytes(Math.max(minBufferSize, bufferBytes))
                .setTransferMode(AudioTrack.MODE_STREAM);
        if (useLowLatencyOutput && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            trackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        }
        final AudioTrack audioTrack;
        try {
            audioTrack = trackBuilder.build();
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            reportTrackInitError("AudioTrack ctor error: " + e.getMessage());
            return false;
        }
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release();
            reportTrackInitError("Initialization of audio track failed.");
            return false;
        }
        audioTrack.setVolume(speakerMute ? 0f : 1f);
        final Player newPlayer = new Player(audioTrack, bufferBytes);
        final AudioTrackEventListener listener = audioTrackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackInitDone();
        }
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            newPlayer.release();
            reportTrackStartError(AudioTrackStartErrorCode.AUDIO_TRACK_START_EXCEPTION,
                    "AudioTrack.play failed: " + e.getMessage());
            return false;
        }
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            newPlayer.release();
            reportTrackStartError(AudioTrackStartErrorCode.AUDIO_TRACK_START_STATE_MISMATCH,
                    "AudioTrack.play failed - incorrect state: " + audioTrack.getPlayState());
            return false;
        }
        player = newPlayer;
        newPlayer.start();
        return true;
    }

    private void closePlayer() {
        final Player current = player;
        if (current == null) {
            return;
        }
        player = null;
        current.stop();
        current.release();
    }

    private void reportRecordInitError(String errorMessage) {
        Logging.e(TAG, "Init recording error: " + errorMessage);
        if (audioRecordErrorCallback != null) {
            audioRecordErrorCallback.onWebRtcAudioRecordInitError(errorMessage);
        }
    }

    private void reportRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage) {
        Logging.e(TAG, "Start recording error: " + errorCode + ". " + errorMessage);
        if (audioRecordErrorCallback != null) {
            audioRecordErrorCallback.onWebRtcAudioRecordStartError(errorCode, errorMessage);
        }
    }

    private void reportRecordError(String errorMessage) {
        Logging.e(TAG, "Run-time recording error: " + errorMessage);
        if (audioRecordErrorCallback != null) {
            audioRecordErrorCallback.onWebRtcAudioRecordError(errorMessage);
        }
    }

    private void reportTrackInitError(String errorMessage) {
        Logging.e(TAG, "Init playout error: " + errorMessage);
        if (audioTrackErrorCallback != null) {
            audioTrackErrorCallback.onWebRtcAudioTrackInitError(errorMessage);
        }
    }

    private void reportTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage) {
        Logging.e(TAG, "Start playout error: " + errorCode + ". " + errorMessage);
        if (audioTrackErrorCallback != null) {
            audioTrackErrorCallback.onWebRtcAudioTrackStartError(errorCode, errorMessage);
        }
    }

    private void reportTrackError(String errorMessage) {
        Logging.e(TAG, "Run-time playback error: " + errorMessage);
        if (audioTrackErrorCallback != null) {
            audioTrackErrorCallback.onWebRtcAudioTrackError(errorMessage);
        }
    }

    /**
     * Runs a 10 ms step on its own thread: the first at once, the next ones every 10 ms of the
     * looper's clock, until stop, which waits for the thread to end.
     */
    private abstract static class PacedLoop implements Runnable {
        private final HandlerThread thread;
        private Handler handler;
        private volatile boolean running;
        private long nextStepTime;

        PacedLoop(String threadName) {
            thread = new HandlerThread(threadName);
        }

        /**
         * Returns whether to go on.
         */
        abstract boolean step();

        void start() {
            running = true;
            thread.start();
            handler = new Handler(thread.getLooper());
            nextStepTime = SystemClock.uptimeMillis();
            handler.post(this);
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (!step()) {
                running = false;
                return;
            }
            nextStepTime += BUFFER_INTERVAL_MS;
            if (running) {
                handler.postAtTime(this, nextStepTime);
            }
        }

        void stop() {
            running = false;
            thread.quitSafely();
            boolean interrupted = false;
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final class Recorder extends PacedLoop {
        private final AudioRecord audioRecord;
        private final ByteBuffer buffer;
        private AcousticEchoCanceler echoCanceler;
        private NoiseSuppressor noiseSuppressor;

        Recorder(AudioRecord audioRecord, int bufferBytes) {
            super("AudioRecordThread");
            this.audioRecord = audioRecord;
            buffer = ByteBuffer.allocateDirect(bufferBytes).order(ByteOrder.nativeOrder());
            final int sessionId = audioRecord.getAudioSessionId();
            if (useHardwareAcousticEchoCanceler && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
            if (useHardwareNoiseSuppressor && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId);
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
        }

        @Override
        boolean step() {
            buffer.clear();
            final int bytesRead = audioRecord.read(buffer, buffer.capacity());
            if (bytesRead < 0) {
                reportRecordError("AudioRecord.read failed: " + bytesRead);
                return false;
            }
            final long captureTime = System.nanoTime();
            final AudioSourceCallback microphoneCallback = microphoneAudioSourceCallback;
            if (microphoneCallback != null) {
                buffer.rewind();
                microphoneCallback.onAudioSourceAvailable(buffer, bytesRead, captureTime);
            }
            final AudioSourceCallback sourceCallback = audioSourceCallback;
            if (sourceCallback != null) {
                buffer.rewind();
                sourceCallback.onAudioSourceAvailable(buffer, bytesRead, captureTime);
            }
            buffer.rewind();
            nativeDataIsRecorded(nativeAudioDeviceModule, buffer, bytesRead, inputSampleRate, inputChannels);
            return true;
        }

        void release() {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (echoCanceler != null) {
                echoCanceler.release();
            }
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
            }
            audioRecord.release();
            final AudioRecordEventListener listener = audioRecordEventListener;
            if (listener != null) {
                listener.onWebRtcAudioRecordReleased();
            }
        }
    }

    private final class Player extends PacedLoop {
        private final AudioTrack audioTrack;
        private final ByteBuffer buffer;
        private final byte[] silence;

        Player(AudioTrack audioTrack, int bufferBytes) {
            super("AudioTrackThread");
            this.audioTrack = audioTrack;
            buffer = ByteBuffer.allocateDirect(bufferBytes).order(ByteOrder.nativeOrder());
            silence = new byte[bufferBytes];
        }

        @Override
        boolean step() {
            final int bytes = buffer.capacity();
            buffer.clear();
            buffer.put(silence);
            buffer.rewind();
            nativeGetPlayoutData(nativeAudioDeviceModule, buffer, bytes, outputSampleRate, OUTPUT_CHANNELS);
            buffer.rewind();
            final int bytesWritten = audioTrack.write(buffer, bytes, AudioTrack.WRITE_BLOCKING);
            if (bytesWritten < 0) {
                reportTrackError("AudioTrack.write failed: " + bytesWritten);
                return false;
            }
            final AudioDataCallback callback = playDataCallback;
            if (callback != null) {
                buffer.rewind();
                callback.onAudioDataAvailable(buffer, bytes, BYTES_PER_SAMPLE * 8, outputSampleRate,
                        OUTPUT_CHANNELS, System.nanoTime());
            }
            return true;
        }

        void release() {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            final AudioTrackEventListener listener = audioTrackEventListener;
            if (listener != null) {
                listener.onWebRtcAudioTrackReleased();
            }
        }
    }

    /**
     * The engine's side of the device; returns its handle.
     */
    public static native long nativeCreateAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule);

    /**
     * Hands the native engine sizeInBytes of recorded audio, from position 0, in the given format.
     */
    public static native void nativeDataIsRecorded(long nativeAudioDeviceModule, ByteBuffer buffer, int sizeInBytes,
                                                   int sampleRate, int channels);

    /**
     * Fills sizeInBytes of the buffer, from position 0, with the next 10 ms of audio to play in
     * the given format.
     */
    public static native void nativeGetPlayoutData(long nativeAudioDeviceModule, ByteBuffer buffer, int sizeInBytes,
                                                   int sampleRate, int channels);
}
