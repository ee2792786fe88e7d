package com.qiniu.droid.rtc;

/**
 * 本地音频 Track 接口
 */
public interface QNLocalAudioTrack extends QNLocalTrack {

    /**
     * 设置音频数据的音量值
     *
     * @param volume 音量值
     */
    void setVolume(double volume);

    /**
     * 获取音频数据的音量值
     *
     * @return 当前音频数据的音量值
     */
    float getVolumeLevel();

    /**
     * 设置音频数据回调
     *
     * @param listener {@link QNAudioFrameListener} 音频数据回调监听器
     */
    void setAudioFrameListener(QNAudioFrameListener listener);

    /**
     * 设置音频数据加密回调
     *
     * @param encryptListener {@link QNAudioEncryptListener} 音频数据加密回调监听器
     */
    void setAudioEncryptListener(QNAudioEncryptListener encryptListener);

    /**
     * 添加音频滤镜
     *
     * @return 添加结果
     */
    boolean addAudioFilter(QNAudioFilter audioFilter);

    /**
     * 移除音频滤镜
     *
     * @return 移除结果
     */
    boolean removeAudioFilter(QNAudioFilter audioFilter);
}
