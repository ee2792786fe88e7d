// Stand-in for the WebRTC-style hardware video encoder factory: only its static color-format switch.
package org.britevel;

public class HardwareVideoEncoderFactory {
    /**
     * Set by the tree; no effect in the stand-in.
     */
    public static boolean FORCE_USE_NV12_COLOR_FORMAT = false;
}
