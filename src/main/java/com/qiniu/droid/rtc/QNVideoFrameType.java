/*
 * Marks which payload a QNVideoFrame carries: NV21 bytes, an RGB texture or an OES texture.
 */
package com.qiniu.droid.rtc;

public enum QNVideoFrameType {
    YUV_NV21,
    TEXTURE_RGB,
    TEXTURE_OES
}
