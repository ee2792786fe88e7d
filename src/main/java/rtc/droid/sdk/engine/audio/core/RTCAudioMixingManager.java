/*
 * Mixes a decoded audio file into microphone frames and can play either the file alone or the
 * mixed result locally through an AudioTrackWriter. Control calls such as start, stop, pause and
 * resume are posted to a private HandlerThread, so they run one at a time in the order they were
 * called. onAudioFrameAvailable runs on whatever thread the engine uses once notifyStart has
 * registered this object. Both sides lock on this object around the shared decoder, resampler,
 * mixer and buffers. For each microphone frame the callback pulls enough decoded, resampled file
 * audio into resampledBuffer and mixes it into the mic buffer in place. It then forwards that
 * buffer to frameListener and, once the file and its loops run out, ends mixing through
 * stopMixing(true).
 */
package rtc.droid.sdk.engine.audio.core;

import rtc.droid.sdk.engine.mixing.BaseAudioMixingManager;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.player.MixingEventListener;

import rtc.droid.util.AudioTrackWriter;
import rtc.droid.util.FeatureConfig;
import rtc.droid.util.RtcLogger;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioTransformer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RTCAudioMixingManager extends BaseAudioMixingManager implements QNAudioFrameListener {
    /**
     * Checked by startMixing, which refuses to start and only logs when the mixing library did not
     * load.
     */
    public static final boolean ENABLED = FeatureConfig.getInstance().loadAmixLibrary();

    /**
     * RESUMED lasts only until the next frame decodes file data, which sets PLAYING again.
     */
    private enum MixingState {
        INVALID,
        PREPARING,
        PLAYING,
        PAUSED,
        RESUMED,
        STOPPED,
        ERROR
    }

    public QNAudioFormat audioFormat;
    public Handler handler;
    public MixingEventListener eventListener;

    public QNAudioFrameListener frameListener;
    public RtcEngine engine;
    public RTCAudioTransformer transformer;

    /**
     * Gates the frame callback. It becomes true only after startMixing has fully prepared the
     * decoder, resampler and buffers, and it is cleared by pause, stop and every start failure.
     */
    public volatile boolean mixing = false;
    /**
     * Set by the frame callback when no more file data is coming. It makes that same callback
     * request stopMixing(true).
     */
    public volatile boolean playbackFinished = false;
    /**
     * When true, the mixed microphone frames go to trackWriter at monitorVolume. When false, only
     * the resampled file audio goes there, at playVolume.
     */
    public volatile boolean monitoring = false;

    public volatile float micVolume = 1.0f;
    public volatile float playVolume = 1.0f;
    public volatile float musicVolume = 1.0f;
    public volatile float monitorVolume = 1.0f;

    /**
     * A value of -1 returned by transformer.init is treated as a failure to create the resampler.
     */
    public long resamplerHandle = 0;
    /**
     * Holds resampled file audio in record format. The bytes from position to limit are still
     * waiting to be mixed, and after each frame they are moved back to start at index 0.
     */
    public ByteBuffer resampledBuffer;
    public ByteBuffer tempBuffer;
    public long mixerHandle = 0;
    public RTCAudioMixer mixer;
    /**
     * loopCount is the requested play count, where -1 means endless. loopsDone counts how many
     * times the decoder reached end of stream.
     */
    public int loopCount = 0;
    public int loopsDone = 0;
    public AudioTrackWriter trackWriter;
    public AudioMixingDecoder decoder;
    /**
     * Both values are set in startMixing and are used by toRecordBytes to scale decoded byte
     * counts to record byte counts.
     */
    public int recordBytesPerSecond;
    public int decodeBytesPerSecond;

    public RTCAudioMixingManager.MixingState state = MixingState.INVALID;


    public RTCAudioMixingManager(QNAudioFormat recordFormat, RtcEngine engine) {
        audioFormat = recordFormat;
        this.engine = engine;
        // Each manager owns its own thread. The thread lives until release quits its looper.
        HandlerThread thread = new HandlerThread("RTCAudioMixingManager");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    // ================= [lifecycle] =====================
    public void release() {
        // Quitting from inside a posted task lets every task posted earlier, such as a pending
        // stop, run first.
        handler.post(() -> {
            handler.getLooper().quit();
            handler = null;
        });
    }


    /**
     * Registers this object for microphone frames, which starts calls to onAudioFrameAvailable.
     */
    public void notifyStart() {
        engine.addMicrophoneFrameListener(this);
    }

    public void notifyStop() {
        engine.removeMicrophoneFrameListener(this);
    }

    public void startMixing(final String path, final int count) {
        if(!ENABLED) {
            RtcLogger.error("RTCAudioMixingManager", "audio mix module is not available !!!");
            return;
        }

        // The stop task is posted before the start task, so any earlier session is torn down on
        // the handler thread before the new one is prepared.
        stop();

        handler.post(() -> {
            notifyStart();

            synchronized (this) {
                loopCount = count;
                playbackFinished = false;
                state = MixingState.PREPARING;
                if (eventListener != null) {
                    eventListener.onPreparing();
                }
                // The decoder, mixer and transformer are reused if still present. A new decoder
                // receives the current eventListener at creation, and setEventListener covers a
                // decoder that already exists.
                if (decoder == null) {
                    decoder = new AudioMixingDecoder();
                    if (eventListener != null) {
                        decoder.setListener(eventListener);
                    }
                }

                if(mixer == null) {
                    mixer = new RTCAudioMixer();
                }
                // A fresh mixer handle is created on every start. stopMixing destroys it.
                mixerHandle = mixer.init(2048);

                try {
                    // A failed prepare leaves mixing false, so the registered frame callback keeps
                    // returning early.
                    if (!decoder.prepare(path)) {
                        mixing = false;
                        state = MixingState.ERROR;
                        return;
                    }
                    final MediaFormat mf = decoder.getFormat();
                    if (transformer == null) {
                        transformer = new RTCAudioTransformer();
                    }
                    if (mf != null) {
                        int recordSampleRate = audioFormat.getSampleRate();
                        int recordChannelCount = audioFormat.getChannels();
                        int decodeSampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int decodeChannelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        int bitsPerSample = audioFormat.getBitsPerSample();
                        // The record format's sample width is used for both rates. Example: 44100
                        // Hz stereo at 16 bits gives 44100 * 2 * 2 = 176400 bytes per second, and
                        // 48000 Hz mono gives 48000 * 1 * 2 = 96000.
                        decodeBytesPerSecond = decodeSampleRate * decodeChannelCount * (bitsPerSample / 8);
                        recordBytesPerSecond = recordSampleRate * recordChannelCount * (bitsPerSample / 8);
                        // The resampler converts from the decoded file's rate and channels to the
                        // record format. Both sides use the same bits per sample.
                        resamplerHandle = transformer.init(decodeSampleRate, decodeChannelCount, bitsPerSample, recordSampleRate, recordChannelCount, bitsPerSample);
                        RtcLogger.info("RTCAudioMixingManager", "decodeSampleRate: " + decodeSampleRate +
                                " decodeChannelCount: " + decodeChannelCount + " recordSampleRate: " + recordSampleRate +
                                " recordChannelCount: " + recordChannelCount);
                        trackWriter = new AudioTrackWriter();
                        // A channel count of 1 selects mono output. Any other count selects
                        // stereo.
                        int channelMask = recordChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                        boolean ret = trackWriter.init(recordSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
                        if (ret) {
                            trackWriter.play();
                            // The starting volume follows the current monitoring mode, just as
                            // setMonitoring does later.
                            if (monitoring) {
                                trackWriter.setVolume(monitorVolume);
                            } else {
                                trackWriter.setVolume(playVolume);
                            }
                        }
                    }
                    if (resamplerHandle == -1) {
                        mixing = false;
                        state = MixingState.ERROR;
                        if (eventListener != null) {
                            eventListener.onError(QNErrorCode.ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED);
                        }
                        QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED, "Resampler init failed"));
                        return;
                    }
                    // This is the largest decoder output, converted to record-format bytes. It is
                    // the most that one resample call can add.
                    int filePerReadRecordBytes = toRecordBytes(decoder.getMaxOutputSize());
                    // Example: a 4096-byte decoder output at the rates above becomes 2229 record
                    // bytes, so frameCount = ceil(2048 / 2229) = 1. The 2048 is the same value
                    // passed to mixer.init.
                    int frameCount = (int) Math.ceil(2048 * 1.0 / filePerReadRecordBytes);
                    // With the example numbers the capacity is 1 * 2229 * 2 = 4458 bytes. Doubling
                    // it leaves room for a full decoded read on top of leftover data.
                    resampledBuffer = ByteBuffer.allocateDirect(frameCount * filePerReadRecordBytes * 2);
                    // A limit of 0 with position 0 marks the buffer as empty, so the first frame
                    // starts decoding at once.
                    resampledBuffer.limit(0);
                    RtcLogger.debug("RTCAudioMixingManager", "ResampledFrames cap:" + resampledBuffer.capacity());
                    // Mixing is enabled last, only after every resource the frame callback touches
                    // exists.
                    mixing = true;
                } catch (IOException e) {
                    RtcLogger.error("RTCAudioMixingManager", "io exception when set file path.");
                    state = MixingState.ERROR;
                    if (eventListener != null) {
                        eventListener.onError(QNErrorCode.ERROR_AUDIO_MIXING_IO_EXCEPTION);
                    }
                    QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_IO_EXCEPTION, "IO exception when set file path"));
                    mixing = false;
                }
            }
        });
    }

    /**
     * Stops without reporting completion, so listeners receive onStopped rather than onCompleted.
     */
    public void stop() {
        stopMixing(false);
    }

    public void stopMixing(boolean isFinished) {
        handler.post(() -> {
            // Repeated stops, including the stop that startMixing always issues, return here once
            // the state is STOPPED.
            if (state == MixingState.STOPPED) {
                return;
            }
            if (decoder != null) {
                // The decoder is stopped before the frame listener is removed and before taking the
                // lock, so a frame callback blocked on the lock finds decoder null afterwards.
                decoder.stop();
            }
            // Unregistering happens before taking the lock. This means no new frame callback can
            // enter once the resources are released below.
            notifyStop();
            // Every resource is released and nulled under the lock. A frame callback that waited
            // on the lock then sees null fields and returns.
            synchronized (this) {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                if (transformer != null) {
                    transformer.destroy(resamplerHandle);
                    transformer = null;
                }
                if(mixer != null) {
                    mixer.destroy(mixerHandle);
                    mixer = null;
                }
                if (resampledBuffer != null) {
                    resampledBuffer.clear();
                    resampledBuffer = null;
                }
                if (tempBuffer != null) {
                    tempBuffer.clear();
                    tempBuffer = null;
                }
                if (trackWriter != null) {
                    trackWriter.release();
                    trackWriter = null;
                }
                loopsDone = 0;
                loopCount = 0;
                mixing = false;
                // Nothing is reported when no session ever started (INVALID). After an error the
                // listener still receives onStopped or onCompleted.
                if (eventListener != null && (state != MixingState.INVALID && state != MixingState.STOPPED)) {
                    if (isFinished) {
                        eventListener.onCompleted();
                    } else {
                        eventListener.onStopped();
                    }
                }
                state = MixingState.STOPPED;
            }
        });

    }

    /**
     * Pause only clears the mixing flag. The decoder and buffers stay allocated, so resume
     * continues from the same point.
     */
    public void pause() {
        handler.post(() -> {
            synchronized (this) {
                // A second pause finds mixing false and only logs a warning.
                if (mixing) {
                    mixing = false;
                    state = MixingState.PAUSED;
                    if (eventListener != null) {
                        eventListener.onPaused();
                    }
                } else {
                    RtcLogger.warn("RTCAudioMixingManager", "Audio mixing is not started!");
                }
            }
        });
    }

    public void resume() {
        handler.post(() -> {
            synchronized (this) {
                // Resume works only from PAUSED. Calling it while playing or stopped just logs a
                // warning.
                if (state == MixingState.PAUSED) {
                    mixing = true;
                    state = MixingState.RESUMED;
                    if (eventListener != null) {
                        eventListener.onResumed();
                    }
                } else {
                    RtcLogger.warn("RTCAudioMixingManager", "Audio mixing is not paused!");
                }
            }
        });
    }

    public long getPosition() {
        if (decoder != null) {
            // The division by 1000 matches seekTo, which multiplies milliseconds by 1000. Example:
            // a sample time of 2500000 returns 2500.
            return decoder.getSampleTime() / 1000;
        }
        return 0;
    }

    public void setPlayVolume(float volume) {
        // Accepts 0 to 1 inclusive. A value of 1.5 is logged and leaves the previous volume in
        // place.
        if (!(volume < 0) && !(volume > 1.0f)) {
            playVolume = volume;
            // The new play volume takes effect immediately only when not monitoring. Otherwise it
            // is stored for when monitoring is turned off.
            if (!monitoring && trackWriter != null) {
                trackWriter.setVolume(playVolume);
            }
        } else {
            // invalid playing volume
            RtcLogger.error("RTCAudioMixingManager", "Invalid playing volume : " + volume);
        }
    }

    /**
     * Each volume is checked on its own, so an invalid mic value does not block a valid file
     * value.
     */
    public void setMixVolumes(float mic, float file) {
        if (!(mic < 0) && !(mic > 1.0f)) {
            micVolume = mic;
        } else {
            RtcLogger.error("RTCAudioMixingManager", "Invalid microphone mixing volume : " + mic);
        }
        if (!(file < 0) && !(file > 1.0f)) {
            musicVolume = file;
        } else {
            RtcLogger.error("RTCAudioMixingManager", "Invalid music mixing volume : " + file);
        }
    }

    /**
     * Returns the decoder duration divided by 1000, or 0 when no decoder exists.
     */
    public long getDuration() {
        if (decoder != null) {
            return decoder.getDurationUs() / 1000;
        }
        return 0;
    }

    public void seekTo(final long timeMs) {
        if (decoder != null) {
            decoder.seek(timeMs * 1000);
        }
    }

    public void setEventListener(MixingEventListener listener) {
        eventListener = listener;
        if (decoder != null) {
            decoder.setListener(listener);
        }
    }

    /**
     * Switches the local output volume to match the new mode. This mirrors the choice made in
     * startMixing.
     */
    public void setMonitoring(boolean isMonitoring) {
        monitoring = isMonitoring;
        if (monitoring && trackWriter != null) {
            trackWriter.setVolume(monitorVolume);
        } else if (!monitoring && trackWriter != null) {
            trackWriter.setVolume(playVolume);
        }
    }

    /**
     * Called for each microphone frame once notifyStart has registered this object. The mixed
     * result is written back into micBuf starting at its current position.
     */
    @Override
    public void onAudioFrameAvailable(ByteBuffer micBuf, int audioLen, int bitsPerSample, int sampleRate, int channels) {
        // A cheap check without the lock skips work while idle. The same check is repeated under
        // the lock because stopMixing may have cleared fields in between.
        if (decoder == null || mixer == null || transformer == null || !mixing) {
            return;
        }
        synchronized (this) {
            if (decoder == null || mixer == null || transformer == null || !mixing) {
                return;
            }
            // Keeps decoding until at least audioLen bytes are pending, so every frame is mixed in
            // full.
            while (resampledBuffer.remaining() < audioLen) {
                if (decoder != null) {
                    ByteBuffer readBuffer = decoder.decodeNextBuffer();
                    if (readBuffer == null) {
                        ++loopsDone;
                        // Example with count 2: the first end of stream makes loopsDone 1, which
                        // is below 2, so the file is played again. The second end makes it 2 and
                        // finishes. A count of 0 or 1 plays once.
                        if (loopsDone < loopCount || loopCount == -1) {
                            // seek to start but doesn't change state
                            decoder.seek(0);
                            readBuffer = decoder.decodeNextBuffer();
                        }
                    }

                    int resampledBytes;
                    if (readBuffer != null) {
                        // The first successful decode after PREPARING or RESUMED moves the state
                        // to PLAYING.
                        state = MixingState.PLAYING;
                        int readLen = readBuffer.remaining();
                        // The temporary buffer grows only when a decoded chunk is larger than it.
                        // Otherwise it is cleared and reused.
                        if (tempBuffer == null || tempBuffer.capacity() < readLen) {
                            tempBuffer = ByteBuffer.allocateDirect(readLen);
                        } else {
                            tempBuffer.clear();
                        }
                        tempBuffer.put(readBuffer);
                        tempBuffer.flip();
                        // Resampled bytes are appended at the current limit, right after the data
                        // already pending.
                        resampledBytes = transformer.resample(resamplerHandle, tempBuffer, tempBuffer.position(), readLen, resampledBuffer, resampledBuffer.limit());
                        // In non-monitoring mode only the new file audio is played locally, before
                        // mixing.
                        if (!monitoring && trackWriter != null) {
                            trackWriter.write(resampledBuffer, resampledBuffer.limit(), resampledBytes);
                        }
                        // The decoder's output buffer is released only after its bytes have been
                        // copied into tempBuffer.
                        decoder.releaseOutputBuffer();
                    } else {
                        // file mixing has reached to the end, so just fill resampledFrames with filler data
                        playbackFinished = true;
                        // This pads the pending region up to exactly audioLen. Example: with limit
                        // 1000 and audioLen 2048 it adds 1048, so the loop ends with one full
                        // frame.
                        resampledBytes = audioLen - resampledBuffer.limit();
                    }
                    // Extends the pending region to cover the bytes just produced.
                    resampledBuffer.limit(resampledBuffer.limit() + resampledBytes);
                } else {
                    return;
                }
            }
            if (mixer != null) {
                // Mixes audioLen bytes of microphone audio and file audio, each at its own volume,
                // writing the output over micBuf.
                mixer.mix(
                        mixerHandle,
                        micBuf,
                        micBuf.position(),
                        micVolume,
                        resampledBuffer,
                        resampledBuffer.position(),
                        musicVolume,
                        micBuf,
                        micBuf.position(),
                        16,
                        audioLen);
                // Consumes the mixed bytes. compact then moves any leftover to index 0, and flip
                // restores the position 0 to limit view of pending data.
                resampledBuffer.position(resampledBuffer.position() + audioLen);
                resampledBuffer.compact();
                resampledBuffer.flip();
                if (frameListener != null) {
                    frameListener.onAudioFrameAvailable(micBuf, audioLen, bitsPerSample, sampleRate, channels);
                }
            }
            // In monitoring mode the mixed microphone frame is what gets played locally.
            if (monitoring && trackWriter != null) {
                trackWriter.write(micBuf, micBuf.position(), audioLen);
            }
            // This call only posts the stop, so cleanup and onCompleted run later on the handler
            // thread and not inside this callback.
            if (playbackFinished) {
                stopMixing(true);
            }
        }
    }

    // Converts a byte count of the decoded file format into the byte count of the record format
    public final int toRecordBytes(int byteSizePerReadFile) {
        // It must run after startMixing has set both byte rates. Example: 4096 / 176400 * 96000 =
        // 2229.1, which truncates to 2229.
        return (int) (byteSizePerReadFile * 1.0 / decodeBytesPerSecond * recordBytesPerSecond);
    }
}
