/*
 * Shared OpenGL ES 2.0 helpers: an identity matrix, error checking with logging, and direct
 * buffers built from float arrays.
 */
package rtc.droid.util;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {

  public static final float[] IDENTITY_MATRIX = new float[16];

  static {
    Matrix.setIdentityM(IDENTITY_MATRIX, 0);
  }

  public static Object LOCK = new Object();

  /**
   * Reads one pending GL error; returns false and logs its hex code if there was one.
   */
  public static boolean checkGlError(String op) {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      RtcLogger.error("GlUtil", op + ": glError 0x" + Integer.toHexString(error));
      return false;
    }
    return true;
  }

  /**
   * Direct, native-order buffer of 4 bytes per float, rewound to 0 so GL reads from the first
   * value.
   */
  public static FloatBuffer createFloatBuffer(float[] coords) {
    ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    fb.put(coords);
    fb.position(0);
    return fb;
  }

}
