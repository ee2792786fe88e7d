// Stand-in for the native engine's local video track calls behind LocalVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.track.LocalVideoTrackImpl;

import org.britevel.VideoSink;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(LocalVideoTrackImpl.class)
public class ShadowLocalVideoTrackImpl {
    /** An SEI's UUID is the 16 bytes of an unregistered user data message. */
    private static final int SEI_UUID_LENGTH = 16;

    @Implementation
    protected static void nativeSendSEI(long nativeTrack, String sei, byte[] uuid, int repeatCount) {
        nativeSendSEI2(nativeTrack, sei == null ? null : sei.getBytes(StandardCharsets.UTF_8), uuid, repeatCount);
    }

    /** Checks the SEI; frames are not encoded in this process, so nothing carries it further. */
    @Implementation
    protected static int nativeSendSEI2(long nativeTrack, byte[] sei, byte[] uuid, int repeatCount) {
        if (sei == null || sei.length == 0 || repeatCount <= 0 || (uuid != null && uuid.length != SEI_UUID_LENGTH)) {
            return QNErrorCode.ERROR_INVALID_PARAMETER;
        }
        return QNErrorCode.SUCCESS;
    }

    @Implementation
    protected static void nativeSetVideoEncoderConfig(long nativeTrack, QNVideoEncoderConfig config) {
        VideoTracks.VideoTrack track = VideoTracks.VideoTrack.of(nativeTrack);
        synchronized (track) {
            track.encoderConfig = config;
        }
    }

    /** Adds the view to those the track plays to; a null sink stops the playing. */
    @Implementation
    protected static void nativePlay(long nativeTrack, VideoSink sink) {
        NativeTrack track = NativeTrack.of(nativeTrack);
        synchronized (track.sinks) {
            if (sink == null) {
                track.sinks.clear();
            } else if (!track.sinks.contains(sink)) {
                track.sinks.add(sink);
            }
        }
    }

    @Implementation
    protected static void nativeSetVideoFrameListener(long nativeTrack, QNVideoFrameListener listener) {
        VideoTracks.VideoTrack track = VideoTracks.VideoTrack.of(nativeTrack);
        if (track.source != null) {
            track.source.setVideoFrameListener(listener);
        }
    }
}
