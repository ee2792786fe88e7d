/*
 * Relay outcome states reported by native code, which are converted from an ordinal index.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public enum QNMediaRelayState {

    /**
     * 已经成功开始主播跨房间连麦、转推或转发
     */
    SUCCESS,

    /**
     * 主播跨房间连麦、转推或转发已停止
     */
    STOPPED,

    /**
     * 目标房间鉴权失败
     */
    INVALID_TOKEN,

    /**
     * 目标房间不存在
     */
    NO_ROOM,

    /**
     * 目标房间已关闭
     */
    ROOM_CLOSED,

    /**
     * 播放器已存在，添加播放器失败
     */
    PLAYER_EXISTED,

    /**
     * 未知异常
     */
    UNKNOWN;

    @CalledByNative("QNMediaRelayState")
    public static QNMediaRelayState fromNativeIndex(int nativeIndex) {
        // 255 and any index at or past the seven constants map to UNKNOWN; any other index is used
        // as the ordinal, so 2 yields INVALID_TOKEN.
        if (nativeIndex == 255 || nativeIndex >= values().length) {
            return UNKNOWN;
        }
        return values()[nativeIndex];
    }
}
