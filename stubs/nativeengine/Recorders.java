// Stand-in for the native engine's media recorder and CDN streaming client.
package nativeengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.rtc.manager.RtcCore;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.QNMediaRecordInfo;
import com.qiniu.droid.rtc.QNMediaRecorderConfig;
import com.qiniu.droid.rtc.QNMediaRecorderListener;
import com.qiniu.droid.rtc.QNMediaRecorderState;
import com.qiniu.droid.rtc.track.TrackImpl;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Recorders {
    /** How often a recording reports its file's size and duration. */
    private static final int INFO_INTERVAL_MS = 1000;
    private static final int HEADER_BYTES = 44;
    /** Native indices of QNMediaRecorderState. */
    private static final int STOPPED = 0, RECORDING = 1, ERROR = 2;
    /** The recordings taking a local audio track's PCM. */
    private static final List<Recorder> capturing = new CopyOnWriteArrayList<>();

    private Recorders() {
    }

    static long create() {
        return new Recorder().handle;
    }

    static long createCdnClient() {
        return Engine.put(new Object());
    }

    /** A frame a local audio track sent (native byte order, from position 0) goes to its recordings. */
    static void onSent(long track, ByteBuffer pcm, int size, int bitsPerSample, int sampleRate, int channels) {
        for (Recorder recorder : capturing) {
            if (recorder.track == track) {
                byte[] bytes = new byte[size];
                pcm.duplicate().clear().get(bytes);
                recorder.write(bytes, size, bitsPerSample, sampleRate, channels);
            }
        }
    }

    /**
     * Records the config's audio into a WAV file: the PCM its local audio track sends, in that
     * audio's format (the audio engine's until a frame comes). A video track counts as a track to
     * record; its frames are not kept.
     */
    static final class Recorder {
        final long handle = Engine.put(this);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable reportInfo = this::reportInfo;
        QNMediaRecorderListener listener;
        private String path;
        private RandomAccessFile file;
        private long track;
        private int channels, rate, bits;
        private long startTime;
        private int dataBytes;

        static Recorder of(long handle) {
            return Engine.get(handle);
        }

        synchronized int start(QNMediaRecorderConfig config) {
            if (file != null) {
                return QNErrorCode.ERROR_DUPLICATED_OPERATION;
            }
            if (config == null || config.getFilePath() == null) {
                return QNErrorCode.ERROR_INVALID_PARAMETER;
            }
            if (config.getLocalAudioTrack() == null && config.getLocalVideoTrack() == null) {
                return QNErrorCode.ERROR_RECORD_NO_TRACK;
            }
            path = config.getFilePath();
            try {
                file = new RandomAccessFile(path, "rw");
                file.setLength(0);
                file.write(new byte[HEADER_BYTES]);
            } catch (IOException e) {
                close();
                notifyState(ERROR, QNErrorCode.ERROR_RECORD_WRITE_FAILED);
                return QNErrorCode.SUCCESS;
            }
            QNAudioFormat format = RtcCore.getManager() == null ? null : RtcCore.getEngine().getAudioFormat();
            channels = format == null ? 0 : format.getChannels();
            rate = format == null ? 0 : format.getSampleRate();
            bits = format == null ? 0 : format.getBitsPerSample();
            startTime = SystemClock.uptimeMillis();
            dataBytes = 0;
            QNLocalAudioTrack audio = config.getLocalAudioTrack();
            if (audio instanceof TrackImpl) {
                track = ((TrackImpl) audio).getNativeTrack();
                capturing.add(this);
            }
            notifyState(RECORDING, QNErrorCode.SUCCESS);
            handler.postDelayed(reportInfo, INFO_INTERVAL_MS);
            return QNErrorCode.SUCCESS;
        }

        synchronized void write(byte[] pcm, int size, int bitsPerSample, int sampleRate, int channelCount) {
            if (file == null) {
                return;
            }
            bits = bitsPerSample;
            rate = sampleRate;
            channels = channelCount;
            try {
                file.write(pcm, 0, size);
                dataBytes += size;
            } catch (IOException e) {
                close();
                notifyState(ERROR, QNErrorCode.ERROR_RECORD_WRITE_FAILED);
            }
        }

        private synchronized void reportInfo() {
            if (file != null && listener != null) {
                listener.onRecordInfoUpdated(info());
                handler.postDelayed(reportInfo, INFO_INTERVAL_MS);
            }
        }

        private QNMediaRecordInfo info() {
            return new QNMediaRecordInfo(path, HEADER_BYTES + dataBytes, SystemClock.uptimeMillis() - startTime);
        }

        /** Finishes the file: the WAV header now gets the format and the data's length. */
        synchronized int stop() {
            if (file == null) {
                return QNErrorCode.ERROR_INVALID_STATE;
            }
            QNMediaRecordInfo last = info();
            try {
                ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(HEADER_BYTES - 8 + dataBytes)
                        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                        .putShort((short) channels).putInt(rate).putInt(rate * channels * bits / 8)
                        .putShort((short) (channels * bits / 8)).putShort((short) bits)
                        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
                file.seek(0);
                file.write(header.array());
            } catch (IOException e) {
                close();
                notifyState(ERROR, QNErrorCode.ERROR_RECORD_WRITE_FAILED);
                return QNErrorCode.SUCCESS;
            }
            close();
            if (listener != null) {
                listener.onRecordInfoUpdated(last);
            }
            notifyState(STOPPED, QNErrorCode.SUCCESS);
            return QNErrorCode.SUCCESS;
        }

        private void close() {
            capturing.remove(this);
            handler.removeCallbacks(reportInfo);
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ignored) {
                // The file is given up either way.
            }
            file = null;
        }

        private void notifyState(int state, int errorCode) {
            if (listener != null) {
                listener.onRecordStateChanged(QNMediaRecorderState.fromNativeIndex(state), errorCode);
            }
        }

        synchronized void destroy() {
            listener = null;
            if (file != null) {
                stop();
            }
            Engine.remove(handle);
        }
    }
}
