// Stand-in for the WebRTC-style SurfaceViewRenderer: a real SurfaceView that draws nothing; it keeps the last frame it was given (and so its size) between init and release.
package org.britevel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final EglRenderer eglRenderer;

    public SurfaceViewRenderer(Context context) {
        super(context);
        eglRenderer = new EglRenderer("SurfaceViewRenderer");
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new EglRenderer("SurfaceViewRenderer");
    }

    /**
     * Goes through the four-argument init, with a GlRectDrawer.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, null, new GlRectDrawer());
    }

    /**
     * Frames are kept from now on; rendererEvents is not called.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, RendererCommon.GlDrawer drawer) {
        // configAttributes is ignored here, unlike WebRTC's SurfaceViewRenderer, which passes it
        // on to pick the EGL configuration.
        eglRenderer.init(sharedContext, rendererEvents, drawer);
    }

    /**
     * Lets go of the kept frame and the drawer; the view can be initialized again.
     */
    public void release() {
        eglRenderer.release();
    }

    /**
     * The renderer retains the frame until the next one or release.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    /**
     * The frame shown now (owned by the renderer, not to be released by the caller), or null
     * before the first frame and after release.
     */
    public VideoFrame getLastFrame() {
        return eglRenderer.getLastFrame();
    }
}
