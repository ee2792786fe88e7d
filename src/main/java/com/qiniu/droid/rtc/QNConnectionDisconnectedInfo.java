/*
 * Carries why a connection ended: a Reason, plus an error code and message, all of which native
 * code fills in through the constructor and which stay readable as public fields or through the
 * getters.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNConnectionDisconnectedInfo {
  public Reason reason;
  public int errorCode;
  public String errorMessage;

  @CalledByNative
  public QNConnectionDisconnectedInfo(Reason reason, int errorCode, String errorMessage) {
    this.reason = reason;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * 断开原因
   *
   * @return 断开原因
   */
  public Reason getReason() {
    return this.reason;
  }

  /**
   * 错误码，如果存在的话
   *
   * @return 错误码
   */
  public int getErrorCode() {
    return this.errorCode;
  }

  /**
   * 错误信息
   *
   * @return 错误信息
   */
  public String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * Native code picks a reason by ordinal through fromNativeIndex, so reordering these constants
   * changes which reason an index yields.
   */
  public enum Reason {
    /**
     * 主动离开
     */
    LEAVE,
    /**
     * 被踢出
     */
    KICKED_OUT,
    /**
     * 房间关闭
     */
    ROOM_CLOSED,
    /**
     * 房间已满
     */
    ROOM_FULL,
    /**
     * 因错误而断开
     */
    ERROR;

    @CalledByNative("Reason")
    public static Reason fromNativeIndex(int i) {
      // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
      return Reason.values()[i];
    }
  }
}
