// Stand-in for the native engine's volume meter: the levels the audio engine reports.
package nativeengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

final class VolumeLevels {
    /** The loudest microphone level since the last take, 0 to 1. */
    private static float peak;

    private VolumeLevels() {
    }

    /**
     * The audio engine hands over each captured microphone buffer: 16-bit PCM in the platform's
     * byte order, of which the first dataSize bytes count. Its level is the peak sample's share of
     * full scale; the buffer also goes to the recorders.
     */
    static void update(byte[] serialized, long dataSize) {
        int size = (int) Math.min(serialized.length, dataSize);
        ShortBuffer samples = ByteBuffer.wrap(serialized, 0, size & ~1).order(ByteOrder.nativeOrder()).asShortBuffer();
        int max = 0;
        while (samples.hasRemaining()) {
            max = Math.max(max, Math.abs(samples.get()));
        }
        synchronized (VolumeLevels.class) {
            peak = Math.max(peak, Math.min(1f, max / 32767f));
        }
        Recorders.onMicrophonePcm(serialized, size);
    }

    static synchronized float take() {
        float level = peak;
        peak = 0f;
        return level;
    }
}
