// Stand-in for the WebRTC-style default video decoder factory: the EGL context it is given is accepted with no effect.
package org.britevel;

public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
