// Stand-in for the WebRTC-style hardware video encoder factory: only its static color-format switch.
package org.britevel;

public class HardwareVideoEncoderFactory {
    /**
     * Makes hardware encoders created afterwards take NV12 input.
     */
    public static boolean FORCE_USE_NV12_COLOR_FORMAT = false;
}
