/*
 * Base capture source for a video track: native code drives it through startCapture, stopCapture
 * and dispose, and a subclass supplies the capturer. The capturer, its SurfaceTextureHelper thread
 * and an image replacer are built together on the first successful start and reused afterwards.
 * Each captured frame goes to native twice: first unchanged for rendering, then adapted by
 * parameters that native computes, unless native drops it.
 */
package com.qiniu.droid.rtc.media;

import rtc.droid.core.engine.video.sink.VideoFrameForwarder;
import app.rtc.manager.RtcCore;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.texture.VideoTrackImageReplacer;
import rtc.droid.util.RtcLogger;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.model.QNImage;

import org.britevel.CalledByNative;
import org.britevel.CapturerObserver;
import org.britevel.SurfaceTextureHelper;
import org.britevel.ThreadUtils;
import org.britevel.VideoCapturer;
import org.britevel.VideoFrame;
import org.britevel.VideoProcessor;

public abstract class RTCVideoTrackSource implements CapturerObserver {
    public boolean capturing = false;
    public VideoCapturer capturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Native observer pointer set from native code. While it is 0, captured frames are ignored.
     */
    public long nativeFrameObserver;
    public QNVideoFrameListener videoFrameListener;

    /**
     * Holds the frame listener; setVideoFrameListener writes here, not to videoFrameListener.
     */
    public final VideoFrameForwarder frameListenerHolder = new VideoFrameForwarder();

    @CalledByNative
    public void setNativeFrameObserver(long nativeFrameObserver) {
        this.nativeFrameObserver = nativeFrameObserver;
    }

    @CalledByNative
    public void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        frameListenerHolder.setFrameListener(videoFrameListener);
    }

    public abstract VideoCapturer createCapturer();

    public abstract void replaceVideoWithImage(QNImage image);

    public VideoTrackImageReplacer imageReplacer;

    /**
     * Calls made while already capturing return early. If createCapturer returns null, nothing
     * else is built and the next call tries again. The helper and replacer are built only together
     * with a capturer created here.
     */
    @CalledByNative
    public void startCapture(int width, int height, int framerate) {
        RtcLogger.debug("QRTCDroid", "startCapture");
        if (capturing) {
            RtcLogger.debug("QRTCDroid", "capturer has already started.");
            return;
        }

        if (capturer == null) {
            capturer = createCapturer();

            if (capturer != null) {
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                        RtcCore.getEglContext());
                capturer.initialize(surfaceTextureHelper, RtcCore.getAppContext(), this);
                imageReplacer = new VideoTrackImageReplacer(
                        surfaceTextureHelper.getHandler());
            }
        }

        if (capturer == null) {
            RtcLogger.error("QRTCDroid", "Failed to create capture");
            return;
        }

        RtcLogger.info("QRTCDroid", "startCapture [" + width + "x" + height + "@" + framerate + "]");
        capturer.startCapture(width, height, framerate);
        // The replacer's frame rate follows the rate passed to the latest start.
        imageReplacer.setFrameRate(framerate);
        capturing = true;
    }

    @CalledByNative
    public void stopCapture() {
        RtcLogger.debug("QRTCDroid", "stopCapture");
        if (!capturing) {
            RtcLogger.debug("QRTCDroid", "video capturer hasn't started.");
            return;
        }
        if (capturer == null) {
            RtcLogger.warn("QRTCDroid", "video capturer null.");
            return;
        }

        // capturing is cleared only when the capturer stops without throwing. After an exception
        // it stays true, so startCapture keeps returning early.
        try {
            capturer.stopCapture();
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Native first receives the raw frame for rendering and then returns crop, scale and drop
        // settings for it. applyFrameAdaptationParameters builds the adapted frame from those
        // settings, or returns null when they mark a drop; in that case only the render path saw
        // the frame.
        if (nativeFrameObserver != 0) {
            nativeOnRenderFrameCaptured(nativeFrameObserver, frame.getRotation(), frame.getTimestampNs(), frame.getBuffer());
            VideoFrame adapted = VideoProcessor.applyFrameAdaptationParameters(frame,
                    nativeOnAdaptParameters(nativeFrameObserver, frame.getBuffer().getWidth(),
                            frame.getBuffer().getHeight(), frame.getRotation(), frame.getTimestampNs()));
            if (adapted != null) {
                nativeOnFrameCaptured(nativeFrameObserver, adapted.getRotation(), adapted.getTimestampNs(), adapted.getBuffer());
                // The adapted frame is released once native has taken it; the incoming frame is
                // not released here.
                adapted.release();
            }
        }
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
    }

    /**
     * The steps run in a fixed order. The listener is cleared and capture stopped first. The
     * replacer is then released on the helper's own thread, placed at the front of its queue, and
     * the call waits for it to finish. Only then is the helper disposed, which ends that thread.
     */
    @CalledByNative
    public void dispose() {
        RtcLogger.info("QRTCDroid", "dispose");
        setVideoFrameListener(null);
        stopCapture();
        if (surfaceTextureHelper != null) {
            ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(),
                    () -> {
                        if (imageReplacer != null) {
                            imageReplacer.release();
                        }
                    }
            );
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        capturer = null;
    }

    /**
     * Factory that native code calls to build the crop, scale, timestamp and drop settings that
     * nativeOnAdaptParameters returns.
     */
    @CalledByNative
    public static VideoProcessor.FrameAdaptationParameters createFrameAdaptationParameters(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight,
            long timestampNs, boolean drop) {
        return new VideoProcessor.FrameAdaptationParameters(
                cropX,
                cropY,
                cropWidth,
                cropHeight,
                scaleWidth,
                scaleHeight,
                timestampNs,
                drop);
    }

    public static native void nativeOnFrameCaptured(long nativeFrameObserver, int rotation, long timestampNs, VideoFrame.Buffer buffer);

    public static native void nativeOnRenderFrameCaptured(long nativeFrameObserver, int rotation, long timestampNs, VideoFrame.Buffer buffer);

    public static native VideoProcessor.FrameAdaptationParameters nativeOnAdaptParameters(long nativeFrameObserver, int width, int height, int rotation, long timestampNs);
}
