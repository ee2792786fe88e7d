/*
 * Drives a local video track. Rendering, SEI messages, encoder settings and frame listening each
 * go to a static native call on the track handle, after a validity check that warns and returns
 * when the track is invalid. Before passing a supported view to native as a video sink, play
 * prepares it with the shared EGL context from RtcCore.
 */
package com.qiniu.droid.rtc.track;

import app.rtc.manager.RtcCore;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.britevel.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {
    public static native void nativeSendSEI(long nativeTrack, String sei, byte[] uuid, int repeatCount);

    public static native int nativeSendSEI2(long nativeTrack, byte[] sei, byte[] uuid, int repeatCount);

    public static native void nativeSetVideoEncoderConfig(long nativeTrack, QNVideoEncoderConfig config);

    public static native void nativePlay(long nativeTrack, VideoSink sink);

    public static native void nativeSetVideoFrameListener(long nativeTrack, QNVideoFrameListener listener);

    public LocalVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void play(QNRenderView view) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        // A null view is sent to native as a null sink, and the method returns before anything is
        // registered with RtcCore.
        if (view == null) {
            nativePlay(getNativeTrack(), null);
            return;
        }
        // Only QNSurfaceView and QNTextureView are initialized and used as sinks; any other
        // QNRenderView is still registered with RtcCore, but native receives a null sink.
        VideoSink sink = null;
        if (view instanceof QNSurfaceView) {
            QNSurfaceView qnSurfaceView = (QNSurfaceView) view;
            qnSurfaceView.init(RtcCore.getEglContext(), null);
            sink = qnSurfaceView;
        } else if (view instanceof QNTextureView) {
            QNTextureView qnTextureView = (QNTextureView) view;
            qnTextureView.init(RtcCore.getEglContext(), null);
            sink = qnTextureView;
        }
        RtcCore.addRenderView(view);
        nativePlay(getNativeTrack(), sink);
    }

    @Override
    public void sendSEI(String sei, int repeatCount) {
        // The short overloads delegate with a null uuid. The string form returns nothing, while
        // the byte form returns the native result code.
        sendSEI(sei, null, repeatCount);
    }

    @Override
    public void sendSEI(String sei, byte[] uuid, int repeatCount) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        nativeSendSEI(getNativeTrack(), sei, uuid, repeatCount);
    }

    @Override
    public int sendSEI(byte[] sei, int repeatCount) {
        return sendSEI(sei, null, repeatCount);
    }

    @Override
    public int sendSEI(byte[] sei, byte[] uuid, int repeatCount) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            // error code returned when the native track is no longer valid
            return 10053;
        }
        // The byte-array path uses a separate native entry that reports a result, unlike the
        // string path, which ignores any outcome.
        return nativeSendSEI2(getNativeTrack(), sei, uuid, repeatCount);
    }

    @Override
    public void setVideoEncoderConfig(QNVideoEncoderConfig config) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        nativeSetVideoEncoderConfig(getNativeTrack(), config);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        nativeSetVideoFrameListener(getNativeTrack(), listener);
    }
}
