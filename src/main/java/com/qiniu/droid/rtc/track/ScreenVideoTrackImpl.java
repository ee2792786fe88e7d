/*
 * A screen video track that reuses all local video track behaviour and adds only the screen
 * interface.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;

import org.britevel.CalledByNative;

public class ScreenVideoTrackImpl extends LocalVideoTrackImpl implements QNScreenVideoTrack {
    @CalledByNative
    public ScreenVideoTrackImpl(long nativePtr) {
        super(nativePtr);
    }
}
