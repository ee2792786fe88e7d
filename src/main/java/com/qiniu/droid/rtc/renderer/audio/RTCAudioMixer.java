package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

/**
 * init returns a native handle. mix and destroy take that handle as their first argument. mix
 * adds the two inputs, each scaled by its volume, into the output.
 */
public class RTCAudioMixer {
    public native long init(int frameSize);

    /**
     * Each offset indexes into its own buffer; one length and one bitsPerSample apply to both
     * inputs and the output.
     */
    public native void mix(long mixerHandle,
                           ByteBuffer inputBuffer1, int inputOffset1, float inputVolume1,
                           ByteBuffer inputBuffer2, int inputOffset2, float inputVolume2,
                           ByteBuffer outputBuffer, int outputOffset,
                           int bitsPerSample, int length);

    public native void destroy(long mixerHandle);
}
