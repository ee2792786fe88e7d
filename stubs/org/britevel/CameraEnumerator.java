// Stand-in for the WebRTC-style CameraEnumerator: lists the cameras and creates a capturer for one.
package org.britevel;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
