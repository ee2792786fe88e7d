/*
 * Holds the settings for a screen video track: a tag, an encoder config and a multi-profile flag.
 * Native code reads them through the annotated getters. The setters return this, so calls can be
 * chained.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNScreenVideoTrackConfig {
    public String mTag;
    /**
     * The default is 640x480 at frame rate 20 and bitrate 800, with
     * QNDegradationPreference.DEFAULT.
     */
    public QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
    public boolean mMultiProfileEnabled;

    public QNScreenVideoTrackConfig() {
        this("");
    }

    public QNScreenVideoTrackConfig(String tag) {
        this.mTag = tag;
    }

    @CalledByNative
    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * The value is stored as given, including null, and getVideoEncoderConfig then returns it to
     * native code.
     */
    public QNScreenVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        this.mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    @CalledByNative
    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    public QNScreenVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
        mMultiProfileEnabled = multiProfileEnabled;
        return this;
    }
}
