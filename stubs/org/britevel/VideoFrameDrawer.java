// Stand-in for the WebRTC-style VideoFrameDrawer: hands a frame's texture, or its I420 planes uploaded to textures through the host's GL, to a GlDrawer with the frame's matrix and rotated size.
package org.britevel;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class VideoFrameDrawer {
    /**
     * Y, U and V textures for frames that are not textures; 0 until the first such frame.
     */
    private final int[] yuvTextures = new int[3];

    public VideoFrameDrawer() {
    }

    /**
     * Draws the frame upright into a viewport of its rotated size. The texture matrix is the
     * buffer's own matrix followed by the frame's rotation about the texture centre.
     */
    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer) {
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        VideoFrame.Buffer buffer = frame.getBuffer();
        boolean isTextureFrame = buffer instanceof VideoFrame.TextureBuffer;
        Matrix renderMatrix = new Matrix();
        renderMatrix.preTranslate(0.5f, 0.5f);
        if (!isTextureFrame) {
            // Uploaded rows start at the top, texture coordinates at the bottom.
            renderMatrix.preScale(1f, -1f);
        }
        renderMatrix.preRotate(frame.getRotation());
        renderMatrix.preTranslate(-0.5f, -0.5f);

        if (isTextureFrame) {
            VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
            Matrix finalMatrix = new Matrix(textureBuffer.getTransformMatrix());
            finalMatrix.preConcat(renderMatrix);
            float[] texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(finalMatrix);
            if (textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES) {
                drawer.drawOes(textureBuffer.getTextureId(), texMatrix, width, height, 0, 0, width, height);
            } else {
                drawer.drawRgb(textureBuffer.getTextureId(), texMatrix, width, height, 0, 0, width, height);
            }
        } else {
            VideoFrame.I420Buffer i420 = buffer.toI420();
            int chromaHeight = (i420.getHeight() + 1) / 2;
            upload(0, i420.getDataY(), i420.getStrideY(), i420.getHeight());
            upload(1, i420.getDataU(), i420.getStrideU(), chromaHeight);
            upload(2, i420.getDataV(), i420.getStrideV(), chromaHeight);
            i420.release();
            drawer.drawYuv(yuvTextures, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(renderMatrix),
                    width, height, 0, 0, width, height);
        }
    }

    /**
     * One plane into a luminance texture, a row being stride bytes wide.
     */
    private void upload(int plane, ByteBuffer data, int stride, int rows) {
        if (yuvTextures[plane] == 0) {
            yuvTextures[plane] = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[plane]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, stride, rows, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        for (int i = 0; i < yuvTextures.length; i++) {
            if (yuvTextures[i] != 0) {
                GLES20.glDeleteTextures(1, yuvTextures, i);
                yuvTextures[i] = 0;
            }
        }
    }
}
