/*
 * Client role, broadcaster or audience, each carrying an int code.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 客户端角色
 */
public enum QNClientRole {
  /**
   * 主播角色
   */
  BROADCASTER(0),

  /**
   * 观众角色
   */
  AUDIENCE(1);

  public final int mValue;

  QNClientRole(int value) {
    mValue = value;
  }

  @CalledByNative("QNClientRole")
  public static QNClientRole fromNativeIndex(int i) {
    // Looks up by ordinal, not mValue; the two agree only while declaration order matches the
    // codes.
    return QNClientRole.values()[i];
  }

  public int getValue() {
    return mValue;
  }
}
