/*
 * Describes an image placed on the transcoded stream, such as a watermark or background, by URL,
 * position and size. isValidate checks what is needed to draw it, and toJsonObject writes it under
 * the keys w, h, x, y and url.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.JsonUtils;

import android.text.TextUtils;

import org.json.JSONObject;
import org.britevel.CalledByNative;

public class QNTranscodingLiveStreamingImage {

    public String mUrl;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;

    @CalledByNative
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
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

    public boolean isValidate() {
        // Needs a positive width, a positive height and a non-empty URL. x and y are not checked,
        // so an image at negative coordinates still passes.
        return getWidth() > 0 && getHeight() > 0 && !TextUtils.isEmpty(getUrl());
    }

    /**
     * Does not call isValidate, so an image with zero size or no URL is serialized as is. The
     * caller decides validity first.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        JsonUtils.putSafely(json, "w", getWidth());
        JsonUtils.putSafely(json, "h", getHeight());
        JsonUtils.putSafely(json, "x", getX());
        JsonUtils.putSafely(json, "y", getY());
        JsonUtils.putSafely(json, "url", getUrl());
        return json;
    }

}
