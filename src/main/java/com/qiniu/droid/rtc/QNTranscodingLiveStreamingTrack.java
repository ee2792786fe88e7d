/*
 * Places one track in the transcoded stream layout by track ID, position, stacking order, size,
 * render mode and an SEI flag. Native code reads the values through the annotated getters, and
 * toJsonObject writes them under the keys trackid, stretchMode, x, y, z, w, h and supportsei.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.JsonUtils;

import org.json.JSONObject;
import org.britevel.CalledByNative;

public class QNTranscodingLiveStreamingTrack {

    public String mTrackID;
    public int mX;
    public int mY;
    /**
     * The stacking order is written as z, and no range is enforced on it here.
     */
    public int mZOrder;
    public int mWidth;
    public int mHeight;
    /**
     * Defaults to ASPECT_FILL, which is serialized as aspectFill.
     */
    public QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    public boolean mSEIEnabled;

    @CalledByNative
    public String getTrackID() {
        return mTrackID;
    }

    public void setTrackID(String trackID) {
        this.mTrackID = trackID;
    }

    @CalledByNative
    public int getX() {
        return mX;
    }

    public void setX(int x) {
        this.mX = x;
    }

    @CalledByNative
    public int getY() {
        return mY;
    }

    public void setY(int y) {
        this.mY = y;
    }

    @CalledByNative
    public int getZOrder() {
        return mZOrder;
    }

    public void setZOrder(int ZOrder) {
        this.mZOrder = ZOrder;
    }

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    @CalledByNative
    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setRenderMode(QNRenderMode renderMode) {
        this.mRenderMode = renderMode;
    }

    @CalledByNative
    public boolean isSEIEnabled() {
        return mSEIEnabled;
    }

    public void setSEIEnabled(boolean SEIEnabled) {
        this.mSEIEnabled = SEIEnabled;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        JsonUtils.putSafely(json, "trackid", getTrackID());
        // A null render mode leaves out the stretchMode key instead of throwing on getMode. Every
        // other key is put unconditionally.
        if (getRenderMode() != null) {
            // The enum's mode string is written, not its constant name, so FILL goes out as
            // scaleToFit.
            JsonUtils.putSafely(json, "stretchMode", getRenderMode().getMode());
        }
        JsonUtils.putSafely(json, "x", getX());
        JsonUtils.putSafely(json, "y", getY());
        JsonUtils.putSafely(json, "z", getZOrder());
        JsonUtils.putSafely(json, "w", getWidth());
        JsonUtils.putSafely(json, "h", getHeight());
        JsonUtils.putSafely(json, "supportsei", isSEIEnabled());
        return json;
    }

}
