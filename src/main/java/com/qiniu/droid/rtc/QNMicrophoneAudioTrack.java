package com.qiniu.droid.rtc;

/**
 * 麦克风音频 Track 接口
 */
public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {

    /**
     * 设置是否开启耳返
     *
     * @param enabled 是否开启耳返
     */
    void setEarMonitorEnabled(boolean enabled);

    /**
     * 是否已开启耳返
     *
     * @return 是否已开启耳返
     */
    boolean isEarMonitorEnabled();

    /**
     * 设置麦克风事件回调
     *
     * @param listener {@link QNMicrophoneEventListener} 麦克风事件监听器
     */
    void setMicrophoneEventListener(QNMicrophoneEventListener listener);

    /**
     * 设置耳返播放音量
     *
     * @param volume 播放音量
     */
    void setPlayingVolume(float volume);

    /**
     * 获取耳返播放音量
     *
     * @return 播放音量
     */
    float getPlayingVolume();

    /**
     * 开始麦克风录制
     *
     * @return 是否成功
     */
    boolean startRecording();

    /**
     * 停止麦克风录制
     *
     * @return 是否成功
     */
    boolean stopRecording();
}
