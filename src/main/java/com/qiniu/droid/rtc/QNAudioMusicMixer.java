package com.qiniu.droid.rtc;

/**
 * 音乐混音接口
 */
public interface QNAudioMusicMixer extends QNAudioFilter {

    /**
     * 设置音乐是否发布到远端
     *
     * @param enabled 是否发布
     */
    void setPublishEnabled(boolean enabled);

    /**
     * 音乐是否发布到远端
     *
     * @return 是否发布
     */
    boolean isPublishEnabled();

    /**
     * 开始混音
     *
     * @return 是否成功
     */
    boolean start();

    /**
     * 开始混音
     *
     * @param loopCount 循环次数
     * @return 是否成功
     */
    boolean start(int loopCount);

    /**
     * 停止混音
     *
     * @return 是否成功
     */
    boolean stop();

    /**
     * 暂停混音
     *
     * @return 是否成功
     */
    boolean pause();

    /**
     * 恢复混音
     *
     * @return 是否成功
     */
    boolean resume();

    /**
     * 跳转到指定位置
     *
     * @param timeMs 位置，单位毫秒
     * @return 是否成功
     */
    boolean seekTo(long timeMs);

    /**
     * 设置混音音量
     *
     * @param volume 音量
     */
    void setMixingVolume(float volume);

    /**
     * 获取混音音量
     *
     * @return 音量
     */
    float getMixingVolume();

    /**
     * 设置音乐音量
     *
     * @param volume 音量
     */
    void setMusicVolume(float volume);

    /**
     * 获取音乐音量
     *
     * @return 音量
     */
    float getMusicVolume();

    /**
     * 设置开始位置
     *
     * @param timeMs 开始位置，单位毫秒
     */
    void setStartPosition(long timeMs);

    /**
     * 获取开始位置
     *
     * @return 开始位置，单位毫秒
     */
    long getStartPosition();

    /**
     * 获取当前混音位置
     *
     * @return 当前位置，单位毫秒
     */
    long getCurrentPosition();
}
