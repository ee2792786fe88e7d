// Stand-in for the WebRTC-style default video decoder factory: holds the EGL context it is given.
package org.britevel;

public class DefaultVideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
