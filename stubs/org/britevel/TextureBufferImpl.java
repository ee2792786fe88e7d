// Stand-in for the WebRTC-style TextureBufferImpl: a GL texture id with its size, type and transform matrix; toI420 runs the YuvConverter on the buffer's handler.
package org.britevel;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private Type type;
    private int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final RefCountDelegate refCountDelegate;

    /**
     * transformMatrix is kept, not copied; toI420Handler is the thread of the texture's GL
     * context, where yuvConverter runs. releaseCallback may be null.
     */
    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
                             YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.refCountDelegate = new RefCountDelegate(releaseCallback);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    @Override
    public void setTextureId(int id) {
        this.id = id;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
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
     * Converts on the handler's thread and waits for the result.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        final VideoFrame.I420Buffer[] result = new VideoFrame.I420Buffer[1];
        ThreadUtils.invokeAtFrontUninterruptibly(toI420Handler, () -> result[0] = yuvConverter.convert(this));
        return result[0];
    }

    @Override
    public void retain() {
        refCountDelegate.retain();
    }

    @Override
    public void release() {
        refCountDelegate.release();
    }

    /**
     * The same texture seen through a matrix that picks the crop rectangle, at the scaled size.
     * Texture coordinates run bottom-up, so the rectangle's distance from the bottom edge is the
     * offset. The new buffer holds a reference to this one until it is released.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        Matrix cropMatrix = new Matrix();
        int cropYFromBottom = height - (cropY + cropHeight);
        cropMatrix.preTranslate(cropX / (float) width, cropYFromBottom / (float) height);
        cropMatrix.preScale(cropWidth / (float) width, cropHeight / (float) height);
        Matrix newMatrix = new Matrix(transformMatrix);
        newMatrix.preConcat(cropMatrix);
        retain();
        return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, newMatrix, toI420Handler, yuvConverter, this::release);
    }
}
