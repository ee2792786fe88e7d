// Stand-in for the WebRTC-style SurfaceTextureHelper: its capture thread and Handler are real; its OES texture is an id from the host's GL, into which nothing is drawn.
package org.britevel;

import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final YuvConverter yuvConverter = new YuvConverter();
    private int oesTextureId;

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Starts a thread named threadName; capture work and frames run on its Handler. The shared
     * EGL context is not needed by the stand-in.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * On the helper's thread, ahead of queued tasks: frees the texture and converter and ends the
     * thread. Returns when that is done; tasks still queued are dropped.
     */
    public void dispose() {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            if (oesTextureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                oesTextureId = 0;
            }
            yuvConverter.release();
            thread.quit();
        });
    }

    /**
     * On the helper's thread: a frame buffer over the helper's OES texture, the way a camera
     * writing into the texture hands out its frames. The texture is created on first use.
     */
    VideoFrame.TextureBuffer createTextureBuffer(int width, int height, Matrix transformMatrix) {
        if (oesTextureId == 0) {
            oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        return new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES, oesTextureId, transformMatrix,
                handler, yuvConverter, null);
    }
}
