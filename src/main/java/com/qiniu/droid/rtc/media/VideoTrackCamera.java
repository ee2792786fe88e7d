/*
 * Connects a device camera to an RTC video track. createCapturer lazily builds the nested
 * CameraCapturer, and on its first startCapture that capturer picks a Camera1 device with the
 * requested facing and attaches this track as capture listener and event handler. Each captured
 * frame goes through the image replacer, the effect processor and, under lock, the app's frame
 * listener. The listener's YUV and texture callback times are summed into a processing-time event,
 * and only texture frames go on to the parent source. Camera controls do nothing, or return false,
 * 0 or null, until the capturer exists, and image replacement stops the camera and sends the
 * replacer's frames directly to the parent source.
 */
package com.qiniu.droid.rtc.media;

import app.rtc.manager.BeautyVideoProcessor;
import app.rtc.manager.RtcCore;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.texture.VideoTrackImageReplacer;
import org.britevel.Logging;
import rtc.droid.core.engine.api.TimestampRange;

import android.content.Context;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.util.ArrayList;
import java.util.List;

import org.britevel.CalledByNative;
import org.britevel.Camera1Enumerator;
import org.britevel.Camera2Enumerator;
import org.britevel.CameraEnumerator;
import org.britevel.CameraVideoCapturer;
import org.britevel.CapturerObserver;
import org.britevel.NV21Buffer;
import org.britevel.RendererCommon;
import org.britevel.Size;
import org.britevel.SurfaceTextureHelper;
import org.britevel.VideoCapturer;
import org.britevel.VideoFrame;

