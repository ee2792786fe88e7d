/*
 * Holds one image source for the SDK, which is either a Bitmap, a resource id or a file path, plus
 * an optional target size. Each setter stores its source and clears the other two. getImageBitmap
 * first works out the output size from the stored size or the frame size. It then decodes or
 * scales whichever source is set, checking the bitmap first, then the id, then the path.
 * isValidate only reports whether any source is set.
 */
package com.qiniu.droid.rtc.model;

import rtc.droid.util.DeviceUtils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * SDK 所使用的图片基本类
 */
public class QNImage {
    public static final String TAG = "QNImage";
    /**
     * -1 marks "no resource id". setResourceID rejects negative ids, so an id set through it can
     * never be mistaken for this marker.
     */
    public int mResourceId = -1;
    public String mResourcePath = null;
    public Bitmap mResourceBitmap;
    /**
     * A value of 0 or below means "use the frame's dimension" in getImageBitmap. Width and height
     * fall back separately.
     */
    public int mImageWidth = 0;
    public int mImageHeight = 0;
    public Context mContext;

    /**
     * 构造函数
     */
    public QNImage(Context context) {
        if (null != context) {
            // The application context is stored instead of the caller's context. It is used only
            // to reach Resources when decoding by id.
            this.mContext = context.getApplicationContext();
        } else {
            // Rejecting null here keeps mContext non-null for the later getResources call.
            throw new IllegalArgumentException("Illegal context.");
        }
    }

    /**
     * 设置显示的图片资源路径
     *
     * @param path 显示的图片资源路径
     * @return QNImage 实例本身
     */
    public QNImage setResourcePath(String path) {
        if (null != path) {
            this.mResourcePath = path;
            // Clearing the other two sources matters because getImageBitmap picks by priority. A
            // bitmap left over from an earlier call would otherwise win over this path.
            this.mResourceId = -1;
            this.mResourceBitmap = null;
        } else {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        return this;
    }

    /**
     * 获取显示的图片资源路径
     *
     * @return 显示的图片资源路径
     */
    public String getResourcePath() {
        return this.mResourcePath;
    }

    /**
     * 设置显示的图片资源 ID
     *
     * @param resId 显示的图片资源 ID
     * @return QNImage 实例本身
     */
    @SuppressWarnings("UnusedReturnValue")
    public QNImage setResourceID(int resId) {
        // Id 0 is accepted. Negative ids are refused so that -1 stays reserved as the unset
        // marker.
        if (0 <= resId) {
            this.mResourceId = resId;
            this.mResourcePath = null;
            this.mResourceBitmap = null;
        } else {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        return this;
    }

    /**
     * 获取显示的图片资源 ID
     *
     * @return 显示的图片资源 ID
     */
    public int getResourceId() {
        return this.mResourceId;
    }

    /**
     * 设置显示的图片资源
     *
     * @param bitmap 显示的图片资源
     * @return QNImage 实例本身
     */
    public QNImage setResourceBitmap(Bitmap bitmap) {
        if (null != bitmap) {
            this.mResourceBitmap = bitmap;
            this.mResourceId = -1;
            this.mResourcePath = null;
        } else {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        return this;
    }

    /**
     * 获取显示的图片资源
     *
     * @return 显示的图片资源
     */
    public Bitmap getResourceBitmap() {
        return mResourceBitmap;
    }

    /**
     * 生成图片
     *
     * @param width  视频帧宽度
     * @param height 视频帧高度
     */
    public Bitmap getImageBitmap(int width, int height) {
        // Each dimension is chosen on its own. For example, setSize(100, 0) on a 640x480 frame
        // gives a target of 100x480.
        int dstWidth = mImageWidth <= 0 ? width : mImageWidth;
        int dstHeight = mImageHeight <= 0 ? height : mImageHeight;

        Bitmap decodeBitmap = null;
        // The order is bitmap, then resource id, then path. With no source set the method returns
        // null.
        if (null != mResourceBitmap) {
            decodeBitmap = DeviceUtils.scaleBitmap(mResourceBitmap, dstWidth, dstHeight);
        } else if (-1 != mResourceId) {
            decodeBitmap = DeviceUtils.decodeResourceScaled(mContext.getResources(), mResourceId, dstWidth, dstHeight);
        } else if (null != mResourcePath) {
            decodeBitmap = DeviceUtils.decodeFileScaled(mResourcePath, dstWidth, dstHeight);
        }
        return decodeBitmap;
    }

    /**
     * 当前 image 实例是否可用
     *
     * @return true 可用 false 不可用
     */
    public boolean isValidate() {
        // This is true as soon as any source field is set. It does not check that the source can
        // actually be decoded.
        return (null != mResourceBitmap) || (null != mResourcePath) || (-1 != mResourceId);
    }

    /**
     * 设置水印画面的尺寸
     *
     * @param width  水印图片宽度
     * @param height 水印图片高度
     * @return QNImage 实例本身
     */
    @SuppressWarnings("UnusedReturnValue")
    public QNImage setSize(int width, int height) {
        // The values are not validated. Zero or negative values make getImageBitmap use the frame
        // size for that dimension.
        this.mImageWidth = width;
        this.mImageHeight = height;
        return this;
    }

    /**
     * 获取水印画面的宽度
     *
     * @return 水印图片宽度
     */
    public int getWidth() {
        return mImageWidth;
    }

    /**
     * 获取水印画面的高度
     *
     * @return 水印图片高度
     */
    public int getHeight() {
        return mImageHeight;
    }
}
