package com.qiniu.droid.rtc;

/**
 * 自定义音频 Track 接口
 */
public interface QNCustomAudioTrack extends QNLocalAudioTrack {

    /**
     * 推送自定义音频帧
     *
     * @param audioFrame {@link QNAudioFrame} 音频帧
     */
    void pushAudioFrame(QNAudioFrame audioFrame);
}
