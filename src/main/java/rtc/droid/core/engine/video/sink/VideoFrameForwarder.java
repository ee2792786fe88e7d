/*
 * A VideoSink that, for every incoming frame, first hands an NV21 copy to an optional listener and
 * then forwards the original frame to a target sink when enabled is true. The frame callback and
 * the setters share the object lock, so a reset cannot interleave with delivery. The converter is
 * created on first delivery and dropped by reset.
 */
package rtc.droid.core.engine.video.sink;

import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;

import org.britevel.NV21Buffer;
import org.britevel.VideoFrame;
import org.britevel.VideoSink;

public class VideoFrameForwarder implements VideoSink {

    public VideoSink target;
    public QNVideoFrameListener frameListener;
    public I420ToNv21Converter converter;

    public boolean enabled = true;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
        // The listener receives frames even when enabled is false or no target is set.
        if (frameListener != null) {
            deliverFrame(frame);
        }
        if (target == null) {
            return ;
        }
        if (enabled) {
            target.onFrame(frame);
        }
    }

    synchronized public void setFrameListener(QNVideoFrameListener listener) {
        frameListener = listener;
    }


    synchronized public void setTarget(VideoSink target) {
        RtcLogger.debug("RTCVideoSink", "setTarget()");
        this.target = target;
    }

    synchronized public void reset() {
        frameListener = null;
        converter = null;
        target = null;
    }

    /**
     * 输入 I420 buffer 输出 YUV_NV21 格式 buffer
     * */
    public final void deliverFrame(VideoFrame capturedFrame) {
        // Reusing one converter across frames lets it keep its buffers between calls.
        if (converter == null) converter = new I420ToNv21Converter();
        NV21Buffer nv21Buffer = converter.toNv21(capturedFrame.getBuffer());
        // Rotation and timestamp are passed through unchanged from the captured frame; only the
        // pixel layout is converted.
        frameListener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                nv21Buffer.getWidth(), nv21Buffer.getHeight(),
                capturedFrame.getRotation(), capturedFrame.getTimestampNs());
    }
}
