/*
 * Exposes camera controls on a local video track by forwarding each call to a static native
 * method, passing the handle from getNativeTrack(). The beauty, pushed-image and watermark setters
 * also dispatch an APIFired platform event that describes the request as JSON. They do this before
 * the readiness check, so these events are sent even when no native call follows. beautyEnabled
 * records the last enabled state that was reported, so the beauty event is sent only when that
 * state changes or the setting is null.
 */
package com.qiniu.droid.rtc.track;

import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.util.List;

import org.json.JSONObject;
import org.britevel.CalledByNative;

/**
 * Every camera control first checks isNativeValid(). When the track is not ready it calls
 * warnNoNativeTrack() and returns without a native call, giving a neutral result: false, 0 or null.
 */
public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {

    /**
     * Last enabled state sent in a SetBeauty event. It starts false and is compared with each
     * non-null setting to decide whether to dispatch again.
     */
    public boolean beautyEnabled;

    @CalledByNative
    public CameraVideoTrackImpl(long track) {
        super(track);
    }

    @Override
    public void startCapture() {
        RtcLogger.debug("QRTCDroid", "startCameraCapture");
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }


        nativeStartCapture(getNativeTrack());
    }

    @Override
    public void stopCapture() {
        RtcLogger.debug("QRTCDroid", "stopCameraCapture");
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }


        nativeStopCapture(getNativeTrack());
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        // The outcome reaches the caller through the callback, not a return value. When the track
        // is not ready, the callback is never passed on, so it is never invoked.
        nativeSwitchCamera(getNativeTrack(), callback);
    }

    @Override
    public boolean turnLightOn() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return false;
        }

        // The native result is returned as is, so false can mean a failed toggle as well as a
        // track that is not ready.
        return nativeTurnLightOn(getNativeTrack());
    }

    @Override
    public boolean turnLightOff() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return false;
        }

        return nativeTurnLightOff(getNativeTrack());
    }

    @Override
    public void manualFocus(float pointX, float pointY, int areaPixelWidth, int areaPixelHeight) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        // Point and area values are passed through unchanged, with no checks in this method.
        nativeManualFocus(getNativeTrack(), pointX, pointY, areaPixelWidth, areaPixelHeight);
    }

    @Override
    public void setExposureCompensation(int compensation) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        nativeSetExposureCompensation(getNativeTrack(), compensation);
    }

    @Override
    public int getMaxExposureCompensation() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            // This 0 is the same value a native bound of 0 would give.
            return 0;
        }

        return nativeGetMaxExposureCompensation(getNativeTrack());
    }

    @Override
    public int getMinExposureCompensation() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return 0;
        }

        return nativeGetMinExposureCompensation(getNativeTrack());
    }

    @Override
    public void setZoom(float zoom) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        nativeSetZoom(getNativeTrack(), zoom);
    }

    @Override
    public List<Float> getZooms() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            // Callers must be ready for null here, not just for an empty list.
            return null;
        }

        return nativeGetZooms(getNativeTrack());
    }

    @Override
    public void setMirror(boolean isMirror) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        nativeSetMirror(getNativeTrack(), isMirror);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        nativeSetPreviewEnabled(getNativeTrack(), enabled);
    }

    @Override
    public void setBeauty(QNBeautySetting beautySetting) {
        if (null == beautySetting) {
            // A null setting is reported as disabled and clears beautyEnabled. The method then
            // returns before any native call, so the native beauty state is left unchanged.
            JSONObject info = new JSONObject();
            JsonUtils.putSafely(info, "enabled", false);
            QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty, info.toString()));
            beautyEnabled = false;
            return;
        } else {
            // Example: with beautyEnabled false, a setting with enabled true sends one event
            // holding enabled, whiten, redden and smooth_level, and sets beautyEnabled. A second
            // call with the same enabled state sends no event but still reaches nativeSetBeauty
            // with the new values.
            if (beautyEnabled != beautySetting.isEnabled()) {
                JSONObject info = new JSONObject();
                JsonUtils.putSafely(info, "enabled", beautySetting.isEnabled());

                // Tuning values are added only when enabling, so a disable event carries just
                // enabled false.
                if (beautySetting.isEnabled()) {
                    JsonUtils.putSafely(info, "whiten", beautySetting.getWhiten());
                    JsonUtils.putSafely(info, "redden", beautySetting.getRedden());
                    JsonUtils.putSafely(info, "smooth_level", beautySetting.getSmoothLevel());
                }

                QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty, info.toString()));

                beautyEnabled = beautySetting.isEnabled();
            }
        }

        // The event above is dispatched even when the track is not ready. This path returns
        // quietly, without warnNoNativeTrack().
        if (!isNativeValid()) {
            return;
        }

        // beautySetting is non-null here because the null case returned earlier.
        nativeSetBeauty(getNativeTrack(), beautySetting);
    }

    @Override
    public int pushImage(QNImage image) {
        // The event is built and sent before validation, so an invalid image is still reported.
        JSONObject imageInfo = new JSONObject();
        JsonUtils.putSafely(imageInfo, "is_push_image", null != image);

        if (null != image) {
            // The source is the first one set among path, resource id (any value but -1) and
            // bitmap, in that order. For example, no path and id 5 gives resource "5". If none is
            // set, the source stays an empty string.
            String imageSource = "";
            if (null != image.getResourcePath()) {
                imageSource = image.getResourcePath();
            } else if (-1 != image.getResourceId()) {
                imageSource = String.valueOf(image.getResourceId());
            } else if (null != image.getResourceBitmap()) {
                imageSource = image.getResourceBitmap().toString();
            }
            JsonUtils.putSafely(imageInfo, "resource", imageSource);
        }

        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushImage, imageInfo.toString()));

        // A null image skips validation and continues below.
        if (null != image && !image.isValidate()) {
            RtcLogger.error("QRTCDroid", "Invalid image!");
            return QNErrorCode.ERROR_INVALID_PARAMETER;
        }

        // When the track is not ready, this returns the same 0 as the normal path, with no
        // warning.
        if (!isNativeValid()) {
            return 0;
        }

        // With a null image, capture is started before nativePushImage receives null.
        if (null == image) {
            startCapture();
        }
        nativePushImage(getNativeTrack(), image);

        return 0;
    }

    @Override
    public void setWaterMark(QNVideoWaterMark waterMark) {
        JSONObject waterMarkInfo = new JSONObject();
        // A null watermark is reported with use_watermark false and no geometry. It is still
        // passed to nativeSetWatermark when the track is ready.
        JsonUtils.putSafely(waterMarkInfo, "use_watermark", null != waterMark);

        if (null != waterMark) {
            JsonUtils.putSafely(waterMarkInfo, "x", waterMark.getX());
            JsonUtils.putSafely(waterMarkInfo, "y", waterMark.getY());
            JsonUtils.putSafely(waterMarkInfo, "width", waterMark.getWidth());
            JsonUtils.putSafely(waterMarkInfo, "height", waterMark.getHeight());
            JsonUtils.putSafely(waterMarkInfo, "alpha", waterMark.getAlpha());
        }

        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetWaterMark, waterMarkInfo.toString()));

        // The event is dispatched even when the track is not ready. Here the call returns without
        // warnNoNativeTrack().
        if (!isNativeValid()) {
            return;
        }

        nativeSetWatermark(getNativeTrack(), waterMark);
    }

    @Override
    public void setCameraEventListener(QNCameraEventListener listener) {
        // Unlike most controls, this returns without warnNoNativeTrack(), so the listener is
        // dropped silently when the track is not ready.
        if (!isNativeValid()) {
            return;
        }

        nativeSetCameraEventListener(getNativeTrack(), listener);
    }

    /**
     * Every native method is static and takes the track handle from getNativeTrack() as its first
     * argument.
     */
    public static native void nativeStartCapture(long nativeTrack);

    public static native void nativeStopCapture(long nativeTrack);

    public static native boolean nativeTurnLightOn(long nativeTrack);

    public static native boolean nativeTurnLightOff(long nativeTrack);

    public static native void nativeManualFocus(long nativeTrack, float pointX, float pointY, int areaPixelWidth, int areaPixelHeight);

    public static native void nativeSetExposureCompensation(long nativeTrack, int exposureCompensation);

    public static native int nativeGetMaxExposureCompensation(long nativeTrack);

    public static native int nativeGetMinExposureCompensation(long nativeTrack);

    public static native void nativeSetZoom(long nativeTrack, float zoom);

    public static native List<Float> nativeGetZooms(long nativeTrack);

    public static native void nativeSetMirror(long nativeTrack, boolean isMirror);

    public static native void nativeSetPreviewEnabled(long nativeTrack, boolean enabled);

    public static native void nativeSwitchCamera(long nativeTrack, QNCameraSwitchResultCallback callback);

    public static native void nativeSetBeauty(long nativeTrack, QNBeautySetting beautySetting);

    public static native void nativeSetWatermark(long nativeTrack, QNVideoWaterMark watermark);

    public static native void nativePushImage(long nativeTrack, QNImage image);

    public static native void nativeSetCameraEventListener(long nativeTrack, QNCameraEventListener listener);
}
