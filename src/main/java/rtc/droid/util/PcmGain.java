/*
 * Scales 16-bit PCM samples in place by a gain factor, clamping each result to the short range.
 */
package rtc.droid.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PcmGain {
    public static void applyGain(ByteBuffer buffer, int size, double gain) {
        ByteOrder savedOrder = buffer.order();
        // Samples are read in native byte order, and the buffer's own order is restored at the
        // end.
        buffer.order(ByteOrder.nativeOrder());
        // size is in bytes and indexes are absolute from zero, ignoring the position; sample 20000
        // at gain 2.0 gives 40000, clamped to 32767.
        for(int i = 0; i < size; i += 2) {
            int sample = (int)(buffer.getShort(i) * gain);
            if(sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            } else if(sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            }
            buffer.putShort(i, (short)sample);
        }
        buffer.order(savedOrder);
    }
}
