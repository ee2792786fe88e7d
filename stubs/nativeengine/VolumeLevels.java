// Stand-in for the native engine's volume meter: the levels the audio engine reports.
package nativeengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class VolumeLevels {
    /** The loudest microphone level since the last take, 0 to 1. */
    private static float peak;

    private VolumeLevels() {
    }

    /**
     * The audio engine hands over each captured microphone buffer: 16-bit PCM in the platform's
     * byte order, of which the first dataSize bytes count. Its level is the peak sample's share of
     * full scale.
     */
    static void update(byte[] pcmData, long dataSize) {
        int size = (int) Math.min(pcmData.length, dataSize);
        float level = peak(ByteBuffer.wrap(pcmData).order(ByteOrder.nativeOrder()), size);
        synchronized (VolumeLevels.class) {
            peak = Math.max(peak, level);
        }
    }

    /** The peak of the first size bytes of 16-bit PCM (in the buffer's byte order), 0 to 1 of full scale. */
    static float peak(ByteBuffer pcm, int size) {
        int max = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            max = Math.max(max, Math.abs((int) pcm.getShort(i)));
        }
        return Math.min(1f, max / 32767f);
    }

    static synchronized float take() {
        float level = peak;
        peak = 0f;
        return level;
    }
}
