// Stand-in for the native engine's camera track calls behind CameraVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.media.VideoTrackCamera;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(CameraVideoTrackImpl.class)
public class ShadowCameraVideoTrackImpl {
    private static VideoTrackCamera camera(long nativeTrack) {
        return (VideoTrackCamera) VideoTracks.VideoTrack.of(nativeTrack).source;
    }

    @Implementation
    protected static void nativeStartCapture(long nativeTrack) {
        VideoTracks.startCamera(nativeTrack);
    }

    @Implementation
    protected static void nativeStopCapture(long nativeTrack) {
        camera(nativeTrack).stopCapture();
    }

    @Implementation
    protected static boolean nativeTurnLightOn(long nativeTrack) {
        return camera(nativeTrack).turnLightOn();
    }

    @Implementation
    protected static boolean nativeTurnLightOff(long nativeTrack) {
        return camera(nativeTrack).turnLightOff();
    }

    @Implementation
    protected static void nativeManualFocus(long nativeTrack, float pointX, float pointY, int areaPixelWidth,
                                            int areaPixelHeight) {
        camera(nativeTrack).manualFocus(pointX, pointY, areaPixelWidth, areaPixelHeight);
    }

    @Implementation
    protected static void nativeSetExposureCompensation(long nativeTrack, int exposureCompensation) {
        camera(nativeTrack).setExposureCompensation(exposureCompensation);
    }

    @Implementation
    protected static int nativeGetMaxExposureCompensation(long nativeTrack) {
        return camera(nativeTrack).getMaxExposureCompensation();
    }

    @Implementation
    protected static int nativeGetMinExposureCompensation(long nativeTrack) {
        return camera(nativeTrack).getMinExposureCompensation();
    }

    @Implementation
    protected static void nativeSetZoom(long nativeTrack, float zoom) {
        camera(nativeTrack).setZoom(zoom);
    }

    @Implementation
    protected static List<Float> nativeGetZooms(long nativeTrack) {
        return camera(nativeTrack).getZooms();
    }

    @Implementation
    protected static void nativeSetMirror(long nativeTrack, boolean isMirror) {
        camera(nativeTrack).setMirror(isMirror);
    }

    /** The local preview: whether captured frames are drawn on the track's views. */
    @Implementation
    protected static void nativeSetPreviewEnabled(long nativeTrack, boolean enabled) {
        VideoTracks.VideoTrack track = VideoTracks.VideoTrack.of(nativeTrack);
        synchronized (track.sinks) {
            track.previewEnabled = enabled;
        }
    }

    @Implementation
    protected static void nativeSwitchCamera(long nativeTrack, QNCameraSwitchResultCallback callback) {
        camera(nativeTrack).switchCamera(callback);
    }

    @Implementation
    protected static void nativeSetBeauty(long nativeTrack, QNBeautySetting beautySetting) {
        camera(nativeTrack).setBeauty(beautySetting);
    }

    @Implementation
    protected static void nativeSetWatermark(long nativeTrack, QNVideoWaterMark watermark) {
        camera(nativeTrack).setWaterMark(watermark);
    }

    @Implementation
    protected static void nativePushImage(long nativeTrack, QNImage image) {
        camera(nativeTrack).replaceVideoWithImage(image);
    }

    @Implementation
    protected static void nativeSetCameraEventListener(long nativeTrack, QNCameraEventListener listener) {
        camera(nativeTrack).setCameraEventListener(listener);
    }
}
