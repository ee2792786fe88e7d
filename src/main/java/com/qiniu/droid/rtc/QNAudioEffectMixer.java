package com.qiniu.droid.rtc;

/**
 * 音效混音接口
 */
public interface QNAudioEffectMixer extends QNAudioFilter {

    /**
     * 创建音效
     *
     * @param effectID 音效 ID，在同一混音器内唯一
     * @param filePath 音效文件路径
     * @return {@link QNAudioEffect} 音效，失败时为 null
     */
    QNAudioEffect createAudioEffect(int effectID, String filePath);

    /**
     * 设置音效是否发布到远端
     *
     * @param effectID 音效 ID
     * @param enabled  是否发布
     */
    void setPublishEnabled(int effectID, boolean enabled);

    /**
     * 音效是否发布到远端
     *
     * @param effectID 音效 ID
     * @return 是否发布
     */
    boolean isPublishEnabled(int effectID);

    /**
     * 开始播放音效
     *
     * @param effectID 音效 ID
     * @return 是否成功
     */
    boolean start(int effectID);

    /**
     * 停止播放音效
     *
     * @param effectID 音效 ID
     * @return 是否成功
     */
    boolean stop(int effectID);

    /**
     * 暂停播放音效
     *
     * @param effectID 音效 ID
     * @return 是否成功
     */
    boolean pause(int effectID);

    /**
     * 恢复播放音效
     *
     * @param effectID 音效 ID
     * @return 是否成功
     */
    boolean resume(int effectID);

    /**
     * 停止所有音效
     *
     * @return 是否成功
     */
    boolean stopAll();

    /**
     * 暂停所有音效
     *
     * @return 是否成功
     */
    boolean pauseAll();

    /**
     * 恢复所有音效
     *
     * @return 是否成功
     */
    boolean resumeAll();

    /**
     * 获取音效当前播放位置
     *
     * @param effectID 音效 ID
     * @return 当前位置，单位毫秒
     */
    long getCurrentPosition(int effectID);

    /**
     * 设置音效音量
     *
     * @param effectID 音效 ID
     * @param volume   音量
     */
    void setVolume(int effectID, float volume);

    /**
     * 获取音效音量
     *
     * @param effectID 音效 ID
     * @return 音量
     */
    float getVolume(int effectID);

    /**
     * 设置所有音效的音量
     *
     * @param volume 音量
     */
    void setAllEffectsVolume(float volume);
}
