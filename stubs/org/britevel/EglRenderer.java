// Stand-in for the WebRTC-style EglRenderer: the state both renderer views share; it keeps the last frame (retained until the next one or release).
package org.britevel;

class EglRenderer {
    private final String name;
    private final Object lock = new Object();
    private boolean initialized;
    private RendererCommon.GlDrawer drawer;
    private VideoFrame lastFrame;

    EglRenderer(String name) {
        this.name = name;
    }

    /**
     * Unlike WebRTC, which starts a render thread and EGL context here, this stub only stores the
     * drawer.
     */
    void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
              RendererCommon.GlDrawer drawer) {
        synchronized (lock) {
            initialized = true;
            this.drawer = drawer;
        }
    }

    /**
     * Keeps the frame in place of the previous one; frames before init or after release are
     * dropped.
     */
    void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (!initialized) {
                Logging.d(name, "Dropping frame: not initialized or already released");
                return;
            }
            frame.retain();
            if (lastFrame != null) {
                lastFrame.release();
            }
            lastFrame = frame;
        }
    }

    VideoFrame getLastFrame() {
        synchronized (lock) {
            return lastFrame;
        }
    }

    /**
     * Drops the kept frame and the drawer; init may be called again afterwards.
     */
    void release() {
        synchronized (lock) {
            if (!initialized) {
                return;
            }
            initialized = false;
            if (lastFrame != null) {
                lastFrame.release();
                lastFrame = null;
            }
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }
        }
    }
}
