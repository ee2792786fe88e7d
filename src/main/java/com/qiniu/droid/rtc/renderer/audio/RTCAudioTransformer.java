/*
 * Native audio resampler. init returns a handle for the given input and output formats, resample
 * converts buffers using that handle, and destroy frees it, in that order.
 */
package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

public class RTCAudioTransformer {
    public native long init(int inputSampleRate, int inputChannels,
                            int outputSampleRate, int outputChannels,
                            int bitsPerSample, int frameSize);

    public native int resample(long transformerHandle, ByteBuffer inputAudioBuffer, int inputAudioBufferSize,
                               int tmpAudioBufferSize, ByteBuffer outputAudioBuffer, int outputAudioBufferSize);

    public native void destroy(long transformerHandle);
}
