package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

/**
 * init returns a native handle. resample and destroy take that handle as their first argument.
 * init takes rate, channel count and bits per sample of the input, then of the output; resample
 * converts inputSize bytes from inputOffset and writes the result at outputOffset, returning the
 * bytes written.
 */
public class RTCAudioTransformer {
    public native long init(int inputSampleRate, int inputChannels, int inputBitsPerSample,
                            int outputSampleRate, int outputChannels, int outputBitsPerSample);

    public native int resample(long transformerHandle, ByteBuffer inputAudioBuffer, int inputOffset,
                               int inputSize, ByteBuffer outputAudioBuffer, int outputOffset);

    public native void destroy(long transformerHandle);
}
