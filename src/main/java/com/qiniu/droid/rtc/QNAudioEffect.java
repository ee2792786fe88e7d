package com.qiniu.droid.rtc;

/**
 * 音效接口，由 {@link QNAudioEffectMixer#createAudioEffect(int, String)} 创建
 */
public interface QNAudioEffect {

    /**
     * 获取音效 ID
     *
     * @return 音效 ID
     */
    int getID();

    /**
     * 获取音效文件路径
     *
     * @return 文件路径
     */
    String getFilePath();

    /**
     * 设置开始位置
     *
     * @param startPosition 开始位置，单位毫秒
     */
    void setStartPosition(long startPosition);

    /**
     * 获取开始位置
     *
     * @return 开始位置，单位毫秒
     */
    long getStartPosition();

    /**
     * 设置循环次数
     *
     * @param loopCount 循环次数
     */
    void setLoopCount(int loopCount);

    /**
     * 获取循环次数
     *
     * @return 循环次数
     */
    int getLoopCount();
}
