/*
 * Lets the app push its own video into a local video track, as an NV21 byte buffer or a GL
 * texture. pushVideoFrame wraps or converts the input into a VideoFrame and stamps it. It then
 * hands an NV21 copy to the optional listener, sends the frame to native code and releases it.
 * Frames are counted in windows of at least 60 seconds, each closed with a PushVideoFrame event.
 * destroy reports any partial window before the base class tears the track down.
 */
package com.qiniu.droid.rtc.track;

import rtc.droid.core.engine.video.sink.I420ToNv21Converter;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import android.os.SystemClock;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.britevel.CalledByNative;
import org.britevel.NV21Buffer;
import org.britevel.RendererCommon;
import org.britevel.TextureBufferImpl;
import org.britevel.ThreadUtils;
import org.britevel.VideoFrame;
import org.britevel.YuvConverter;

public class CustomVideoTrackImpl extends LocalVideoTrackImpl implements QNCustomVideoTrack {

    public long windowStartMs;
    public long lastPushMs;
    public int frameCount;
    /**
     * Set once any frame arrives without a positive timestamp and never cleared here, so every
     * later frame is stamped from elapsedRealtime too.
     */
    public boolean useWallClock;
    /**
     * Volatile so that a listener set on one thread is seen by the thread that pushes frames.
     */
    public volatile QNVideoFrameListener frameListener;
    public boolean inputLogged;
    public I420ToNv21Converter frameConverter;

    @CalledByNative
    public CustomVideoTrackImpl(long track) {
        super(track);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void pushVideoFrame(QNVideoFrame inputVideoFrame) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        // A frame needs either a byte buffer or a texture. When both are set, the buffer takes
        // precedence.
        if (inputVideoFrame == null || (inputVideoFrame.buffer == null && inputVideoFrame.texture == null)) {
            RtcLogger.error("CustomVideoTrackImpl", "inputVideoFrame error : frame data can't be null!");
            return;
        }

        if (inputVideoFrame.timestampNs <= 0) {
            useWallClock = true;
        }

        if (!inputLogged) {
            RtcLogger.info("CustomVideoTrackImpl", "input " + inputVideoFrame.width + "x" + inputVideoFrame.height + " ts "  + inputVideoFrame.timestampNs + "; texture " + (inputVideoFrame.texture == null ? "null" : inputVideoFrame.texture.type));
            inputLogged = true;
        }

        VideoFrame.Buffer buffer;
        if (inputVideoFrame.buffer != null) {
            buffer = new NV21Buffer(inputVideoFrame.buffer, inputVideoFrame.width, inputVideoFrame.height, null);
        } else { // input is texture
            // The texture is copied to an I420 buffer. The texture wrapper is then released, and
            // the converter is released on the texture's handler.
            YuvConverter yuvConverter = new YuvConverter();
            VideoFrame.TextureBuffer textureBuffer = new TextureBufferImpl(
                    inputVideoFrame.width,
                    inputVideoFrame.height,
                    inputVideoFrame.texture.type.equals(QNTexture.TextureType.OES) ? VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB,
                    inputVideoFrame.texture.id,
                    RendererCommon.convertMatrixToAndroidGraphicsMatrix(inputVideoFrame.texture.transformMatrix),
                    inputVideoFrame.texture.handler,
                    yuvConverter,
                    null);

            buffer = textureBuffer.toI420();
            textureBuffer.release();
            ThreadUtils.invokeAtFrontUninterruptibly(inputVideoFrame.texture.handler, yuvConverter::release);
        }

        // Wall-clock example: an elapsedRealtime of 5000 ms becomes 5,000,000,000 ns.
        VideoFrame videoFrame = new VideoFrame(buffer, inputVideoFrame.rotation, useWallClock ? TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) : inputVideoFrame.timestampNs);

        // The listener runs before the push and before release, while the buffer is still held.
        if (frameListener != null) {
            deliverFrameToListener(videoFrame);
        }

        nativePushVideoFrame(getNativeTrack(), videoFrame.getBuffer(), videoFrame.getBuffer().getWidth(), videoFrame.getBuffer().getHeight(), videoFrame.getRotation(), videoFrame.getTimestampNs());

        videoFrame.release();

        // Example: a first push at 0 ms opens the window. A push at 60,000 ms is counted, reports
        // count and duration_ms, and zeroes the counters, so the next push opens a new window.
        if (windowStartMs == 0) {
            windowStartMs = System.currentTimeMillis();
        }
        frameCount ++;
        if (System.currentTimeMillis() - windowStartMs >= 60_000) {
            JSONObject info = new JSONObject();
            JsonUtils.putSafely(info, "count", frameCount);
            JsonUtils.putSafely(info, "duration_ms", System.currentTimeMillis()  - windowStartMs);
            QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, info.toString()));

            windowStartMs = 0;
            lastPushMs = 0;
            frameCount = 0;
        } else {
            // lastPushMs is the end time that destroy uses for a partial window.
            lastPushMs = System.currentTimeMillis();
        }
    }

    @Override
    public void destroy() {
        // Reports the frames from the unfinished window, with the duration measured up to the last
        // push.
        if (frameCount > 0) {
            JSONObject info = new JSONObject();
            JsonUtils.putSafely(info, "count", frameCount);
            JsonUtils.putSafely(info, "duration_ms", lastPushMs - windowStartMs);
            QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, info.toString()));

            windowStartMs = 0;
            lastPushMs = 0;
            frameCount = 0;
        }

        super.destroy();
    }

    public static native void nativePushVideoFrame(long nativeTrack, VideoFrame.Buffer frameBuffer, int width, int height, int rotation, long timestampNs);

    public final void deliverFrameToListener(VideoFrame videoFrame) {
        // The converter is created on first use and reused for later frames.
        if (frameConverter == null) {
            frameConverter = new I420ToNv21Converter();
        }
        NV21Buffer nv21Buffer = frameConverter.toNv21(videoFrame.getBuffer());
        // Read once: another thread may clear the listener after the caller's check.
        QNVideoFrameListener listener = frameListener;
        if (listener != null) {
            listener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21, nv21Buffer.getWidth(), nv21Buffer.getHeight(), videoFrame.getRotation(), videoFrame.getTimestampNs());
        }
    }
}
