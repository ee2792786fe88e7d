// Stand-in for the native engine's frame observer behind RTCVideoTrackSource.
package nativeengine;

import com.qiniu.droid.rtc.media.RTCVideoTrackSource;

import org.britevel.VideoFrame;
import org.britevel.VideoProcessor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCVideoTrackSource.class)
public class ShadowRTCVideoTrackSource {
    /** Frames as captured: to the views the track plays to, and to the source's frame forwarder. */
    @Implementation
    protected static void nativeOnRenderFrameCaptured(long nativeFrameObserver, int rotation, long timestampNs,
                                                      VideoFrame.Buffer buffer) {
        VideoTracks.VideoTrack track = VideoTracks.VideoTrack.of(nativeFrameObserver);
        VideoFrame frame = new VideoFrame(buffer, rotation, timestampNs);
        track.render(frame);
        RTCVideoTrackSource source = track.source;
        if (source != null) {
            source.frameListenerHolder.onFrame(frame);
        }
    }

    @Implementation
    protected static VideoProcessor.FrameAdaptationParameters nativeOnAdaptParameters(long nativeFrameObserver,
            int width, int height, int rotation, long timestampNs) {
        return VideoTracks.VideoTrack.of(nativeFrameObserver).adapt(width, height, timestampNs);
    }

    /** Adapted frames go to the encoder. */
    @Implementation
    protected static void nativeOnFrameCaptured(long nativeFrameObserver, int rotation, long timestampNs,
                                                VideoFrame.Buffer buffer) {
        // Only the buffer's width and height reach the track here; the pixels, rotation and
        // timestamp are dropped, whereas the engine passes the whole captured frame on towards its
        // encoder.
        VideoTracks.VideoTrack.of(nativeFrameObserver).send(buffer.getWidth(), buffer.getHeight());
    }
}
