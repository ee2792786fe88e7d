// Stand-in for the native engine's audio resampler behind RTCAudioTransformer.
package nativeengine;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioTransformer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@Implements(RTCAudioTransformer.class)
public class ShadowRTCAudioTransformer {
    /** Input rate and channels, output rate and channels; 16-bit samples on both sides. */
    private static final class Format {
        final int inRate;
        final int inChannels;
        final int outRate;
        final int outChannels;

        Format(int inRate, int inChannels, int outRate, int outChannels) {
            this.inRate = inRate;
            this.inChannels = inChannels;
            this.outRate = outRate;
            this.outChannels = outChannels;
        }
    }

    /** Returns -1 for a conversion it can't do: other than 16-bit, or not mono/stereo. */
    @Implementation
    protected long init(int inputSampleRate, int inputChannels, int inputBitsPerSample,
                        int outputSampleRate, int outputChannels, int outputBitsPerSample) {
        if (inputSampleRate <= 0 || outputSampleRate <= 0 || inputBitsPerSample != 16 || outputBitsPerSample != 16
                || inputChannels < 1 || inputChannels > 2 || outputChannels < 1 || outputChannels > 2) {
            return -1;
        }
        return Engine.put(new Format(inputSampleRate, inputChannels, outputSampleRate, outputChannels));
    }

    /**
     * Nearest-sample rate conversion; mono is copied to both channels, stereo is averaged to mono.
     * Writes no further than the output's capacity.
     */
    @Implementation
    protected int resample(long transformerHandle, ByteBuffer inputAudioBuffer, int inputOffset, int inputSize,
                           ByteBuffer outputAudioBuffer, int outputOffset) {
        Format format = Engine.get(transformerHandle);
        ShortBuffer in = inputAudioBuffer.duplicate().clear().position(inputOffset).slice()
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        ByteBuffer out = outputAudioBuffer.duplicate().clear().order(ByteOrder.nativeOrder());
        int inFrames = inputSize / 2 / format.inChannels;
        int outFrames = (int) Math.min((long) inFrames * format.outRate / format.inRate,
                (out.capacity() - outputOffset) / 2 / format.outChannels);
        for (int f = 0; f < outFrames; f++) {
            int source = (int) ((long) f * format.inRate / format.outRate);
            for (int c = 0; c < format.outChannels; c++) {
                out.putShort(outputOffset + (f * format.outChannels + c) * 2,
                        (short) Mixers.sample(in, source, format.inChannels, c, format.outChannels));
            }
        }
        return outFrames * format.outChannels * 2;
    }

    @Implementation
    protected void destroy(long transformerHandle) {
        Engine.remove(transformerHandle);
    }
}
