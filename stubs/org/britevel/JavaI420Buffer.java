// Stand-in for the WebRTC-style JavaI420Buffer: an I420 frame whose Y, U and V planes are heap ByteBuffers.
package org.britevel;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final RefCountDelegate refCountDelegate;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCountDelegate = new RefCountDelegate(releaseCallback);
    }

    /**
     * A zero-filled, tightly packed buffer: strides equal the plane widths, and the chroma planes
     * are (width + 1) / 2 x (height + 1) / 2. Heap planes, so array() works on them.
     */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(width, height,
                ByteBuffer.allocate(width * height), width,
                ByteBuffer.allocate(chromaWidth * chromaHeight), chromaWidth,
                ByteBuffer.allocate(chromaWidth * chromaHeight), chromaWidth, null);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Each call gives a new view of the plane, so moving its position leaves the buffer as is.
     */
    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    /**
     * Already I420: the same buffer with one more reference.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCountDelegate.retain();
    }

    @Override
    public void release() {
        refCountDelegate.release();
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /**
     * Copies the crop rectangle of src into a new buffer of the scaled size. Each output pixel
     * takes the source pixel under its centre, so equal crop and scale sizes copy exactly. The
     * chroma rectangle covers the chroma samples of the luma one.
     */
    static JavaI420Buffer cropAndScaleI420(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth,
                                           int cropHeight, int scaleWidth, int scaleHeight) {
        // WebRTC returns a view sharing src's planes when crop and scale sizes match, and scales
        // through libyuv with filtering otherwise; this stub always copies and takes the nearest
        // pixel.
        JavaI420Buffer dst = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                dst.dataY, dst.strideY, scaleWidth, scaleHeight);
        int chromaX = cropX / 2;
        int chromaY = cropY / 2;
        int chromaCropWidth = (cropX + cropWidth + 1) / 2 - chromaX;
        int chromaCropHeight = (cropY + cropHeight + 1) / 2 - chromaY;
        int chromaScaleWidth = (scaleWidth + 1) / 2;
        int chromaScaleHeight = (scaleHeight + 1) / 2;
        scalePlane(src.getDataU(), src.getStrideU(), chromaX, chromaY, chromaCropWidth, chromaCropHeight,
                dst.dataU, dst.strideU, chromaScaleWidth, chromaScaleHeight);
        scalePlane(src.getDataV(), src.getStrideV(), chromaX, chromaY, chromaCropWidth, chromaCropHeight,
                dst.dataV, dst.strideV, chromaScaleWidth, chromaScaleHeight);
        return dst;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int srcX, int srcY, int srcWidth, int srcHeight,
                                   ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int sy = srcY + (int) ((2L * y + 1) * srcHeight / (2L * dstHeight));
            for (int x = 0; x < dstWidth; x++) {
                int sx = srcX + (int) ((2L * x + 1) * srcWidth / (2L * dstWidth));
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
