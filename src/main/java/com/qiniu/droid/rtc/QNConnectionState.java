package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 连接状态
 */
public enum QNConnectionState {
  /**
   * 没有与 RTC 服务器建立连接
   */
  DISCONNECTED,
  /**
   * 正在与 RTC 服务器建立连接
   */
  CONNECTING,
  /**
   * 已与 RTC 服务器建立连接
   */
  CONNECTED,
  /**
   * 重连中
   */
  RECONNECTING,
  /**
   * 重连成功
   */
  RECONNECTED;

  /**
   * The native index is the ordinal. Keep the declaration order aligned with the native states and
   * append any new state at the end.
   */
  @CalledByNative("QNConnectionState")
  public static QNConnectionState fromNativeIndex(int i) {
    return QNConnectionState.values()[i];
  }
}
