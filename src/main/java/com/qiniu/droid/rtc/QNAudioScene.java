package com.qiniu.droid.rtc;

/**
 * 音频场景。Native code reads the scene as the enum object, through the settings and audio mode
 * event getters.
 */
public enum QNAudioScene {
    /**
     * 默认场景
     */
    DEFAULT,
    /**
     * 语音通话场景
     */
    VOICE_CHAT,
    /**
     * 音质均衡场景
     */
    SOUND_EQUALIZE
}
