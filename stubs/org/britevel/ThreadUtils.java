// Stand-in for the WebRTC-style ThreadUtils: runs a task on a Handler's thread and waits for it.
package org.britevel;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    /**
     * Marks an object as confined to one thread; the tree only constructs it.
     */
    public static class ThreadChecker {
    }

    /**
     * Runs the task on the handler's thread ahead of the tasks already queued there, and blocks
     * until it has finished. Interrupts do not end the wait; the interrupt flag is restored
     * afterwards. On the handler's own thread the task runs at once. A failure in the task is
     * thrown again in the caller.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runner) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runner.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        boolean posted = handler.postAtFrontOfQueue(() -> {
            try {
                runner.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // A handler whose looper has quit drops the task, which would leave the caller waiting
        // for ever.
        if (!posted) {
            throw new IllegalStateException("Handler thread is not running: " + handler.getLooper().getThread().getName());
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new RuntimeException("Task failed on " + handler.getLooper().getThread().getName(), failure[0]);
        }
    }
}
