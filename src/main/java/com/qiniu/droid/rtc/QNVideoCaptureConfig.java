/*
 * Holds a camera capture width, height and frame rate that are set once in Java and read back by
 * native code through the annotated getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 摄像头采集配置，常用值见 {@link QNVideoCaptureConfigPreset}
 */
public class QNVideoCaptureConfig {
    public final int mWidth;
    public final int mHeight;
    public final int mFrameRate;

    /**
     * @param width     采集宽度
     * @param height    采集高度
     * @param frameRate 采集帧率
     */
    public QNVideoCaptureConfig(int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    /**
     * Native code calls these getters, so keep their names and signatures unchanged.
     */
    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    @CalledByNative
    public int getFrameRate() {
        return mFrameRate;
    }
}
