package com.qiniu.droid.rtc;

/**
 * 多音频源混音接口
 */
public interface QNAudioSourceMixer extends QNAudioFilter {

    /**
     * 创建音频源
     *
     * @param sourceID 音频源 ID
     * @return {@link QNAudioSource} 音频源
     */
    QNAudioSource createAudioSource(int sourceID);

    /**
     * 创建音频源
     *
     * @param sourceID             音频源 ID
     * @param autoPushExternalData 是否自动推送外部数据
     * @return {@link QNAudioSource} 音频源
     */
    QNAudioSource createAudioSource(int sourceID, boolean autoPushExternalData);

    /**
     * 设置音频源是否发布到远端
     *
     * @param sourceID 音频源 ID
     * @param enabled  是否发布
     */
    void setPublishEnabled(int sourceID, boolean enabled);

    /**
     * 音频源是否发布到远端
     *
     * @param sourceID 音频源 ID
     * @return 是否发布
     */
    boolean isPublishEnabled(int sourceID);

    /**
     * 设置音频源音量
     *
     * @param sourceID 音频源 ID
     * @param volume   音量
     */
    void setVolume(int sourceID, float volume);

    /**
     * 获取音频源音量
     *
     * @param sourceID 音频源 ID
     * @return 音量
     */
    float getVolume(int sourceID);

    /**
     * 设置所有音频源的音量
     *
     * @param volume 音量
     */
    void setAllSourcesVolume(float volume);

    /**
     * 向音频源推送音频帧
     *
     * @param sourceID   音频源 ID
     * @param audioFrame {@link QNAudioFrame} 音频帧
     * @return 状态码
     */
    int pushAudioFrame(int sourceID, QNAudioFrame audioFrame);
}
