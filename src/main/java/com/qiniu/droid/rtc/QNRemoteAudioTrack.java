package com.qiniu.droid.rtc;

/**
 * 远端音频 Track 类
 */
public interface QNRemoteAudioTrack extends QNRemoteTrack
{
    /**
     * 设置音量
     *
     * @param volume 音量大小
     */
    void setVolume(double volume);

    /**
     * 获取该音频的音量
     *
     * @return 音频音量
     */
    float getVolumeLevel();

    /**
     * 设置原始音频帧回调
     *
     * @param listener 原始音频帧监听器
     */
    void setAudioFrameListener(QNAudioFrameListener listener);

    /**
     * 设置解密监听器
     *
     * @param listener 解密监听器
     */
    void setAudioDecryptListener(QNAudioDecryptListener listener);
}
