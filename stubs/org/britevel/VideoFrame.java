// Stand-in for the WebRTC-style VideoFrame: a reference-counted buffer with its rotation and timestamp.
package org.britevel;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class VideoFrame {

    /**
     * Pixel data of a frame. A new buffer holds one reference; retain adds one, release drops
     * one and frees the buffer at zero.
     */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /**
         * Returns the pixels as I420 in a buffer with its own reference, which the caller releases.
         */
        I420Buffer toI420();

        void retain();

        void release();

        /**
         * Crops the rectangle (cropX, cropY, cropWidth, cropHeight) and scales it to
         * scaleWidth x scaleHeight, in a new buffer that the caller releases.
         */
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    /**
     * Planar YUV 4:2:0: a full-size Y plane and U and V planes of half width and half height
     * (rounded up). Each plane is read from index 0 with its stride.
     */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /**
     * A GL texture. Its id, type and transform matrix can be changed in place by the sinks a frame
     * passes through; getTransformMatrix returns the live matrix.
     */
    public interface TextureBuffer extends Buffer {
        enum Type { OES, RGB }

        Type getType();

        int getTextureId();

        void setTextureId(int id);

        void setType(Type type);

        Matrix getTransformMatrix();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    private final boolean forCallback;

    /**
     * Takes over the caller's reference to the buffer; rotation is in degrees, a multiple of 90.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this(buffer, rotation, timestampNs, false);
    }

    /**
     * forCallback marks a frame the camera made only for the frame listener (its NV21 preview
     * copy); such a frame is not sent on.
     */
    VideoFrame(Buffer buffer, int rotation, long timestampNs, boolean forCallback) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.forCallback = forCallback;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    /**
     * Width after rotation: a 640x480 buffer at 90 or 270 degrees is 480 wide.
     */
    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public boolean isForCallback() {
        return forCallback;
    }

    void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
