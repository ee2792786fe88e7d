/*
 * Tells audio tracks apart from video tracks.
 */
package com.qiniu.droid.rtc;

public enum QNTrackKind {
    AUDIO, VIDEO
}
