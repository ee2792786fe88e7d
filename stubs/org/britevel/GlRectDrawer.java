// Stand-in for the WebRTC-style GlRectDrawer: a drawer that draws nothing, since the host's GL shows no pixels.
package org.britevel;

public class GlRectDrawer implements RendererCommon.GlDrawer {

    public GlRectDrawer() {
    }

    @Override
    public void release() {
    }
}
