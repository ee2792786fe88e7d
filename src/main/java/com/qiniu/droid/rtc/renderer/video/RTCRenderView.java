/*
 * Receives video frames that native code pushes to a renderer for display.
 */
package com.qiniu.droid.rtc.renderer.video;

import org.britevel.CalledByNative;
import org.britevel.VideoFrame;

public interface RTCRenderView {

    @CalledByNative
    void onRenderFrame(VideoFrame frame);
}
