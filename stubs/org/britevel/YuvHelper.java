// Stand-in for the WebRTC-style YuvHelper: copies and rotates I420 planes into one tightly packed I420 buffer.
package org.britevel;

import java.nio.ByteBuffer;

public class YuvHelper {

    /**
     * Writes the source frame, turned clockwise by rotationMode degrees (0, 90, 180 or 270), to
     * dst from index 0: the Y plane of the rotated size, then U, then V, each tightly packed with
     * chroma planes of (w + 1) / 2 x (h + 1) / 2. Source planes are read from index 0 with their
     * strides. The positions of the buffers are left as they are.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV,
                                  int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight, int rotationMode) {
        if (rotationMode != 0 && rotationMode != 90 && rotationMode != 180 && rotationMode != 270) {
            throw new IllegalArgumentException("Unsupported rotation: " + rotationMode);
        }
        int dstWidth = rotationMode % 180 == 0 ? srcWidth : srcHeight;
        int dstHeight = rotationMode % 180 == 0 ? srcHeight : srcWidth;
        int dstChromaWidth = (dstWidth + 1) / 2;
        int dstChromaHeight = (dstHeight + 1) / 2;
        int sizeY = dstWidth * dstHeight;
        int sizeChroma = dstChromaWidth * dstChromaHeight;
        if (dst.capacity() < sizeY + 2 * sizeChroma) {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + (sizeY + 2 * sizeChroma) + " was " + dst.capacity());
        }
        int srcChromaWidth = (srcWidth + 1) / 2;
        int srcChromaHeight = (srcHeight + 1) / 2;
        rotatePlane(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, dstWidth, rotationMode);
        rotatePlane(srcU, srcStrideU, srcChromaWidth, srcChromaHeight, dst, sizeY, dstChromaWidth, rotationMode);
        rotatePlane(srcV, srcStrideV, srcChromaWidth, srcChromaHeight, dst, sizeY + sizeChroma, dstChromaWidth, rotationMode);
    }

    /**
     * Source pixel (x, y) of a width x height plane goes to (dx, dy) of the turned plane.
     */
    private static void rotatePlane(ByteBuffer src, int srcStride, int width, int height, ByteBuffer dst,
                                    int dstOffset, int dstStride, int rotationMode) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx;
                int dy;
                switch (rotationMode) {
                    case 90:
                        dx = height - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = width - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                        break;
                }
                dst.put(dstOffset + dy * dstStride + dx, src.get(y * srcStride + x));
            }
        }
    }
}
