package com.qiniu.droid.rtc;

public enum QNSourceType {
    /**
     * The first three constants are video sources, the last two audio.
     */
    VIDEO_CAMERA, // 视频-相机
    VIDEO_SCREEN, // 视频-屏幕
    VIDEO_EXTERNAL, // 视频-外部输入
    AUDIO_MICROPHONE, // 音频-麦克风
    AUDIO_EXTERNAL // 音频-外部输入
}
