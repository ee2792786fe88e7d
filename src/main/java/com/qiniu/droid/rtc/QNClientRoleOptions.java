/*
 * Audience latency levels, low and ultra-low, each carrying an int code read through getValue.
 */
package com.qiniu.droid.rtc;

/**
 * 观众角色的延迟等级
 */
public enum QNClientRoleOptions {
  /**
   * 直播低延迟
   */
  AUDIENCE_LATENCY_LEVEL_LOW(0),

  /**
   * 直播超低延迟
   */
  AUDIENCE_LATENCY_LEVEL_ULTRA_LOW(1);

  public final int mValue;

  QNClientRoleOptions(int value) {
    mValue = value;
  }

  public int getValue() {
    return mValue;
  }
}
