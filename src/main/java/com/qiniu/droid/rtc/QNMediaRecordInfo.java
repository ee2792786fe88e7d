/*
 * Immutable snapshot of a recording, with its file path, size in bytes as an int, and duration,
 * built by native code.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 录制文件信息
 */
public class QNMediaRecordInfo {
    public final String mFilePath;
    public final int mFileSize;
    public final long mDuration;

    @CalledByNative
    public QNMediaRecordInfo(String filePath, int fileSize, long duration) {
        mFilePath = filePath;
        mFileSize = fileSize;
        mDuration = duration;
    }

    /**
     * 获取当前录制文件的存储路径
     *
     * @return 录制文件的存储路径
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 获取当前录制文件的字节大小
     *
     * @return 录制文件的字节大小
     */
    public int getFileSize() {
        return mFileSize;
    }

    /**
     * 获取当前录制文件已录制的时长
     *
     * @return 录制文件已录制时长
     */
    public long getDuration() {
        return mDuration;
    }
}
