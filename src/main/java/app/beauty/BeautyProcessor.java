package app.beauty;

import android.content.Context;

import com.qiniu.droid.beauty.JNIControl;

/**
 * 美颜处理类
 * 通过调用 setBeautify，setWhiten 和 setRedden 调整美颜参数
 */

public final class BeautyProcessor {
    public int mSurfaceId = -1;
    public int mOutputTexture;
    public boolean mInited = false;

    /**
     * 创建美颜预览画面，此处设置 GLES 版本
     *
     * @param context    Context 上下文
     * @param glVersion  OpenGL 版本, 3 使用 GLES 3，其他使用 GLES 2
     * @param surfaceId 当前 Surface 对象的纹理 Id
     */
    public void createSurface(Context context, int glVersion, int surfaceId) {
        // Set before the check so release() calls reInit even when surface creation was skipped.
        mInited = true;
        // mSurfaceId is never assigned here, so the GLES setup runs unless a caller has set the
        // field away from -1; release() resets it to -1.
        if (mSurfaceId == -1) {
            if (glVersion == 3) {
                JNIControl.setGLES(3);
            } else {
                JNIControl.setGLES(2);
            }

            JNIControl.onSurfaceCreated(context, surfaceId);
        }
    }

    /**
     * onSurfaceChanged 时需要调用此方法
     * @param context Context 上下文
     * @param width 宽
     * @param height 高
     */
    public void resizeSurface(Context context, int width, int height) {
        JNIControl.onSurfaceChanged(width, height);
        // The output texture is fetched after onSurfaceChanged so it matches the new size.
        mOutputTexture = JNIControl.getOutputTexture();
        JNIControl.setCurrentDirection(1);
    }

    /**
     * 释放美颜资源
     */
    public void release() {
        // reInit only runs after createSurface has been called at least once since the last
        // release.
        if (mInited) {
            JNIControl.reInit();
        }
        mInited = false;
        mSurfaceId = -1;
    }

    /**
     * 设置输入纹理并调用 processThrough 处理当前帧
     */
    public void processTexture(int textureId, int width , int height, int outputTextureId) {
        JNIControl.setSurfaceTextureID(textureId);
        // The same width and height are passed as both input and output size.
        JNIControl.processThrough(0, width, height, width, height, outputTextureId);
    }

    public void setPortraitDisplay(boolean isPortraitDisplay) {
        JNIControl.setIsPortraitDisplay(isPortraitDisplay);
    }

    /**
     * 调节美颜
     */
    public void setBeautify(float value) {
        JNIControl.setBeautify(value);
    }

    /**
     * 调节美白
     */
    public void setWhiten(float value) {
        JNIControl.setWhiten(value);
    }

    /**
     * 调节红润
     */
    public void setRedden(float value) {
        JNIControl.setRedden(value);
    }
}
