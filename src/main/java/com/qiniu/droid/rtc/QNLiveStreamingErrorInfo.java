package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 旁路直播错误信息。Built by native code, and by QNRTCClient for argument errors found before any
 * native call.
 */
public class QNLiveStreamingErrorInfo {
    public Type type;
    public int code;
    public String message;

    /**
     * Parameter order is type, code, message for both native and Java callers; keep this signature
     * matched with the native caller.
     */
    @CalledByNative
    public QNLiveStreamingErrorInfo(Type type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    /**
     * 出错的操作
     *
     * @return {@link Type}
     */
    public Type getType() {
        return type;
    }

    /**
     * 错误码，见 {@link QNErrorCode}
     *
     * @return 错误码
     */
    public int getCode() {
        return code;
    }

    /**
     * 错误信息
     *
     * @return 错误信息
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "QNLiveStreamingErrorInfo{" +
                "type=" + type +
                ", code=" + code +
                ", message='" + message + '\'' +
                '}';
    }

    public enum Type {
        /**
         * 开始旁路直播
         */
        START,
        /**
         * 停止旁路直播
         */
        STOP,
        /**
         * 更新合流布局
         */
        UPDATE;

        /**
         * The native index is the ordinal; an index out of range throws.
         */
        @CalledByNative("Type")
        public static Type fromNativeIndex(int i) {
            // Inserting or reordering constants shifts which operation each native index means;
            // the valid indexes are 0 to 2.
            return Type.values()[i];
        }
    }
}