public class VideoTrackCamera extends RTCVideoTrackSource implements CameraVideoCapturer.CameraEventsHandler,
        VideoTrackImageReplacer.ReplaceObserver {
    private static final String TAG = "VideoTrackCamera";

    /**
     * Created only by createCapturer; each camera control below checks it for null before
     * forwarding.
     */
    public CameraCapturer cameraCapturer;
    public QNCameraFacing cameraFacing;
    public BeautyVideoProcessor effectProcessor;
    /**
     * Zoom values cached by getZooms as ratios, which are the capturer's percentages divided by
     * 100; setZoom only accepts entries of this list, so getZooms must be called first.
     */
    public List<Float> zoomRatios;
    /**
     * Remembered so that onCapturerStarted can apply it again once the camera delegate exists.
     */
    public boolean mirror = false;
    /**
     * Guards videoFrameListener, cameraEventListener and processingStats; listener callbacks run
     * while it is held, so replacing a listener waits for any callback in progress.
     */
    public final Object lock = new Object();
    /**
     * Receives capture start and stop, camera errors, replacer errors and the onCameraOpened
     * choice.
     */
    public QNCameraEventListener cameraEventListener;
    /**
     * Used as a pair of durations in milliseconds rather than timestamps: the first slot holds the
     * YUV callback time, the last the texture callback time.
     */
    public TimestampRange processingStats;

    @CalledByNative
    public VideoTrackCamera() {
        effectProcessor = new BeautyVideoProcessor(RtcCore.getAppContext());
        effectProcessor.setBeautySetting(null);
    }

    @CalledByNative
    public void init(QNCameraFacing facing) {
        this.cameraFacing = facing;
    }

    @Override
    public VideoCapturer createCapturer() {
        // Only one capturer is built per track; later calls return the same instance.
        if (cameraCapturer != null) {
            return cameraCapturer;
        }
        cameraCapturer = new CameraCapturer(cameraFacing, this, this);
        return cameraCapturer;
    }

    @Override
    @CalledByNative
    public void replaceVideoWithImage(QNImage image) {
        // Without a replacer from the parent source the image is silently dropped.
        if (imageReplacer != null) {
            imageReplacer.setReplaceImage(image);
        }
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener frameListener) {
        synchronized (lock) {
            this.videoFrameListener = frameListener;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (cameraCapturer != null) {
            cameraCapturer.dispose();
        }
        // Clearing the field makes setWaterMark, setBeauty and onFrameCaptured skip the processor
        // afterwards.
        if (effectProcessor != null) {
            effectProcessor.release();
            effectProcessor = null;
        }
    }

    @CalledByNative
    public boolean turnLightOn() {
        // Even with a capturer, turnLight returns false until startCapture has created the camera
        // delegate.
        if (cameraCapturer == null) {
            Logging.e(TAG, "turnLightOn Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(true);
    }

    @CalledByNative
    public boolean turnLightOff() {
        if (cameraCapturer == null) {
            Logging.e(TAG, "turnLightOff Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(false);
    }

    @CalledByNative
    public void manualFocus(float x, float y, int visibleWidth, int visibleHeight) {
        if (cameraCapturer == null) {
            Logging.e(TAG, "manualFocus Error: video capture is null");
            return;
        }
        // Coordinates and visible view size are passed to the delegate unchanged.
        cameraCapturer.manualFocus(x, y, visibleWidth, visibleHeight);
    }

    @CalledByNative
    public void setExposureCompensation(int value) {
        if (cameraCapturer == null) {
            Logging.w(TAG, "setExposureCompensation error: video capture is null");
            return;
        }
        cameraCapturer.setExposureCompensation(value);
    }

    @CalledByNative
    public int getMaxExposureCompensation() {
        // Both exposure bounds read 0 while there is no capturer or delegate yet.
        if (cameraCapturer == null) {
            Logging.w(TAG, "getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMaxExposureCompensation();
    }

    @CalledByNative
    public int getMinExposureCompensation() {
        if (cameraCapturer == null) {
            Logging.w(TAG, "getMinExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMinExposureCompensation();
    }

    @CalledByNative
    public void setZoom(float zoom) {
        if (cameraCapturer == null) {
            Logging.w(TAG, "setZoom error: video capture is null");
            return;
        }
        // indexOf compares with Float.equals, so the value must match an entry exactly: with
        // capturer ratios [100, 120, 150] the list is [1.0, 1.2, 1.5], so setZoom(1.2f) sends
        // index 1 and 1.25f is rejected. The camera receives the index, not the ratio.
        if (zoomRatios != null) {
            int index = zoomRatios.indexOf(zoom);
            if (index >= 0) {
                cameraCapturer.setZoom(index);
            } else {
                Logging.w(TAG, "setZoom failed, invalid value.");
            }
        } else {
            Logging.w(TAG, "setZoom failed, must call getZooms first.");
        }
    }

    @CalledByNative
    public List<Float> getZooms() {
        if (cameraCapturer == null) {
            Logging.w(TAG, "getZooms error: video capture is null");
            return null;
        }
        // Each call rebuilds the cache from the camera, and the returned list is the same object
        // setZoom searches.
        List<Integer> zooms = cameraCapturer.getZoomRatios();
        if (zooms != null) {
            zoomRatios = new ArrayList<>(zooms.size());
            for (Integer zoom : zooms) {
                zoomRatios.add(zoom / 100.0f);
            }
        } else {
            zoomRatios = null;
        }
        Logging.i(TAG, "get zoom values: " + zoomRatios);
        return zoomRatios;
    }

    @CalledByNative
    public void setCameraEventListener(QNCameraEventListener listener) {
        Logging.d(TAG, "setCameraVideoCallback()");
        synchronized (lock) {
            cameraEventListener = listener;
        }
    }

    @CalledByNative
    public void setMirror(boolean mirror) {
        // Stored even without a capturer, because the delegate cannot take it before capture
        // starts.
        this.mirror = mirror;
        if (cameraCapturer != null) {
            cameraCapturer.setMirror(mirror);
        }
    }

    @CalledByNative
    public void switchCamera(final QNCameraSwitchResultCallback callback) {
        // In this case, and when CameraCapturer finds fewer than two cameras, neither callback
        // method runs.
        if (cameraCapturer == null) {
            Logging.e(TAG, "Failed to switch camera. video capture is null");
            return;
        }
        Logging.i(TAG, "Switch camera");
        cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFront) {
                // The device-changed event reaches native code before the app callback sees the
                // result.
                PlatformEvent.EventDeviceChanged event = new PlatformEvent.EventDeviceChanged(PlatformEvent.EventDeviceChanged.CAMERA, isFront ? "Front" : "Back");
                QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged, event);
                if (callback != null) {
                    callback.onSwitched(isFront);
                }
            }

            @Override
            public void onCameraSwitchError(String message) {
                QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_DEVICE_CAMERA, message));
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    @CalledByNative
    public void setWaterMark(QNVideoWaterMark waterMark) {
        if (effectProcessor != null) {
            effectProcessor.setWaterMark(waterMark);
        }
    }

    @CalledByNative
    public void setBeauty(QNBeautySetting beautySetting) {
        if (effectProcessor != null) {
            effectProcessor.setBeautySetting(beautySetting);
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        Logging.d(TAG, "onCapturerStarted()");
        // The replacer reaches this track through the ReplaceObserver methods, onFrame and
        // onReady.
        imageReplacer.setReplaceImageObserver(this);
        // Initialised only after a successful start; it is released again in
        // onCapturerStoppedInCapturerThread.
        if (success && effectProcessor != null) {
            effectProcessor.init();
        }
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStarted();
            }
        }
        //capturer初始化开启前，setMirror会失效，等capturer开启后再set一次
        setMirror(mirror);
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
        Logging.d(TAG, "onCapturerStoppedInCapturerThread()");
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStopped();
            }
        }
        // Released but not cleared, so the next successful start initialises the same processor
        // again; only dispose drops it.
        if (effectProcessor != null) {
            effectProcessor.release();
        }
    }

    @Override
    public void onCapturerStopped() {
        Logging.d(TAG, "onCapturerStopped()");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Only texture frames update the replacer's frame info; NV21 callback frames skip it.
        if (imageReplacer != null && frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            imageReplacer.updateFrameInfo(frame);
        }
        // The effect processor gets the frame before the app listener is called.
        if (effectProcessor != null) {
            effectProcessor.onFrame(frame);
        }
        synchronized (lock) {
            if (videoFrameListener != null) {
                if (processingStats == null) {
                    processingStats = new TimestampRange();
                }
                // Frames marked for callback carry an NV21 buffer and are timed into the first
                // slot; all others are cast to a texture buffer and timed into the last slot.
                if (frame.isForCallback()) {
                    NV21Buffer nv21Buffer = (NV21Buffer) frame.getBuffer();
                    long processStartTime = System.currentTimeMillis();
                    videoFrameListener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                            nv21Buffer.getWidth(), nv21Buffer.getHeight(), frame.getRotation(), frame.getTimestampNs());
                    processingStats.setFirstTimestamp(System.currentTimeMillis() - processStartTime);
                } else {
                    VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                    // The listener gets the transform as a float array, and both the array it
                    // leaves and the texture id it returns replace the buffer's own, so a listener
                    // can supply a different texture.
                    float[] matrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureBuffer.getTransformMatrix());
                    long processStartTime = System.currentTimeMillis();
                    int newTextureId = videoFrameListener.onTextureFrameAvailable(textureBuffer.getTextureId(), QNVideoFrameType.TEXTURE_RGB,
                            textureBuffer.getWidth(), textureBuffer.getHeight(), frame.getRotation(), frame.getTimestampNs(),
                            matrix);
                    processingStats.setLastTimestamp(System.currentTimeMillis() - processStartTime);

                    textureBuffer.getTransformMatrix().set(RendererCommon.convertMatrixToAndroidGraphicsMatrix(matrix));
                    textureBuffer.setTextureId(newTextureId);
                }

                // An event fires only after both kinds of frame have been timed since the last
                // reset, with Long.MAX_VALUE meaning a slot is unset: a 3 ms YUV callback and a 5
                // ms texture callback send 8.
                if (processingStats.getFirstTimestamp() != Long.MAX_VALUE && processingStats.getLastTimestamp() != Long.MAX_VALUE) {
                    QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.VideoProcessingTime,
                            processingStats.getFirstTimestamp() + processingStats.getLastTimestamp());
                    processingStats.reset();
                }
            }
        }
        // Callback-only NV21 frames stop here; only the other frames reach the parent source.
        if (!frame.isForCallback()) {
            super.onFrameCaptured(frame);
        }
    }

    @Override
    public void onCameraError(String errorDescription) {
        // The error goes first to native reporting and then to the app listener, with the same
        // code.
        QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_DEVICE_CAMERA, errorDescription));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(QNErrorCode.ERROR_DEVICE_CAMERA, errorDescription);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        // Eviction uses its own error code and a fixed message for both the report and the
        // listener.
        QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_DEVICE_CAMERA_EVICTED, "camera error evicted"));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(QNErrorCode.ERROR_DEVICE_CAMERA_EVICTED, "camera error evicted");
            }
        }
    }

    /**
     * Freeze, opening, first-frame and closed events are accepted but ignored.
     */
    @Override
    public void onCameraFreezed(String errorDescription) {
    }

    @Override
    public void onCameraOpening(String cameraName) {
    }

    @Override
    public void onFirstFrameAvailable(Size size) {
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges) {
        synchronized (lock) {
            // The listener's array is returned unchanged; with no listener the result is null.
            return cameraEventListener != null ? cameraEventListener.onCameraOpened(sizes, fpsRanges) : null;
        }
    }

    @Override
    public void onReady() {
        // Once the replacer has the image and starts sending it, camera capture is stopped.
        stopCapture();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Replacement frames skip the replacer bookkeeping, the effect processor and the app frame
        // listener, and go straight to the parent source.
        super.onFrameCaptured(frame);
    }

    @Override
    public void onError(int errorCode, String message) {
        // Replacer failures reach the app as push-image errors, not as camera errors.
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onPushImageError(errorCode, message);
            }
        }
    }

    /**
     * Wraps a CameraVideoCapturer delegate that is built only on startCapture; until then each
     * control does nothing or returns false, 0 or null.
     */
    private static class CameraCapturer implements VideoCapturer {
        public QNCameraFacing facing;
        public CameraVideoCapturer cameraDelegate;
        public SurfaceTextureHelper surfaceHelper;
        public CameraVideoCapturer.CameraEventsHandler eventsHandler;
        public CapturerObserver observer;
        /**
         * Set by selectCapturer from the enumerator's device list; it stays 0 until a capture
         * starts, which makes switchCamera refuse.
         */
        public int cameraCount;

        public CameraCapturer(QNCameraFacing facing, CameraVideoCapturer.CameraEventsHandler handler, CapturerObserver observer) {
            this.facing = facing;
            this.eventsHandler = handler;
            this.observer = observer;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            Logging.d(TAG, "initialize() inner");
            // Only the texture helper is kept; the context and observer passed here are ignored in
            // favour of RtcCore's context and the observer from the constructor.
            surfaceHelper = surfaceTextureHelper;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logging.d(TAG, "startCapture() inner");
            // initialize must run first, or a null texture helper reaches the delegate. If no
            // camera matches, cameraDelegate stays null, nothing starts, and the next call tries
            // again.
            ensureCapturer();
            if (cameraDelegate != null) {
                // The track is attached here as capture listener, while the observer given to
                // initialize ignores every callback.
                cameraDelegate.setCaptureListener(observer);
                cameraDelegate.initialize(surfaceHelper, RtcCore.getAppContext(), new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean success) {
                    }

                    @Override
                    public void onCapturerStoppedInCapturerThread() {
                    }

                    @Override
                    public void onCapturerStopped() {
                    }

                    @Override
                    public void onFrameCaptured(VideoFrame videoFrame) {
                    }
                });
                cameraDelegate.startCapture(width, height, framerate);
            }
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (cameraDelegate != null) {
                cameraDelegate.stopCapture();
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            if (cameraDelegate != null) {
                cameraDelegate.changeCaptureFormat(width, height, framerate);
            }
        }

        @Override
        public void dispose() {
            if (cameraDelegate != null) {
                cameraDelegate.dispose();
            }
        }

        @Override
        public boolean isScreencast() {
            // Reports false while no delegate exists.
            if (cameraDelegate != null) {
                return cameraDelegate.isScreencast();
            }
            return false;
        }

        /**
         * Light on or off.
         *
         * @return true-if success, false-failed
         */
        public boolean turnLight(boolean on) {
            if (cameraDelegate != null) {
                return cameraDelegate.turnLight(on);
            }
            return false;
        }

        public void manualFocus(float x, float y, int visibleWidth, int visibleHeight) {
            if (cameraDelegate != null) {
                cameraDelegate.manualFocus(x, y, visibleWidth, visibleHeight);
            }
        }

        public void setExposureCompensation(int value) {
            if (cameraDelegate != null) {
                cameraDelegate.setExposureCompensation(value);
            }
        }

        public int getMaxExposureCompensation() {
            return cameraDelegate != null ? cameraDelegate.getMaxExposureCompensation() : 0;
        }

        public int getMinExposureCompensation() {
            return cameraDelegate != null ? cameraDelegate.getMinExposureCompensation() : 0;
        }

        public void setZoom(int index) {
            if (cameraDelegate != null) {
                cameraDelegate.setZoom(index);
            }
        }

        public List<Integer> getZoomRatios() {
            return cameraDelegate != null ? cameraDelegate.getZoomRatios() : null;
        }

        public void setMirror(boolean mirror) {
            if (cameraDelegate != null) {
                cameraDelegate.setMirror(mirror);
            }
        }

        public void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchHandler) {
            // The request is logged and dropped without calling switchHandler.
            if (cameraCount < 2) {
                Logging.e(TAG, "Failed to switch camera. The number of camera is less than 2");
                return;
            }
            if (cameraDelegate != null) {
                cameraDelegate.switchCamera(switchHandler);
            }
        }

        public final void ensureCapturer() {
            if (cameraDelegate == null) {
                // Camera2 support is only logged; the delegate always comes from a
                // Camera1Enumerator with preview callbacks enabled.
                Logging.i(TAG, "Creating capture is camera2 supported: " + isCamera2Supported());

                Camera1Enumerator enumerator = new Camera1Enumerator(true);
                enumerator.setNeedPreviewCallback(true);
                cameraDelegate = selectCapturer(enumerator);
            }
        }

        public final boolean isCamera2Supported() {
            return Camera2Enumerator.isSupported(RtcCore.getAppContext());
        }

        public final CameraVideoCapturer selectCapturer(final CameraEnumerator enumerator) {
            final String[] deviceNames = enumerator.getDeviceNames();
            // Recorded here for use by both isMatchingFacing and switchCamera.
            cameraCount = deviceNames.length;

            if (cameraCount == 0) {
                Logging.e(TAG, "Error: no camera!");
                return null;
            }

            Logging.d(TAG, "Looking for cameras.");

            for (String deviceName : deviceNames) {

                // The first matching device whose capturer is created wins; a null capturer moves
                // on to the next device, and null is returned when none succeed.
                if (isMatchingFacing(enumerator, deviceName)) {
                    Logging.i(TAG, "Creating camera capturer.");
                    final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            return null;
        }

        /**
         * 是否匹配相机方向
         */
        public final boolean isMatchingFacing(CameraEnumerator enumerator, String deviceName) {
            // 如果只有一个相机，直接返回true
            if (cameraCount == 1) {
                return true;
            }
            // Any facing other than FRONT, including null, selects a device that is not front
            // facing.
            if (facing == QNCameraFacing.FRONT) {
                return enumerator.isFrontFacing(deviceName);
            } else {
                return !enumerator.isFrontFacing(deviceName);
            }
        }
    }
}
