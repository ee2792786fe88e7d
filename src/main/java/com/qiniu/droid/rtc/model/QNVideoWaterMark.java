package com.qiniu.droid.rtc.model;

import rtc.droid.util.DeviceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 所使用的水印类
 */
public class QNVideoWaterMark extends QNImage {
    public static final String TAG = "QNVideoWaterMark";
    public int mAlpha = 255;
    public float mRelativeSize = 0f;
    public float mWaterMarkX = 0f;
    public float mWaterMarkY = 0f;
    /**
     * The size last asked for through setSize (0 for the source's own size); mImageWidth and
     * mImageHeight hold the size last fitted to a frame.
     */
    public int mRequestedWidth = 0;
    public int mRequestedHeight = 0;

    /**
     * 水印相对于视频画面的尺寸
     */
    public enum SIZE {
        /**
         * 相对视频大图
         */
        LARGE(0.4f),
        /**
         * 相对视频中图
         */
        MEDIUM(0.3f),
        /**
         * 相对视频小图
         */
        SMALL(0.2f);

        public float mValue;

        SIZE(float value) {
            mValue = value;
        }

        public float getValue() {
            return mValue;
        }
    }

    /**
     * 构造函数
     */
    public QNVideoWaterMark(Context context) {
        super(context);
    }

    /**
     * Resolves the watermark size for a frame and stores it back in mImageWidth and mImageHeight.
     * Later calls start again from the size asked for (or the current source's own size), not from
     * the fitted one.
     */
    private void checkAndSetResolution(int width, int height) {
        int imageWidth = mRequestedWidth;
        int imageHeight = mRequestedHeight;
        // If either asked-for dimension is unset, both come from the source's natural size. With no
        // source the size is 0x0 and stays so for any non-negative frame size.
        if (0 >= imageWidth || 0 >= imageHeight) {
            if (null != mResourceBitmap) {
                imageWidth = mResourceBitmap.getWidth();
                imageHeight = mResourceBitmap.getHeight();
            } else if (-1 != mResourceId) {
                Point point = DeviceUtils.getResourceBitmapSize(mContext.getResources(), mResourceId);
                imageWidth = point.x;
                imageHeight = point.y;
            } else if (null != mResourcePath) {
                Point point = DeviceUtils.getFileBitmapSize(mResourcePath);
                imageWidth = point.x;
                imageHeight = point.y;
            } else {
                imageWidth = 0;
                imageHeight = 0;
            }
        }

        // 图片超出视频帧时按比例缩小到视频帧内
        if (imageWidth > width || imageHeight > height) {
            // Scales by the axis that overflows more, keeping the aspect ratio. For example,
            // 800x200 in a 640x480 frame gives 1.25 >= 0.42, so it becomes 640x160. Integer
            // division rounds down.
            if ((float) imageWidth / width >= (float) imageHeight / height) {
                imageHeight = imageHeight * width / imageWidth;
                imageWidth = width;
            } else {
                imageWidth = imageWidth * height / imageHeight;
                imageHeight = height;
            }
        }

        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * 设置水印相对于预览画面的尺寸
     *
     * @param size 相对预览大小
     * @return 当前 QNVideoWaterMark 实例
     */
    @SuppressWarnings("UnusedReturnValue")
    public QNVideoWaterMark setRelativeSize(SIZE size) {
        return setRelativeSize(size.getValue());
    }

    /**
     * 设置水印相对于预览画面的尺寸
     *
     * @param size 相对预览大小
     * @return 当前 QNVideoWaterMark 实例
     */
    @SuppressWarnings("UnusedReturnValue")
    public QNVideoWaterMark setRelativeSize(float size) {
        // The size is a fraction of the frame, with 0 excluded and 1 included. The SIZE constants
        // pass 0.4, 0.3 or 0.2.
        if (size <= 0f || size > 1f) {//(0.0f-1.0f]
            throw new IllegalArgumentException("size values MUST be (0.0f-1.0f]");
        }
        mRelativeSize = size;
        return this;
    }

    /**
     * Overridden with the same checks only to return QNVideoWaterMark, so chained calls keep the
     * subclass type.
     */
    @Override
    public QNVideoWaterMark setResourcePath(String path) {
        if (null != path) {
            this.mResourcePath = path;
            this.mResourceId = -1;
            this.mResourceBitmap = null;
        } else {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        return this;
    }

    @Override
    public QNVideoWaterMark setResourceID(int resId) {
        if (0 <= resId) {
            this.mResourceId = resId;
            this.mResourcePath = null;
            this.mResourceBitmap = null;
        } else {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        return this;
    }

    @Override
    public QNVideoWaterMark setSize(int width, int height) {
        mRequestedWidth = width;
        mRequestedHeight = height;
        super.setSize(width, height);
        return this;
    }

    @Override
    public QNVideoWaterMark setResourceBitmap(Bitmap bitmap) {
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
     * 设置水印的相对位置
     *
     * @param relativePositionX 水印相对于视频画面的 X 坐标，取值范围为 >= 0.0f && <= 1.0f
     * @param relativePositionY 水印相对于视频画面的 Y 坐标，取值范围为 >= 0.0f && <= 1.0f
     * @return QNVideoWaterMark 实例本身
     */
    public QNVideoWaterMark setRelativePosition(float relativePositionX, float relativePositionY) {
        // Both ends of [0, 1] are accepted on each axis, unlike setRelativeSize, which refuses 0.
        if ((relativePositionX < 0.0f) || (relativePositionX > 1.0f) || (relativePositionY < 0.0f) || (relativePositionY > 1.0f)) {
            throw new IllegalArgumentException("position values MUST be [0.0f-1.0f]");
        }
        mWaterMarkX = relativePositionX;
        mWaterMarkY = relativePositionY;
        return this;
    }

    /**
     * 设置水印的透明度
     *
     * @param alpha 水印透明度，取值范围为 >= 0 && <= 255
     * @return QNVideoWaterMark 实例本身
     */
    @SuppressWarnings("UnusedReturnValue")
    public QNVideoWaterMark setAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            mAlpha = alpha;
        } else {
            throw new IllegalArgumentException("alpha value should be [0...255]:" + alpha);
        }
        return this;
    }

    /**
     * 获取水印透明度
     *
     * @return 水印透明度
     */
    public int getAlpha() {
        return mAlpha;
    }

    /**
     * 获取水印相对于视频画面的 X 坐标，取值范围为 >= 0.0f && <= 1.0f
     *
     * @return 水印相对于视频画面的 X 坐标
     */
    public float getX() {
        return mWaterMarkX;
    }

    /**
     * 获取水印相对于视频画面的 Y 坐标，取值范围为 >= 0.0f && <= 1.0f
     *
     * @return 水印相对于视频画面的 Y 坐标
     */
    public float getY() {
        return mWaterMarkY;
    }

    /**
     * 获取水印相对于预览画面的尺寸
     *
     * @return 水印尺寸
     */
    public float getRelativeSize() {
        return mRelativeSize;
    }

    /**
     * 获取配置水印
     *
     * @param videoWidth  视频帧宽度
     * @param videoHeight 视频帧高度
     */
    public Bitmap getWatermarkBitmap(int videoWidth, int videoHeight) {
        // The size must be resolved before decoding, because the decode calls below read
        // mImageWidth and mImageHeight.
        checkAndSetResolution(videoWidth, videoHeight);
        Bitmap decodeBitmap = null;
        if (null != mResourceBitmap) {
            decodeBitmap = DeviceUtils.scaleBitmap(mResourceBitmap, mImageWidth, mImageHeight);
        } else if (-1 != mResourceId) {
            decodeBitmap = DeviceUtils.decodeResourceScaled(mContext.getResources(), mResourceId, mImageWidth, mImageHeight);
        } else if (null != mResourcePath) {
            decodeBitmap = DeviceUtils.decodeFileScaled(mResourcePath, mImageWidth, mImageHeight);
        }
        return decodeBitmap;
    }

    /**
     * toString 函数
     * @return 当前 QNVideoWaterMark 实例的描述信息
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only position and alpha are written. JSONObject.put rejects NaN and infinite
            // numbers, which the setters never store, so the catch is reached only through direct
            // writes to the public fields.
            jsonObject.put("PositionX", mWaterMarkX);
            jsonObject.put("PositionY", mWaterMarkY);
            jsonObject.put("Alpha", mAlpha);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
    }
}
