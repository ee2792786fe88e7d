// Stand-in for the WebRTC-style EglRenderer: the state both renderer views share; it keeps the last frame (retained until the next one or release) and reports first frame and size changes to the RendererEvents.
package org.britevel;

class EglRenderer {
    private final String name;
    private final Object lock = new Object();
    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.GlDrawer drawer;
    private VideoFrame lastFrame;

    EglRenderer(String name) {
        this.name = name;
    }

    void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
              RendererCommon.GlDrawer drawer) {
        synchronized (lock) {
            if (initialized) {
                throw new IllegalStateException(name + " is already initialized");
            }
            initialized = true;
            this.rendererEvents = rendererEvents;
            this.drawer = drawer;
        }
    }

    /**
     * Keeps the frame in place of the previous one; frames before init or after release are
     * dropped. Events go out after the frame is kept, on the caller's thread.
     */
    void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (lock) {
            if (!initialized) {
                Logging.d(name, "Dropping frame: not initialized or already released");
                return;
            }
            VideoFrame previous = lastFrame;
            frame.retain();
            lastFrame = frame;
            first = previous == null;
            resized = first || previous.getRotatedWidth() != frame.getRotatedWidth()
                    || previous.getRotatedHeight() != frame.getRotatedHeight()
                    || previous.getRotation() != frame.getRotation();
            if (previous != null) {
                previous.release();
            }
            events = rendererEvents;
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                        frame.getRotation());
            }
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
            rendererEvents = null;
        }
    }
}
