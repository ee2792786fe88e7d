// Stand-in for the WebRTC-style default video encoder factory: the settings it is given are accepted with no effect.
package org.britevel;

public class DefaultVideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile, boolean preferSoftwareEncoder) {
    }
}
