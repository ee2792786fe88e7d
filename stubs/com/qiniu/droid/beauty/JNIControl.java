// Stand-in for the beauty library's Java binding: keeps the GL setup, sizes, levels and last frame it is given; draws nothing.
package com.qiniu.droid.beauty;

import android.content.Context;
import android.opengl.GLES20;

public class JNIControl {
    private static int glesVersion = 2;
    private static boolean surfaceCreated;
    private static int surfaceTextureId;
    private static int width;
    private static int height;
    private static int outputTexture;
    private static int direction;
    private static boolean portraitDisplay;
    private static float beautify;
    private static float whiten;
    private static float redden;
    private static int lastInputTexture;
    private static int lastTargetTexture;
    private static int lastOutputWidth;
    private static int lastOutputHeight;
    private static long processedFrames;

    public static void setGLES(int version) {
        glesVersion = version;
    }

    public static void onSurfaceCreated(Context context, int surfaceId) {
        surfaceCreated = true;
        surfaceTextureId = surfaceId;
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
        direction = newDirection;
    }

    /**
     * Drops the surface and its output texture; onSurfaceCreated starts again.
     */
    public static void reInit() {
        if (outputTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
            outputTexture = 0;
        }
        surfaceCreated = false;
        width = 0;
        height = 0;
    }

    public static void setSurfaceTextureID(int textureId) {
        surfaceTextureId = textureId;
    }

    /**
     * Takes one frame: the input texture set by setSurfaceTextureID, processed into
     * targetTextureId. Only what it was given is kept; nothing is taken before a surface exists.
     */
    public static void processThrough(int mode, int inWidth, int inHeight, int outWidth, int outHeight,
                                      int targetTextureId) {
        if (!surfaceCreated) {
            return;
        }
        lastInputTexture = surfaceTextureId;
        lastTargetTexture = targetTextureId;
        lastOutputWidth = outWidth;
        lastOutputHeight = outHeight;
        processedFrames++;
    }

    public static void setIsPortraitDisplay(boolean portrait) {
        portraitDisplay = portrait;
    }

    public static void setBeautify(float value) {
        beautify = value;
    }

    public static void setWhiten(float value) {
        whiten = value;
    }

    public static void setRedden(float value) {
        redden = value;
    }
}
