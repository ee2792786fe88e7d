/*
 * Holds the stream ID and URL of a live stream, which native code reads through the annotated
 * getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 直播流的相关配置
 */
public class QNLiveStreamingConfig {

    public String mStreamID;
    public String mUrl;

    @CalledByNative
    public String getStreamID() {
        return mStreamID;
    }

    public void setStreamID(String streamID) {
        mStreamID = streamID;
    }

    @CalledByNative
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
