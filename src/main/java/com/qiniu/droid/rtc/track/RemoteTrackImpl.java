/*
 * Base for tracks subscribed from remote users. It reports whether the track is subscribed and
 * keeps at most one native info-changed listener per track, identified by a handle. Profile and
 * mute callbacks are re-posted through a wrapper to the main looper, so the caller's listener runs
 * on the main thread. destroy releases the handle before the TrackImpl teardown.
 */
package com.qiniu.droid.rtc.track;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;

public class RemoteTrackImpl extends TrackImpl implements QNRemoteTrack {

    /**
     * Handle from nativeSetInfoChangedListener; zero means no listener is registered.
     */
    public long infoChangedListenerHandle;

    public static native boolean nativeIsSubscribed(long nativeTrack);

    public static native long nativeSetInfoChangedListener(long nativeTrack, QNTrackInfoChangedListener listener);

    public static native void nativeUnSetInfoChangedListener(long nativeTrack, long callbackHandle);

    public RemoteTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public boolean isSubscribed() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return false;
        }
        return nativeIsSubscribed(getNativeTrack());
    }

    @Override
    public void setTrackInfoChangedListener(QNTrackInfoChangedListener listener) {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        // Replacing a listener releases the old native registration first, and passing null leaves
        // none registered.
        if (infoChangedListenerHandle != 0) {
            nativeUnSetInfoChangedListener(getNativeTrack(), infoChangedListenerHandle);
            infoChangedListenerHandle = 0;
        }
        if (listener != null) {
            // Each registration creates its own main-looper Handler inside a new wrapper.
            infoChangedListenerHandle = nativeSetInfoChangedListener(getNativeTrack(), new WrapperInfoChangedListener(listener, new Handler(Looper.getMainLooper())));
        }
    }

    @Override
    public void destroy() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        if (infoChangedListenerHandle != 0) {
            nativeUnSetInfoChangedListener(getNativeTrack(), infoChangedListenerHandle);
            infoChangedListenerHandle = 0;
        }
        super.destroy();
    }

    @Override
    public String toString() {
        // The format differs from LocalTrackImpl: it uses square brackets, includes the user ID,
        // and omits the tag.
        return "[" +
                "userId: " + getUserID() +
                ", trackId:" + getTrackID() +
                ", video:" + isVideo() +
                ", mute:" + isMuted() +
                ']';
    }

    private static class WrapperInfoChangedListener implements QNTrackInfoChangedListener {
        public final QNTrackInfoChangedListener listener;
        public final Handler handler;

        public WrapperInfoChangedListener(QNTrackInfoChangedListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onVideoProfileChanged(QNTrackProfile profile) {
            handler.post(() -> listener.onVideoProfileChanged(profile));
        }

        @Override
        public void onMuteStateChanged(boolean muted) {
            handler.post(() -> listener.onMuteStateChanged(muted));
        }
    }
}
