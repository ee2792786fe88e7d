package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 音乐混音状态
 */
public enum QNAudioMusicMixerState {
    /**
     * 已停止
     */
    STOPPED,
    /**
     * 混音中
     */
    MIXING,
    /**
     * 已暂停
     */
    PAUSED,
    /**
     * 播放完成
     */
    COMPLETED;

    /**
     * The native index is the ordinal; an index out of range throws.
     */
    @CalledByNative("QNAudioMusicMixerState")
    public static QNAudioMusicMixerState fromNativeIndex(int nativeIndex) {
        // The mapping depends on the declaration order: 0 is STOPPED and 2 is PAUSED. Reordering
        // or inserting constants changes what native indexes mean.
        return values()[nativeIndex];
    }
}
