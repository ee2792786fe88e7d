/*
 * Carries one video frame, either as an NV21 byte buffer or as a texture. Each static factory sets
 * the type to match its payload and leaves the other payload field null, so consumers branch on
 * type to know which field to read.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNTexture;

/**
 * 视频数据帧的数据结构
 * type：视频数据帧的类型，支持 NV21 类型和纹理的 RGB 和 OES 形式数据
 * buffer：NV21格式数据
 * texture：RGB和OES纹理
 * width：视频画面宽度
 * height：视频画面高度
 * rotation：视频数据要旋转的角度
 * timestampNs：视频数据帧的时间戳，以纳秒为单位
 */
public class QNVideoFrame {
    public QNVideoFrameType type;
    public byte[] buffer;
    public QNTexture texture;
    public int width;
    public int height;
    public int rotation;
    public long timestampNs;

    /**
     * The caller's array is stored without copying, so later writes to it show through this frame.
     * texture stays null.
     */
    public static QNVideoFrame createFromNV21(byte[] buffer, int width, int height, int rotation, long timestampNs) {
        QNVideoFrame qnVideoFrame = new QNVideoFrame();
        qnVideoFrame.type = QNVideoFrameType.YUV_NV21;
        qnVideoFrame.buffer = buffer;
        qnVideoFrame.width = width;
        qnVideoFrame.height = height;
        qnVideoFrame.rotation = rotation;
        qnVideoFrame.timestampNs = timestampNs;
        return qnVideoFrame;
    }

    /**
     * buffer stays null. The texture must not be null, because its type is read at once.
     */
    public static QNVideoFrame createFromTextureRGB(QNTexture texture, int width, int height, int rotation, long timestampNs) {
        QNVideoFrame qnVideoFrame = new QNVideoFrame();
        // Any texture type other than RGB is recorded as TEXTURE_OES, so this factory also builds
        // OES frames.
        if (texture.type == QNTexture.TextureType.RGB) {
            qnVideoFrame.type = QNVideoFrameType.TEXTURE_RGB;
        } else {
            qnVideoFrame.type = QNVideoFrameType.TEXTURE_OES;
        }
        qnVideoFrame.texture = texture;
        qnVideoFrame.width = width;
        qnVideoFrame.height = height;
        qnVideoFrame.rotation = rotation;
        qnVideoFrame.timestampNs = timestampNs;
        return qnVideoFrame;
    }

    @Override
    public String toString() {
        // The buffer prints as the array's identity, not its contents.
        return "QNVideoFrame{" +
                "type=" + type +
                ", buffer=" + buffer +
                ", texture=" + texture +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", timestampNs=" + timestampNs +
                '}';
    }
}
