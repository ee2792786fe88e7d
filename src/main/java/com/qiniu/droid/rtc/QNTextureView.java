/*
 * A TextureView-based video render view with the same guarded init and release as QNSurfaceView:
 * init is ignored until release clears the flag. Frames from the RTCRenderView callback are passed
 * to the renderer's onFrame.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.renderer.video.RTCRenderView;

import org.britevel.EglBase;
import org.britevel.RendererCommon;
import org.britevel.TextureViewRenderer;
import org.britevel.VideoFrame;

public class QNTextureView extends TextureViewRenderer implements QNRenderView, RTCRenderView {

    public boolean mInitialized = false;

    public QNTextureView(Context context) {
        super(context);
    }

    public QNTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        // A repeated init before release returns early and drops the new arguments.
        if (mInitialized) {
            return;
        }
        // The flag is set before super.init, so an exception from super.init still leaves the view
        // marked initialized.
        mInitialized = true;
        super.init(sharedContext, rendererEvents, configAttributes, drawer);
    }

    @Override
    public void release() {
        super.release();
        // Resetting the flag after super.release lets a later init call set up the renderer again.
        mInitialized = false;
    }

    @Override
    public void onRenderFrame(VideoFrame videoFrame) {
        super.onFrame(videoFrame);
    }
}
