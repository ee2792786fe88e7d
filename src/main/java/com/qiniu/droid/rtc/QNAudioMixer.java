package com.qiniu.droid.rtc;

/**
 * Holds the tag and listener it was created with; nothing in the library drives it further.
 */
public class QNAudioMixer {
    public final String mTag;
    public final QNAudioMixerListener mListener;

    public QNAudioMixer(String tag, QNAudioMixerListener listener) {
        // Both are set once here and never changed.
        mTag = tag;
        mListener = listener;
    }
}
