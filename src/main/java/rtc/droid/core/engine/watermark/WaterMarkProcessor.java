/*
 * Draws a watermark bitmap on top of the current GL framebuffer as a single textured quad.
 * setWatermark stores the parameters and flags a change. drawWatermark builds vertex and texture
 * matrices from the frame size, the rotation and the flip state read from transformMatrix, then
 * creates the shader and texture on first use. It re-uploads the bitmap only while the change flag
 * is set, and draws with premultiplied-alpha blending. Every GLES call needs a current GL context
 * on the calling thread. release frees the shader, the texture and the cached bitmap copy.
 */
package rtc.droid.core.engine.watermark;

import rtc.droid.util.DeviceUtils;
import rtc.droid.util.RtcLogger;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.britevel.GlShader;
import org.britevel.GlUtil;
import org.britevel.RendererCommon;

public class WaterMarkProcessor {

    public QNVideoWaterMark mWatermarkParam;

    public GlShader mShader;

    /**
     * Corners of the full clip-space square in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    public final FloatBuffer mVertexBuffer = rtc.droid.util.GlUtil.createFloatBuffer(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F});
    /**
     * Texture coordinates matching those corners one for one, covering the whole texture.
     */
    public final FloatBuffer mTextureCoordBuffer = rtc.droid.util.GlUtil.createFloatBuffer(new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F});
    public int mPositionLocation;
    public int mVexMatrixLocation;
    public int mTexMatrixLocation;
    public int mTextureCoordLocation;
    public int mOpacityLocation;
    public int mTextureLocation;
    /**
     * Private copy of the last uploaded image; uploadWatermarkTexture compares against it to skip
     * identical uploads.
     */
    public Bitmap mLastBitmap;
    public int mWatermarkTexture;

    /**
     * Volatile, so a change set from another thread is seen by the drawing thread.
     */
    public volatile boolean mHasSettingsChanged = false;

    public void setWatermark(QNVideoWaterMark watermarkParam) {
        mWatermarkParam = watermarkParam;
        mHasSettingsChanged = true;
    }


    public void setSettingsChanged(boolean changed) {
        mHasSettingsChanged = changed;
    }

    public boolean isWatermarkValid() {
        return mWatermarkParam != null && mWatermarkParam.isValidate();
    }

    public void drawWatermark(int width, int height, int rotation, Matrix transformMatrix) {
        if (mWatermarkParam == null) {
            return;
        }

        // The flip flags are read from the scale entries of the caller's transform matrix.
        Matrix vexMatrix = createVertexMatrix(width, height, rotation, isVFlipped(transformMatrix), isHFlipped(transformMatrix));
        Matrix texMatrix = createTextureMatrix(rotation, isVFlipped(transformMatrix), isHFlipped(transformMatrix));
        // setupShader must run before any upload, because on the first call it also creates
        // mWatermarkTexture.
        setupShader(vexMatrix, texMatrix);

        if (mHasSettingsChanged) {
            if (isRotatedSideways(rotation)) {
                // A sideways frame asks for a bitmap with width and height swapped, for example
                // 720x1280 instead of 1280x720 at rotation 90. On failure the flag stays set, so
                // the next frame retries.
                if (!uploadWatermarkTexture(height, width)) {     //if swapWidthAndHeight
                    return;
                }
            } else {
                if (!uploadWatermarkTexture(width, height)) {
                    return;
                }
            }
            mHasSettingsChanged = false;
        }

        rtc.droid.util.GlUtil.checkGlError("draw start");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWatermarkTexture);
        GLES20.glUniform1i(mTextureLocation, 0); //bind texture id
        rtc.droid.util.GlUtil.checkGlError("bind texture.");

        GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
        // Color becomes src + dst × (1 − srcAlpha), which treats the shader output as
        // premultiplied. Destination alpha is replaced by the source alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO);
        GLES20.glEnable(GLES20.GL_BLEND);

        // Four strip vertices form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        rtc.droid.util.GlUtil.checkGlError("Draw watermark");

        // Blend state and texture binding are restored so they do not leak into later drawing on
        // the same context.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }

    public void release() {
        if (mShader != null) {
            mShader.release();
            mShader = null;
        }
        // GL texture names are positive, so 0 means none was created.
        if (mWatermarkTexture > 0) {
            int[] wmts = new int[]{mWatermarkTexture};
            GLES20.glDeleteTextures(1, wmts, 0);
            mWatermarkTexture = 0;
        }

        if (mLastBitmap != null && !mLastBitmap.isRecycled()) {
            mLastBitmap.recycle();
            mLastBitmap = null;
        }
        RtcLogger.debug("RTCWaterMarkProcessor", "release()");
    }

    // maps the full-screen quad onto the watermark's position and size inside the frame
    public final Matrix createVertexMatrix(int frameWidth, int frameHeight, int rotation,
                     boolean isVFlipped, boolean isHFlipped) {
        float watermarkX = mWatermarkParam.getX();
        float watermarkY = mWatermarkParam.getY();
        int watermarkWidth = mWatermarkParam.getWidth();
        int watermarkHeight = mWatermarkParam.getHeight();
        float watermarkRelativeSize = mWatermarkParam.getRelativeSize();

        Matrix matrix = new Matrix();

        // For a 720x1280 frame, a 180x64 watermark and rotation 0, scaleX = 180/720 = 0.25 and
        // scaleY = 64/1280 = 0.05. Sideways rotations pair the watermark height with the frame
        // height instead.
        float scaleX = (isRotatedSideways(rotation) ? watermarkHeight * 1.0F / frameHeight : watermarkWidth * 1.0F / frameWidth);
        float scaleY = (isRotatedSideways(rotation) ? watermarkWidth * 1.0F / frameWidth : watermarkHeight * 1.0F / frameHeight);

        // A relative size of zero or below leaves the computed scale as it is.
        if (watermarkRelativeSize > 0) {
            scaleX *= watermarkRelativeSize;
            scaleY *= watermarkRelativeSize;
        }
        // anchor the quad at the top-left corner, then shrink it to the watermark size
        matrix.preTranslate(-(1.0f - scaleX), 1.0f - scaleY);
        matrix.preScale(scaleX, scaleY);

        // Later preTranslates act before the scale, so each offset is divided by the scale to land
        // at 2·offset clip units. A watermarkX of 0.1 therefore moves the quad by 0.2 clip units,
        // which is 10% of the frame width.
        float scaleWT = 1.0f / scaleX;
        float scaleHT = 1.0f / scaleY;

        if (rotation == 90) {
            if (isVFlipped) {
                matrix.preTranslate(2 * watermarkY * scaleWT, -2 * watermarkX * scaleHT);//相对坐标系x,y轴交换
            } else {
                // First moves the quad from the top edge to the bottom edge, −2(1 − scaleY) in
                // clip units, so the watermarkX offset then grows upward.
                matrix.preTranslate(0, -2 * (1.0f - scaleY) * scaleHT);
                matrix.preTranslate(2 * watermarkY * scaleWT, 2 * watermarkX * scaleHT);
            }
        } else if (rotation == 270) {
            if (isVFlipped)
            {
                // For 270 with a vertical flip, the quad is moved to the bottom-right corner
                // before the swapped offsets are applied.
                matrix.preTranslate(2 * (1.0f - scaleX) * scaleWT, -2 * (1.0f - scaleY) * scaleHT);
                matrix.preTranslate(-2 * watermarkY * scaleWT, 2 * watermarkX * scaleHT);
            } else {
                // Without the flip, the quad is moved only to the right edge, and the offsets
                // point left and down.
                matrix.preTranslate(2 * (1.0f - scaleX) * scaleWT, 0);
                matrix.preTranslate(-2 * watermarkY * scaleWT, -2 * watermarkX * scaleHT);
            }
        } else {
            // x and y hold the direction signs of the offset
            float r = 1.0f, x = r, y = -r;
            // A vertical flip moves the anchor to the bottom edge and makes the y offset grow
            // upward.
            if (isVFlipped) {
                matrix.preTranslate(0, -2 * (1.0f - scaleY) * scaleHT);
                y = r;
            }
            // A horizontal flip moves the anchor to the right edge and makes the x offset grow
            // leftward.
            if (isHFlipped) {
                matrix.preTranslate(2 * (1.0f - scaleX) * scaleWT, 0);
                x = -r;
            }
            // Every rotation other than 90 and 270 takes this branch, including 180.
            matrix.preTranslate(2 * x * watermarkX * scaleWT, 2 * y * watermarkY * scaleHT);
        }

        return matrix;

    }

    // texture coordinate transform: rotates around the center and applies the flips
    public final Matrix createTextureMatrix(int rotationInDegrees, boolean isVFlipped,
                     boolean isHFlipped) {
        // Read last-first: shift the centre to the origin, flip, rotate, then shift back, so every
        // change pivots around (0.5, 0.5).
        Matrix transformationMatrix = new Matrix();
        transformationMatrix.preTranslate(0.5F, 0.5F);
        transformationMatrix.preRotate(rotationInDegrees % 360);
        // glTexImage2D places the bitmap's top row at t = 0, while the quad's top vertices carry t
        // = 1. This y flip keeps the image upright; a frame that is already flipped vertically
        // skips it.
        if (!isVFlipped) {
            transformationMatrix.preScale(1.0F, -1.0F);
        }

        if (isHFlipped) {
            transformationMatrix.preScale(-1.0F, 1.0F);
        }

        transformationMatrix.preTranslate(-0.5F, -0.5F);
        return transformationMatrix;
    }

    public final void setupShader(Matrix vertexMatrix, Matrix textureMatrix) {
        // Shader, locations and texture are created once, on the first draw, and again after
        // release. A texture created after release has no image until the next upload, which runs
        // only while mHasSettingsChanged is set.
        if (mShader == null) {
            mShader = new GlShader(
                    "uniform mat4 tex_mat;\n" +
                            "uniform mat4 vex_mat;\n" +
                            "attribute vec4 aPosition;\n" +
                            "attribute vec4 aTextureCoord;\n" +
                            "varying vec2 vTextureCoord;\n" + "\n" +
                            "void main() {\n" +
                            "    gl_Position = vex_mat *aPosition;\n" +
                            "    vTextureCoord = (tex_mat * aTextureCoord).xy;\n" +
                            "}\n",
                    "precision mediump float;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "uniform sampler2D uTexture;\n" +
                            "uniform float uOpacity;\n" + "\n" +
                            "void main() {\n" +
                            "    gl_FragColor = texture2D(uTexture, vTextureCoord) * uOpacity;\n" +
                            "}\n");

            mTextureLocation = mShader.getUniformLocation("uTexture");
            mOpacityLocation = mShader.getUniformLocation("uOpacity");

            mPositionLocation = mShader.getAttribLocation("aPosition");
            mVexMatrixLocation = mShader.getUniformLocation("vex_mat");
            mTexMatrixLocation = mShader.getUniformLocation("tex_mat");
            mTextureCoordLocation = mShader.getAttribLocation("aTextureCoord");

            mWatermarkTexture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        mShader.useProgram();
        // Maps alpha 0–255 to 0–1, for example 128 to about 0.502. The shader multiplies all four
        // channels by it, matching the premultiplied blend.
        GLES20.glUniform1f(mOpacityLocation, (float) mWatermarkParam.getAlpha() / 255);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureMatrix), 0);

        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glUniformMatrix4fv(mVexMatrixLocation, 1, false, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(vertexMatrix), 0);
        // Two floats per vertex, tightly packed, so the stride is 0.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureCoordBuffer);
    }

    public final boolean uploadWatermarkTexture(int srcWidth, int srcHeight) {
        if (mWatermarkParam == null) {
            RtcLogger.warn("RTCWaterMarkProcessor", "no settings for watermarkTexture");
            return false;
        }

        Bitmap bitmap;
        if ((bitmap = mWatermarkParam.getWatermarkBitmap(srcWidth, srcHeight)) == null) {
            RtcLogger.warn("RTCWaterMarkProcessor", "no resources for watermarkTexture");
            return false;
        }

        //do not upload same bitmap
        if (mLastBitmap == null || !bitmap.sameAs(mLastBitmap)) {  //before uploading, check uploaded.
            if (mLastBitmap != null && !mLastBitmap.isRecycled()) {
                mLastBitmap.recycle();
            }
            // A copy is kept because the fetched bitmap is recycled below; sameAs compares pixels
            // against this copy on the next call.
            mLastBitmap = bitmap.copy(bitmap.getConfig(), false);  //mark mLastBitmap as uploaded

            ByteBuffer bitmapBuffer = DeviceUtils.bitmapToBuffer(bitmap);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWatermarkTexture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bitmapBuffer);

            rtc.droid.util.GlUtil.checkGlError("upload image");
            RtcLogger.info("RTCWaterMarkProcessor", "upload " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        // The fetched bitmap is recycled on every successful call, whether it was uploaded or not.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return true;
    }

    public final boolean isRotatedSideways(int rotation) {
        // Java's % keeps the sign: 450 gives 90, which counts as sideways, but −90 stays −90,
        // which does not.
        int normalizedRotation = rotation % 360;
        return normalizedRotation == 90 || normalizedRotation == 270;
    }

    public final boolean isVFlipped(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // values[4] is the y scale entry; only exactly −1 counts as a flip, so −0.5 does not.
        return values[4] == -1;
    }

    public final boolean isHFlipped(Matrix texMatrix) {
        float[] values = new float[9];
        texMatrix.getValues(values);
        // values[0] is the x scale entry, tested the same way.
        return values[0] == -1;
    }
}
