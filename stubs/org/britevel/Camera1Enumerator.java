// Stand-in for the WebRTC-style Camera1Enumerator: lists the stand-in device's back and front cameras and creates camera stand-ins for them.
package org.britevel;

public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;
    private boolean needPreviewCallback;

    /**
     * captureToTexture: the capturers deliver texture frames; otherwise I420 frames.
     */
    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    /**
     * Capturers created afterwards also deliver an NV21 copy of each frame, marked for the frame
     * listener only.
     */
    public void setNeedPreviewCallback(boolean needPreviewCallback) {
        this.needPreviewCallback = needPreviewCallback;
    }

    @Override
    public String[] getDeviceNames() {
        return Camera1Capturer.DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return Camera1Capturer.isFrontFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture, needPreviewCallback);
    }
}
