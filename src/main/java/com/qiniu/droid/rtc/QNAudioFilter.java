package com.qiniu.droid.rtc;

/**
 * 音频滤镜接口，可通过 {@link QNLocalAudioTrack#addAudioFilter(QNAudioFilter)} 添加到本地音频 Track
 */
public interface QNAudioFilter {

    /**
     * 处理一帧音频数据
     *
     * @param audioFrame       {@link QNAudioFrame} 输入音频帧
     * @param resultAudioFrame {@link QNAudioFrame} 处理结果写入的音频帧
     * @return 是否处理了该帧
     */
    boolean adaptAudioFrame(QNAudioFrame audioFrame, QNAudioFrame resultAudioFrame);

    /**
     * 获取滤镜名称
     *
     * @return 滤镜名称
     */
    String getName();

    /**
     * 设置是否启用
     *
     * @param enable 是否启用
     */
    void setEnabled(boolean enable);

    /**
     * 是否已启用
     *
     * @return 是否已启用
     */
    boolean isEnabled();
}
