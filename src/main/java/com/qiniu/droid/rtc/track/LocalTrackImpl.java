/*
 * Base for tracks published from this device. It adds muting and teardown on top of TrackImpl and
 * forwards both to static native calls keyed by the track handle. destroy runs the parent
 * teardown, then unregisters the track from RtcCore, then frees the native track, in that order.
 */
package com.qiniu.droid.rtc.track;

import app.rtc.manager.RtcCore;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNLocalTrack;

public class LocalTrackImpl extends TrackImpl implements QNLocalTrack {

    public static native void nativeSetMuted(long nativeTrack, boolean muted);

    public static native void nativeDestroyTrack(long nativeTrack);

    public LocalTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void setMuted(boolean muted) {
        if (isNativeValid()) {
            nativeSetMuted(getNativeTrack(), muted);
        } else {
            warnNoNativeTrack();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("trackId: ").append(getTrackID());
        sb.append(", video: ").append(isVideo());
        // TextUtils.isEmpty treats null and empty alike, so an unset tag omits the whole tag field
        // rather than printing an empty value.
        if (!TextUtils.isEmpty(getTag())) {
            sb.append(", tag: ").append(getTag());
        }
        sb.append(", muted: ").append(isMuted());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public void destroy() {
        if (!isNativeValid()) {
            warnNoNativeTrack();
            return;
        }
        // The handle is read first because super.destroy invalidates it, yet it is still needed
        // for the final native free after RtcCore has released this track.
        long nativeTrack = getNativeTrack();
        super.destroy();
        RtcCore.removeLocalTrack(this);
        nativeDestroyTrack(nativeTrack);
    }
}
