package com.qiniu.droid.rtc.model;

import android.os.Handler;

/**
 * 纹理对象类
 */
public class QNTexture {
    public enum TextureType {
        OES, RGB
    }

    public int id;
    public TextureType type;
    public float[] transformMatrix;
    public Handler handler;

    /**
     * 创建纹理对象
     *
     * @param id              纹理 ID
     * @param type            纹理类型
     * @param transformMatrix Texture 变换矩阵
     * @param handler         GL 处理线程
     */
    public static QNTexture create(int id, TextureType type, float[] transformMatrix, Handler handler) {
        // No argument is checked or copied. The matrix array is kept by reference, so later
        // changes by the caller show through here.
        QNTexture texture = new QNTexture();
        texture.id = id;
        texture.type = type;
        texture.transformMatrix = transformMatrix;
        texture.handler = handler;
        return texture;
    }
}
