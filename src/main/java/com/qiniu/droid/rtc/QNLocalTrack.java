package com.qiniu.droid.rtc;

/**
 * 本地 Track 接口
 */
public interface QNLocalTrack extends QNTrack {

    /**
     * 设置是否静音
     *
     * @param muted 是否静音
     */
    void setMuted(boolean muted);

    /**
     * 销毁 Track，销毁后不可再使用
     */
    void destroy();
}
