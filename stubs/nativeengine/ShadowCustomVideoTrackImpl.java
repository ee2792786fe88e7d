// Stand-in for the native engine's custom video track calls behind CustomVideoTrackImpl.
package nativeengine;

import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;

import org.britevel.VideoFrame;
import org.britevel.VideoProcessor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomVideoTrackImpl.class)
public class ShadowCustomVideoTrackImpl {
    /** A pushed frame plays on the track's views and, adapted, goes to the encoder. */
    @Implementation
    protected static void nativePushVideoFrame(long nativeTrack, VideoFrame.Buffer frameBuffer, int width, int height,
                                               int rotation, long timestampNs) {
        VideoTracks.VideoTrack track = VideoTracks.VideoTrack.of(nativeTrack);
        track.render(new VideoFrame(frameBuffer, rotation, timestampNs));
        VideoProcessor.FrameAdaptationParameters parameters = track.adapt(width, height, timestampNs);
        if (!parameters.drop) {
            track.send(parameters.scaleWidth, parameters.scaleHeight);
        }
    }
}
