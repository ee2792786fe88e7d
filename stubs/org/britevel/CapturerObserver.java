// Stand-in for the WebRTC-style CapturerObserver: what a capturer reports to its source.
package org.britevel;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /**
     * Called on the capture thread while capture stops, before onCapturerStopped.
     */
    void onCapturerStoppedInCapturerThread();

    /**
     * The frame stays the capturer's; it is released after this returns.
     */
    void onFrameCaptured(VideoFrame frame);
}
