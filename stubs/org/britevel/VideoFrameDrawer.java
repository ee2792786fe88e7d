// Stand-in for the WebRTC-style VideoFrameDrawer: draws nothing, since the host's GL shows no pixels.
package org.britevel;

public class VideoFrameDrawer {

    public VideoFrameDrawer() {
    }

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer) {
    }

    public void release() {
    }
}
