// Stand-in for the beauty library's Java binding: keeps the output texture at the size it is given; draws nothing.
package com.qiniu.droid.beauty;

import android.content.Context;
import android.opengl.GLES20;

public class JNIControl {
    private static int width;
    private static int height;
    private static int outputTexture;

    public static void setGLES(int version) {
    }

    public static void onSurfaceCreated(Context context, int surfaceId) {
    }

    /**
     * (Re)allocates the output texture at the new size; the id stays the same across sizes.
     */
    public static void onSurfaceChanged(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        if (outputTexture == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            outputTexture = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public static int getOutputTexture() {
        return outputTexture;
    }

    public static void setCurrentDirection(int newDirection) {
    }

    /**
     * Drops the output texture; onSurfaceChanged makes a new one.
     */
    public static void reInit() {
        if (outputTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
            outputTexture = 0;
        }
        width = 0;
        height = 0;
    }

    public static void setSurfaceTextureID(int textureId) {
    }

    public static void processThrough(int mode, int inWidth, int inHeight, int outWidth, int outHeight,
                                      int targetTextureId) {
    }

    public static void setIsPortraitDisplay(boolean portrait) {
    }

    public static void setBeautify(float value) {
    }

    public static void setWhiten(float value) {
    }

    public static void setRedden(float value) {
    }
}
