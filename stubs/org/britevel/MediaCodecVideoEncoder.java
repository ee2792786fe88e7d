// Stand-in for the WebRTC-style MediaCodec video encoder: only its static quality-mode switch.
package org.britevel;

public class MediaCodecVideoEncoder {
    private static volatile boolean encodeQualityMode = false;

    /**
     * Makes encoders created afterwards favour quality over bitrate; it is never turned off.
     */
    public static void setEncodeQualityMode() {
        encodeQualityMode = true;
    }
}
