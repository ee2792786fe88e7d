package com.qiniu.droid.rtc;

/**
 * 本地视频 Track 接口
 */
public interface QNLocalVideoTrack extends QNLocalTrack {

    /**
     * 设置本地预览窗口
     *
     * @param view 渲染窗口，为 null 时停止渲染
     */
    void play(QNRenderView view);

    /**
     * 发送 SEI
     *
     * @param sei         SEI 内容
     * @param repeatCount 重复发送次数
     */
    void sendSEI(String sei, int repeatCount);

    /**
     * 发送 SEI
     *
     * @param sei         SEI 内容
     * @param uuid        SEI 的 UUID
     * @param repeatCount 重复发送次数
     */
    void sendSEI(String sei, byte[] uuid, int repeatCount);

    /**
     * 发送 SEI
     *
     * @param sei         SEI 内容
     * @param repeatCount 重复发送次数
     * @return 状态码
     */
    int sendSEI(byte[] sei, int repeatCount);

    /**
     * 发送 SEI
     *
     * @param sei         SEI 内容
     * @param uuid        SEI 的 UUID
     * @param repeatCount 重复发送次数
     * @return 状态码
     */
    int sendSEI(byte[] sei, byte[] uuid, int repeatCount);

    /**
     * 设置视频编码配置
     *
     * @param config {@link QNVideoEncoderConfig} 视频编码配置
     */
    void setVideoEncoderConfig(QNVideoEncoderConfig config);

    /**
     * 设置视频数据回调
     *
     * @param listener {@link QNVideoFrameListener} 视频数据回调监听器
     */
    void setVideoFrameListener(QNVideoFrameListener listener);
}
