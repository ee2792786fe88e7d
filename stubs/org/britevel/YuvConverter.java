// Stand-in for the WebRTC-style YuvConverter: reads a texture back into an I420 buffer through a GL framebuffer; the host's GL draws nothing, so the planes hold what its glReadPixels returns.
package org.britevel;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class YuvConverter {
    private final GlTextureFrameBuffer i420FrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);

    public YuvConverter() {
    }

    /**
     * Runs on the texture's GL thread. The frame is read back packed into RGBA pixels of four
     * bytes: width/4 pixels per row (width rounded up to 8), the Y plane in the top rows, then
     * (height + 1) / 2 rows holding U in their left half and V in their right half.
     */
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer inputTextureBuffer) {
        int frameWidth = inputTextureBuffer.getWidth();
        int frameHeight = inputTextureBuffer.getHeight();
        int stride = ((frameWidth + 7) / 8) * 8;
        int chromaWidth = (frameWidth + 1) / 2;
        int chromaHeight = (frameHeight + 1) / 2;
        int totalHeight = frameHeight + chromaHeight;
        ByteBuffer packed = ByteBuffer.allocate(stride * totalHeight);

        i420FrameBuffer.setSize(stride / 4, totalHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i420FrameBuffer.getFrameBufferId());
        GLES20.glReadPixels(0, 0, stride / 4, totalHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, packed);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkNoGLES2Error("YuvConverter.convert");

        JavaI420Buffer i420 = JavaI420Buffer.allocate(frameWidth, frameHeight);
        copyRows(packed, 0, stride, i420.getDataY(), i420.getStrideY(), frameWidth, frameHeight);
        copyRows(packed, frameHeight * stride, stride, i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight);
        copyRows(packed, frameHeight * stride + stride / 2, stride, i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight);
        return i420;
    }

    private static void copyRows(ByteBuffer src, int srcOffset, int srcStride, ByteBuffer dst, int dstStride,
                                 int width, int rows) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(y * dstStride + x, src.get(srcOffset + y * srcStride + x));
            }
        }
    }

    public void release() {
        i420FrameBuffer.release();
    }
}
