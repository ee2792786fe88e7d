/*
 * Log settings read by native code: output directory, level, tag and maximum size.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.DeviceUtils;

import android.content.Context;
import android.os.Environment;

import org.britevel.CalledByNative;

public class QNLogConfig {

    public String mDir;
    public QNLogLevel mLogLevel;
    public String mTag;
    /**
     * Default size limit of 3 MiB (3,145,728 bytes).
     */
    public long mMaxSizeInBytes = 3 * 1024 * 1024;

    public QNLogConfig(Context context) {
        this(context, QNLogLevel.INFO);
    }

    public QNLogConfig(Context context, QNLogLevel level) {
        // The app's external files directory is used only when external storage is mounted and
        // that directory exists; otherwise internal app storage is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && context.getExternalFilesDir(null) != null) {
            mDir = context.getExternalFilesDir(null).getPath();
        } else {
            mDir = context.getFilesDir().getAbsolutePath();
        }
        mLogLevel = level;
        // The default tag comes from DeviceUtils.getSdkId.
        mTag = DeviceUtils.getSdkId(context);
    }

    @CalledByNative
    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
    }

    @CalledByNative
    public String getDir() {
        return mDir;
    }

    public void setDir(String dir) {
        mDir = dir;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    @CalledByNative
    public long getMaxSizeInBytes() {
        return mMaxSizeInBytes;
    }

    public void setMaxSizeInBytes(long maxSizeInBytes) {
        this.mMaxSizeInBytes = maxSizeInBytes;
    }
}
