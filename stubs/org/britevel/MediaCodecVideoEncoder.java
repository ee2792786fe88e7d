// Stand-in for the WebRTC-style MediaCodec video encoder: only its static quality-mode switch.
package org.britevel;

public class MediaCodecVideoEncoder {
    /**
     * Accepted; no effect in the stand-in.
     */
    public static void setEncodeQualityMode() {
    }
}
