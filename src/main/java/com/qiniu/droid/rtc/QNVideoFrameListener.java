package com.qiniu.droid.rtc;

/**
 * 视频数据回调接口
 */
public interface QNVideoFrameListener {

    /**
     * YUV 视频数据回调
     *
     * @param data        视频数据
     * @param type        {@link QNVideoFrameType} 数据格式
     * @param width       宽
     * @param height      高
     * @param rotation    旋转角度
     * @param timestampNs 时间戳，单位纳秒
     */
    void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation, long timestampNs);

    /**
     * 纹理视频数据回调
     *
     * @param textureId       纹理 ID
     * @param type            {@link QNVideoFrameType} 纹理类型
     * @param width           宽
     * @param height          高
     * @param rotation        旋转角度
     * @param timestampNs     时间戳，单位纳秒
     * @param transformMatrix 纹理变换矩阵，可在回调中修改
     * @return 处理后的纹理 ID，不处理时返回传入的 textureId
     */
    int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation, long timestampNs, float[] transformMatrix);
}
