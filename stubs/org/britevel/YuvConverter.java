// Stand-in for the WebRTC-style YuvConverter: gives an I420 buffer of the texture's size.
package org.britevel;

public class YuvConverter {

    public YuvConverter() {
    }

    VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer inputTextureBuffer) {
        // The host's GL has no pixels to read back, so the planes stay as allocated.
        return JavaI420Buffer.allocate(inputTextureBuffer.getWidth(), inputTextureBuffer.getHeight());
    }

    public void release() {
    }
}
