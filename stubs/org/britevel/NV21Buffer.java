// Stand-in for the WebRTC-style NV21Buffer: wraps NV21 bytes (Y plane, then interleaved V/U) without copying; toI420 converts them.
package org.britevel;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final RefCountDelegate refCountDelegate;

    /**
     * data is kept as given, not copied; releaseCallback (may be null) runs when the last
     * reference is released.
     */
    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCountDelegate = new RefCountDelegate(releaseCallback);
    }

    /**
     * The wrapped array itself.
     */
    public byte[] getData() {
        return data;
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
     * Y rows are copied as they are. The chroma part after the Y plane holds (height + 1) / 2
     * rows of V,U pairs, one pair per 2x2 block of pixels; each pair is split into the U and V
     * planes.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        ByteBuffer dataY = i420.getDataY();
        ByteBuffer dataU = i420.getDataU();
        ByteBuffer dataV = i420.getDataV();
        int strideY = i420.getStrideY();
        int strideU = i420.getStrideU();
        int strideV = i420.getStrideV();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dataY.put(y * strideY + x, data[y * width + x]);
            }
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int uvStride = chromaWidth * 2;
        int uvStart = width * height;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int pair = uvStart + y * uvStride + 2 * x;
                dataV.put(y * strideV + x, data[pair]);
                dataU.put(y * strideU + x, data[pair + 1]);
            }
        }
        return i420;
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
        VideoFrame.I420Buffer i420 = toI420();
        VideoFrame.Buffer result = JavaI420Buffer.cropAndScaleI420(i420, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        i420.release();
        return result;
    }
}
