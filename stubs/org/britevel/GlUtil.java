// Stand-in for the WebRTC-style GlUtil: texture creation through GLES20, whose calls the host answers.
package org.britevel;

import android.opengl.GLES20;

public class GlUtil {

    /**
     * A new texture of the given target (e.g. GL_TEXTURE_2D), with linear filtering and edges
     * clamped.
     */
    public static int generateTexture(int target) {
        final int[] textureArray = new int[1];
        GLES20.glGenTextures(1, textureArray, 0);
        final int textureId = textureArray[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        checkNoGLES2Error("generateTexture");
        return textureId;
    }

    /**
     * Every error gives RuntimeException here; WebRTC gives GlOutOfMemoryException for
     * GL_OUT_OF_MEMORY.
     */
    static void checkNoGLES2Error(String message) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(message + ": GLES20 error: " + error);
        }
    }
}
