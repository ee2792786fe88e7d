// Stand-in for the WebRTC-style CameraVideoCapturer: a camera capturer with its controls and event handlers.
package org.britevel;

import java.util.List;

public interface CameraVideoCapturer extends VideoCapturer {

    /**
     * Camera events, called on the capture thread.
     */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        /**
         * The size of the first frame the opened camera delivers.
         */
        void onFirstFrameAvailable(Size size);

        void onCameraClosed();

        /**
         * Offers the camera's capture sizes and frame rates (frames per second). The answer
         * {sizeIndex, fpsIndex} picks the capture format from them; null, or an index outside its
         * list, keeps the requested one.
         */
        int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges);
    }

    /**
     * Result of switchCamera, called on the capture thread.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Frames and capture events go to this observer instead of the one given to initialize.
     */
    void setCaptureListener(CapturerObserver observer);

    /**
     * Returns false when the camera has no torch or is not capturing.
     */
    boolean turnLight(boolean on);

    /**
     * (x, y) is a point of a view of visibleWidth x visibleHeight showing the camera; no effect in
     * the stand-in.
     */
    void manualFocus(float x, float y, int visibleWidth, int visibleHeight);

    void setExposureCompensation(int value);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    /**
     * index is a position in getZoomRatios.
     */
    void setZoom(int index);

    /**
     * Zoom ratios as integer percentages, 100 being no zoom.
     */
    List<Integer> getZoomRatios();

    void setMirror(boolean mirror);

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
