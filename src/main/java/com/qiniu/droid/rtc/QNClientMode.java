package com.qiniu.droid.rtc;

/**
 * 模式
 */
public enum QNClientMode {
  /**
   * RTC 模式
   */
  RTC(0),

  /**
   * live 直播模式
   */
  LIVE(1);

  /**
   * getValue exposes this explicit value, not the ordinal, so reordering constants leaves it
   * unchanged.
   */
  public final int mValue;

  QNClientMode(int value) {
    mValue = value;
  }

  public int getValue() {
    return mValue;
  }
}
