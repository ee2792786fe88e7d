// Stand-in for the WebRTC-style default video encoder factory: holds the settings it is given.
package org.britevel;

public class DefaultVideoEncoderFactory {
    private final EglBase.Context eglContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;
    private final boolean preferSoftwareEncoder;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile, boolean preferSoftwareEncoder) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
        this.preferSoftwareEncoder = preferSoftwareEncoder;
    }
}
