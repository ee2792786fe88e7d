/*
 * Native code calls this listener when a track's video profile or mute state changes. Both methods
 * do nothing by default, so an implementation overrides only the ones it needs.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public interface QNTrackInfoChangedListener {
    @CalledByNative
    default void onVideoProfileChanged(QNTrackProfile profile) {
    }

    @CalledByNative
    default void onMuteStateChanged(boolean isMuted) {
    }
}
