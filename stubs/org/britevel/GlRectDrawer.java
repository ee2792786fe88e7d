// Stand-in for the WebRTC-style GlRectDrawer: a drawer that draws nothing, since the host's GL shows no pixels.
package org.britevel;

public class GlRectDrawer implements RendererCommon.GlDrawer {

    public GlRectDrawer() {
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                        int viewportY, int viewportWidth, int viewportHeight) {
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                        int viewportY, int viewportWidth, int viewportHeight) {
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
                        int viewportY, int viewportWidth, int viewportHeight) {
    }

    @Override
    public void release() {
    }
}
