// Stand-in for the WebRTC-style EglBase: an EGL context holder that keeps one context handle for others to share; nothing is drawn.
package org.britevel;

public class EglBase {

    /**
     * A handle to an EGL context that others share.
     */
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    /**
     * The stand-in holds no EGL objects, so there is nothing to free.
     */
    public void release() {
    }
}
