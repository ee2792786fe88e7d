/*
 * Distinguishes audio from video media; the two constants carry no data.
 */
package com.qiniu.droid.rtc;

public enum QNMediaType {

    /**
     * 音频媒体类型
     */
    AUDIO,

    /**
     * 视频媒体类型
     */
    VIDEO
}
