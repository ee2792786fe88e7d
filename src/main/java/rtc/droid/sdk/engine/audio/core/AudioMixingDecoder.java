/*
 * Decodes the first audio track of a media file into raw output buffers for mixing, reporting
 * errors and playback progress to an optional listener. prepare() must succeed first: it opens the
 * extractor, selects the track, starts the codec and works out the duration. decodeNextBuffer()
 * then pulls extractor samples into the codec and returns one decoded buffer, which the caller
 * hands back with releaseOutputBuffer() before asking for the next. stop() may be called from
 * another thread to end a blocked decode loop, and release() frees the codec and extractor once
 * that loop has returned.
 */
package rtc.droid.sdk.engine.audio.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import rtc.droid.util.RtcLogger;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.player.MixingEventListener;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioMixingDecoder {
    /**
     * Optional receiver of errors and progress; every call site checks it for null, so decoding
     * works without one.
     */
    public MixingEventListener listener;
    public MediaCodec codec;
    public MediaExtractor extractor;
    public MediaFormat format;
    /**
     * Zero means the duration is unknown; prepare() fills it from the track format or, for local
     * paths, from the file metadata.
     */
    public long durationUs = 0;
    /**
     * The buffer and codec index last returned by decodeNextBuffer(); releaseOutputBuffer() gives
     * exactly this index back to the codec.
     */
    public ByteBuffer outputBuffer;
    public int outputIndex;
    /**
     * Timestamp of the last progress report; zero forces a report on the first sample.
     */
    public long lastSampleTime = 0;
    /**
     * Volatile because stop() is not synchronized and runs on another thread while
     * decodeNextBuffer() holds the lock and loops on this flag.
     */
    public volatile boolean stopRequested;

    public void setListener(MixingEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false after notifying the listener and reporting the error when no audio track
     * exists or the codec cannot start; an IOException from opening the source propagates, and the
     * extractor stays open on failure until release().
     */
    public boolean prepare(String mediaPath) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(mediaPath);

        int trackCount = extractor.getTrackCount();
        RtcLogger.info("RTCAudioDecoder", "track count : " + trackCount);

        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            RtcLogger.info("RTCAudioDecoder", "track : " + i + " type : " + mime);
            // The first track whose mime begins with "audio" is chosen and the search stops, so
            // any later audio tracks are ignored.
            if (mime.startsWith("audio")) {
                RtcLogger.info("RTCAudioDecoder", "selected track : " + i);
                extractor.selectTrack(i);
                this.format = format;
                break;
            }
        }

        if (this.format == null) {
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND);
            }
            // 上报 MediaExtractor can not find valid audio track
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND, "MediaExtractor can not find valid audio track"));
            RtcLogger.error("RTCAudioDecoder", "cannot find audio track in " + mediaPath);
            return false;
        }

        String mime = null;
        int sampleRate = -1;
        int channels = -1;

        if (this.format.containsKey(MediaFormat.KEY_MIME)) {
            mime = this.format.getString(MediaFormat.KEY_MIME);
        }

        if (this.format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = this.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        if (this.format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = this.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        if (this.format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = this.format.getLong(MediaFormat.KEY_DURATION);
        }

        RtcLogger.info("RTCAudioDecoder", "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " durationUs: " + durationUs);

        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(this.format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_DECODER_EXCEPTION);
            }
            // 上报Create audio mixing decoder failed
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_DECODER_EXCEPTION, "Create audio mixing decoder failed"));
            e.printStackTrace();
            return false;
        }

        // use MediaMetadataRetriever fix unknown duration in some file
        try {
            // The lookup only runs for non-http paths; any failure, including missing metadata
            // making parseLong throw, is caught and leaves the duration at zero. Example: metadata
            // "183500" ms becomes 183,500,000 us.
            if (durationUs == 0 && !(mediaPath.startsWith("http") || mediaPath.startsWith("https"))) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mediaPath);
                String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                durationUs = Long.parseLong(durationMs) * 1000;
                RtcLogger.info("RTCAudioDecoder", "get file durationUs: " + durationUs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The codec is already configured at this point, so these changes only affect the format
        // returned by getFormat(). Example: HE-AAC reported at 22050 Hz is exposed as 44100 Hz,
        // and HE-AAC v2 mono is also exposed as 2 channels.
        if (this.format.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
            int profile = this.format.getInteger(MediaFormat.KEY_AAC_PROFILE);
            RtcLogger.info("RTCAudioDecoder", "AAC profile " + profile);
            if (profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE) {
                // support he-aac
                this.format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate * 2);
            }
            if (profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                // for v2
                this.format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate * 2);
                this.format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels * 2);
            }
        }

        return true;
    }

    /**
     * Lands on the sync sample at or before the requested time, so decoding may resume slightly
     * earlier than asked.
     */
    public void seek(long sampleTimeUs) {
        if (extractor == null) {
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_SEEK_FAILED);
            }
            // 上报Audio mixing seek failed
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_SEEK_FAILED, "Audio mixing seek failed"));
            return;
        }
        extractor.seekTo(sampleTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Timestamp in microseconds of the sample the extractor will read next, or 0 when no extractor
     * is open.
     */
    public long getSampleTime() {
        if (extractor != null) {
            return extractor.getSampleTime();
        }
        return 0;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Largest capacity among the codec's output buffers, usable to size a copy buffer for any
     * decoded chunk; 0 when no codec exists.
     */
    public int getMaxOutputSize() {
        int maxSize = 0;

        if (codec != null) {
            ByteBuffer[] buffers = codec.getOutputBuffers();
            for (int i = 0; i < buffers.length; ++i) {
                int cap = buffers[i].capacity();
                RtcLogger.debug("RTCAudioDecoder", "output buffer " + i + " position:" + buffers[i].position() + " limit:" + buffers[i].limit() + " capacity:" + cap);
                if (cap > maxSize) {
                    maxSize = cap;
                }
            }
        }

        RtcLogger.info("RTCAudioDecoder", "max output buffer size " + maxSize);
        return maxSize;
    }

    /**
     * Each pass queues at most one input sample, then waits for output; it returns the first
     * decoded buffer, or null on stop, end of input or a missing codec.
     */
    public synchronized ByteBuffer decodeNextBuffer() {
        if (codec == null) {
            return null;
        }
        while (true) {
            if (stopRequested) {
                RtcLogger.info("RTCAudioDecoder", "Stop requested");
                return null;
            }

            // The 10 ms waits on input and output keep each pass short, so a stop request is
            // noticed within about 20 ms.
            int inputIndex = codec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer[] buffers = codec.getInputBuffers();
                ByteBuffer inputBuffer = buffers[inputIndex];

                int bytesSampleSize = extractor.readSampleData(inputBuffer, 0);

                // End of input: progress is reported as the full duration and the dequeued input
                // buffer is handed back empty before returning null.
                if (bytesSampleSize < 0) {
                    RtcLogger.info("RTCAudioDecoder", "no more samples are available, last " + lastSampleTime + " dura " + durationUs);
                    if (listener != null) {
                        listener.onPlaying(durationUs, durationUs);
                    }
                    codec.queueInputBuffer(inputIndex, 0, 0, 0L, 0);
                    return null;
                }

                long sampleTime = extractor.getSampleTime();
                // Progress is throttled to moves of more than one second in either direction.
                // Example: after a report at 2.0 s, a sample at 2.5 s is skipped and one at 3.1 s
                // is reported; a backward seek also triggers a report.
                if (listener != null && (Math.abs(sampleTime - lastSampleTime) > 1000_000 || lastSampleTime == 0)) {
                    listener.onPlaying(sampleTime, durationUs);
                    lastSampleTime = sampleTime;
                }
                codec.queueInputBuffer(inputIndex, 0, bytesSampleSize, sampleTime, 0);
                // Advancing after queueing makes the next readSampleData() return the following
                // sample.
                extractor.advance();
            } else {
                RtcLogger.info("RTCAudioDecoder", "wait for available input buffer timeout!!!");
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputIndex = codec.dequeueOutputBuffer(info, 10000);
            // The negative status codes carry no data, so the loop goes round again to feed more
            // input.
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    RtcLogger.info("RTCAudioDecoder", "output buffers changed");
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    RtcLogger.info("RTCAudioDecoder", "output format changed");
                    break;

                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    RtcLogger.info("RTCAudioDecoder", "info try again later");
                    break;

                default:
                    ByteBuffer[] buffers = codec.getOutputBuffers();
                    ByteBuffer buffer = buffers[outputIndex];
                    // Narrowing position and limit to the decoded region lets the caller read
                    // exactly info.size bytes starting at info.offset.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);

                    outputBuffer = buffer;
                    this.outputIndex = outputIndex;
                    return outputBuffer;
            }
        }
    }

    /**
     * Must run once per buffer from decodeNextBuffer() and before the next call, because that call
     * overwrites the stored index.
     */
    public void releaseOutputBuffer() {
        if (outputBuffer != null) {
            outputBuffer.clear();
        }
        if (codec != null) {
            codec.releaseOutputBuffer(outputIndex, false);
        }
    }

    /**
     * Only sets the flag; the decode loop returns null at its next check, which frees the lock
     * that release() needs.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * Being synchronized, this waits for any running decodeNextBuffer() to return; afterwards that
     * method returns null because the codec field is null.
     */
    public synchronized void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        format = null;
    }
}
