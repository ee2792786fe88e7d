// Stand-in for the WebRTC-style RendererCommon: the renderer callback and drawer types, and the conversions between android.graphics.Matrix and a 4x4 GL matrix.
package org.britevel;

import android.graphics.Matrix;

public class RendererCommon {

    /**
     * Renderer callbacks; the tree only passes them along, so none are declared.
     */
    public interface RendererEvents {
    }

    /**
     * Draws frames for a renderer; only its release is called.
     */
    public interface GlDrawer {
        void release();
    }

    /**
     * The 3x3 matrix maps (x, y, 1) to (a x + b y + c, d x + e y + f, g x + h y + i), its values
     * row by row being [a b c, d e f, g h i]. The same map on (x, y, z, w) with z passed through
     * is the 4x4 matrix [a b 0 c, d e 0 f, 0 0 1 0, g h 0 i], returned in GL's column-major order.
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8],
        };
    }

    /**
     * The inverse of convertMatrixFromAndroidGraphicsMatrix: the third row and column of the
     * column-major 4x4 matrix are dropped.
     */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] v = {
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(v);
        return matrix;
    }
}
