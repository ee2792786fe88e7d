// Stand-in for the WebRTC-style VideoSink: takes video frames.
package org.britevel;

public interface VideoSink {
    /**
     * The frame stays the caller's; a sink that keeps it must retain it.
     */
    void onFrame(VideoFrame frame);
}
