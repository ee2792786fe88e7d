// Stand-in for the WebRTC-style Camera1Capturer: a camera device stand-in (a back and a front camera) that delivers frames of the requested size and rate, mirrored on request; only the back one has a torch.
package org.britevel;

import android.content.Context;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Camera1Capturer extends DeviceCapturer implements CameraVideoCapturer {
    static final String[] DEVICE_NAMES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270",
    };
    private static final boolean[] FRONT_FACING = {false, true};
    private static final int[] SENSOR_ORIENTATION = {90, 270};
    private static final boolean[] HAS_TORCH = {true, false};
    private static final int[][] ZOOM_RATIOS = {{100, 150, 200, 300, 400}, {100, 150, 200}};
    private static final int MIN_EXPOSURE_COMPENSATION = -12;
    private static final int MAX_EXPOSURE_COMPENSATION = 12;
    private static final int[][] CAPTURE_SIZES = {
            {1920, 1080}, {1280, 720}, {960, 540}, {640, 480}, {640, 360}, {480, 360}, {320, 240},
    };
    private static final Integer[] FRAMERATES = {15, 20, 24, 30};

    private final CameraEventsHandler eventsHandler;
    private final boolean captureToTexture;
    private final boolean needPreviewCallback;
    private volatile String deviceName;
    private volatile CapturerObserver captureListener;
    private volatile boolean mirror;
    private int frameRotation;
    private boolean firstFrame;

    /**
     * captureToTexture gives texture frames over the capture helper's OES texture, otherwise I420
     * frames; needPreviewCallback adds, for each frame, an NV21 copy marked for the frame
     * listener only.
     */
    Camera1Capturer(String deviceName, CameraEventsHandler eventsHandler, boolean captureToTexture,
                    boolean needPreviewCallback) {
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
        this.needPreviewCallback = needPreviewCallback;
    }

    static int indexOf(String deviceName) {
        int index = Arrays.asList(DEVICE_NAMES).indexOf(deviceName);
        if (index < 0) {
            throw new IllegalArgumentException("No such camera: " + deviceName);
        }
        return index;
    }

    static boolean isFrontFacing(String deviceName) {
        return FRONT_FACING[indexOf(deviceName)];
    }

    @Override
    public void setCaptureListener(CapturerObserver observer) {
        captureListener = observer;
    }

    @Override
    CapturerObserver observer() {
        CapturerObserver listener = captureListener;
        return listener != null ? listener : super.observer();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Opening the device: the events handler may pick the capture format, and frames get the
     * rotation of the sensor against the display.
     */
    @Override
    void onOpen() {
        firstFrame = true;
        eventsHandler.onCameraOpening(deviceName);
        List<Size> sizes = new ArrayList<>();
        for (int[] size : CAPTURE_SIZES) {
            sizes.add(new Size(size[0], size[1]));
        }
        int[] choice = eventsHandler.onCameraOpened(sizes, new ArrayList<>(Arrays.asList(FRAMERATES)));
        if (choice != null && choice.length > 0 && choice[0] >= 0 && choice[0] < sizes.size()) {
            width = sizes.get(choice[0]).width;
            height = sizes.get(choice[0]).height;
        }
        if (choice != null && choice.length > 1 && choice[1] >= 0 && choice[1] < FRAMERATES.length) {
            framerate = FRAMERATES[choice[1]];
        }
        frameRotation = frameOrientation();
    }

    @Override
    void onClose() {
        eventsHandler.onCameraClosed();
    }

    /**
     * The back camera's sensor turns against the display rotation, the front one with it.
     */
    private int frameOrientation() {
        int displayRotation;
        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                displayRotation = 90;
                break;
            case Surface.ROTATION_180:
                displayRotation = 180;
                break;
            case Surface.ROTATION_270:
                displayRotation = 270;
                break;
            default:
                displayRotation = 0;
                break;
        }
        int index = indexOf(deviceName);
        if (!FRONT_FACING[index]) {
            displayRotation = 360 - displayRotation;
        }
        return (SENSOR_ORIENTATION[index] + displayRotation) % 360;
    }

    @Override
    void deliverFrame(long timestampNs, long frameIndex) {
        if (firstFrame) {
            firstFrame = false;
            eventsHandler.onFirstFrameAvailable(new Size(width, height));
        }
        VideoFrame.Buffer buffer;
        if (captureToTexture) {
            Matrix transformMatrix = new Matrix();
            if (mirror) {
                // Flips texture x around the centre: x becomes 1 - x.
                transformMatrix.preTranslate(0.5f, 0.5f);
                transformMatrix.preScale(-1f, 1f);
                transformMatrix.preTranslate(-0.5f, -0.5f);
            }
            buffer = surfaceTextureHelper.createTextureBuffer(width, height, transformMatrix);
        } else {
            buffer = paintI420(frameIndex);
        }
        deliver(new VideoFrame(buffer, frameRotation, timestampNs));
        if (needPreviewCallback) {
            deliver(new VideoFrame(new NV21Buffer(paintNv21(frameIndex), width, height, null), frameRotation,
                    timestampNs, true));
        }
    }

    /**
     * The picture as NV21: the Y plane, then a V,U pair per 2x2 block.
     */
    private byte[] paintNv21(long frameIndex) {
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] data = new byte[width * height + 2 * chromaSize];
        paintLuma(ByteBuffer.wrap(data), width, frameIndex);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }

    @Override
    public boolean turnLight(boolean on) {
        return isCapturing() && HAS_TORCH[indexOf(deviceName)];
    }

    @Override
    public void manualFocus(float x, float y, int visibleWidth, int visibleHeight) {
    }

    @Override
    public void setExposureCompensation(int value) {
    }

    @Override
    public int getMaxExposureCompensation() {
        return MAX_EXPOSURE_COMPENSATION;
    }

    @Override
    public int getMinExposureCompensation() {
        return MIN_EXPOSURE_COMPENSATION;
    }

    @Override
    public void setZoom(int index) {
    }

    @Override
    public List<Integer> getZoomRatios() {
        List<Integer> ratios = new ArrayList<>();
        for (int ratio : ZOOM_RATIOS[indexOf(deviceName)]) {
            ratios.add(ratio);
        }
        return ratios;
    }

    /**
     * Mirrors the texture frames from the next frame on.
     */
    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * On the capture thread: closes this camera and opens the next one of DEVICE_NAMES, which
     * keeps the running capture; the handler is told which side is now in use.
     */
    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        surfaceTextureHelper.getHandler().post(() -> {
            Object run = renewSession();
            if (run == null) {
                switchEventsHandler.onCameraSwitchError("Camera is not running.");
                return;
            }
            onClose();
            deviceName = DEVICE_NAMES[(indexOf(deviceName) + 1) % DEVICE_NAMES.length];
            onOpen();
            switchEventsHandler.onCameraSwitchDone(isFrontFacing(deviceName));
            deliverFrames(run, SystemClock.uptimeMillis(), SystemClock.elapsedRealtimeNanos());
        });
    }
}
