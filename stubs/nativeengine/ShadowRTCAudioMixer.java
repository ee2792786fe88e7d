// Stand-in for the native engine's PCM mixer of the audio-mix library behind RTCAudioMixer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(RTCAudioMixer.class)
public class ShadowRTCAudioMixer {
    @Implementation
    protected long init(int frameSize) {
        return Engine.put(frameSize);
    }

    /**
     * Sums length bytes of 16-bit samples (native byte order, at the byte offsets), each input
     * scaled by its volume, clamped to 16 bits; the output may be one of the inputs.
     */
    @Implementation
    protected void mix(long mixerHandle,
                       ByteBuffer inputBuffer1, int inputOffset1, float inputVolume1,
                       ByteBuffer inputBuffer2, int inputOffset2, float inputVolume2,
                       ByteBuffer outputBuffer, int outputOffset,
                       int bitsPerSample, int length) {
        ByteBuffer in1 = inputBuffer1.duplicate().clear().order(ByteOrder.nativeOrder());
        ByteBuffer in2 = inputBuffer2.duplicate().clear().order(ByteOrder.nativeOrder());
        ByteBuffer out = outputBuffer.duplicate().clear().order(ByteOrder.nativeOrder());
        for (int i = 0; i + 1 < length; i += 2) {
            int sum = Math.round(in1.getShort(inputOffset1 + i) * inputVolume1
                    + in2.getShort(inputOffset2 + i) * inputVolume2);
            out.putShort(outputOffset + i, (short) Math.max(-32768, Math.min(32767, sum)));
        }
    }

    @Implementation
    protected void destroy(long mixerHandle) {
        Engine.remove(mixerHandle);
    }
}
