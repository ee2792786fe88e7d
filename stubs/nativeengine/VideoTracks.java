// Stand-in for the native engine's local video tracks: camera, screen and custom video.
package nativeengine;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

final class VideoTracks {
    private VideoTracks() {
    }

    static CameraVideoTrackImpl createCamera(QNCameraVideoTrackConfig config) {
        NativeTrack track = new NativeTrack(true, config.getTag(), config);
        track.impl = new CameraVideoTrackImpl(track.handle);
        return (CameraVideoTrackImpl) track.impl;
    }

    static ScreenVideoTrackImpl createScreen(QNScreenVideoTrackConfig config) {
        NativeTrack track = new NativeTrack(true, config.getTag(), config);
        track.impl = new ScreenVideoTrackImpl(track.handle);
        return (ScreenVideoTrackImpl) track.impl;
    }

    static CustomVideoTrackImpl createCustom(QNCustomVideoTrackConfig config) {
        NativeTrack track = new NativeTrack(true, config.getTag(), config);
        track.impl = new CustomVideoTrackImpl(track.handle);
        return (CustomVideoTrackImpl) track.impl;
    }
}
