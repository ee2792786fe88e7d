// Stand-in for the WebRTC-style reference counter of the frame buffers: counts retain/release and runs the release callback at zero.
package org.britevel;

import java.util.concurrent.atomic.AtomicInteger;

class RefCountDelegate {
    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable releaseCallback;

    /**
     * The count starts at 1 for the creator; a null callback means nothing is freed at zero.
     */
    RefCountDelegate(Runnable releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    void retain() {
        if (refCount.incrementAndGet() < 2) {
            throw new IllegalStateException("retain() called on an object with refcount < 1");
        }
    }

    void release() {
        int updated = refCount.decrementAndGet();
        if (updated < 0) {
            throw new IllegalStateException("release() called on an object with refcount < 1");
        }
        if (updated == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
