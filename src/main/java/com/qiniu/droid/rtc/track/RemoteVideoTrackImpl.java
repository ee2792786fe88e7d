/*
 * Connects a native remote video track to Java rendering. play registers the track with native as
 * a play target and points the frame forwarder at a surface or texture view. Native code then
 * pushes decoded frames through onFrame into that forwarder. addedAsPlayTarget records the
 * registration, so the native add or remove is sent only when it changes, and play(null) undoes
 * it. Profile calls go straight to native and only log a warning once destroy has cleared the
 * handle.
 */
package com.qiniu.droid.rtc.track;

import app.rtc.manager.RtcCore;
import rtc.droid.core.engine.video.sink.VideoFrameForwarder;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.britevel.CalledByNative;
import org.britevel.VideoFrame;
import org.britevel.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {

    /**
     * Set by play when the track is registered with native, and cleared when play(null)
     * unregisters it.
     */
    public volatile boolean addedAsPlayTarget;
    public VideoFrameForwarder frameDispatcher = new VideoFrameForwarder();

    public native static void nativeSetProfile(long nativePtr, QNTrackProfile profile);

    public native static boolean nativeIsMultiProfileEnabled(long nativePtr);

    public native static void nativeAddPlayTarget(long nativePtr, QNRemoteVideoTrack track);

    @CalledByNative
    public RemoteVideoTrackImpl(long nativePtr) {
        super(nativePtr);
    }

    @Override
    public void play(QNRenderView qnRenderView) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        VideoSink renderer = null;

        // clear render
        if (qnRenderView == null && frameDispatcher != null) {
            // renderer is still null here, so this detaches the current view from the forwarder
            // before native is told to drop the target.
            frameDispatcher.setTarget(renderer);
            if (addedAsPlayTarget) {
                nativeAddPlayTarget(getNativeTrack(), null);
                addedAsPlayTarget = false;
            }

            return;
        }

        if (!addedAsPlayTarget) {
            nativeAddPlayTarget(getNativeTrack(), this);
            addedAsPlayTarget = true;
        }

        // init render
        if (qnRenderView instanceof QNSurfaceView) {
            // Each view type is initialised with the shared EGL context from RtcCore; any other
            // QNRenderView subtype leaves renderer null, so the forwarder gets no target.
            renderer = ((QNSurfaceView) qnRenderView);
            ((QNSurfaceView) qnRenderView).init(RtcCore.getEglContext(), null);
        } else if (qnRenderView instanceof QNTextureView) {
            renderer = ((QNTextureView) qnRenderView);
            ((QNTextureView) qnRenderView).init(RtcCore.getEglContext(), null);
        }

        // Runs for any non-null view, even one that is neither a surface nor a texture view.
        RtcCore.addRenderView(qnRenderView);
        if (frameDispatcher != null) {
            frameDispatcher.setTarget(renderer);
        }
    }

    @Override
    public void setProfile(QNTrackProfile profile) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }

        nativeSetProfile(getNativeTrack(), profile);
    }

    @Override
    public boolean isMultiProfileEnabled() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return false;
        }
        return nativeIsMultiProfileEnabled(getNativeTrack());
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        if (frameDispatcher != null) {
            frameDispatcher.setFrameListener(listener);
        }
    }

    @CalledByNative
    public void onFrame(VideoFrame frame) {
        if (frameDispatcher != null) {
            frameDispatcher.onFrame(frame);
        }
    }

    @CalledByNative
    @Override
    public void destroy() {
        // The parent zeroes the native handle first, so later play, setProfile or
        // isMultiProfileEnabled calls only log a warning.
        super.destroy();
        frameDispatcher.reset();
    }
}
