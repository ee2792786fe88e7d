/*
 * Front and back camera positions; native indices map to them by declaration order.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public enum QNCameraFacing {
  FRONT,
  BACK;

  @CalledByNative("QNCameraFacing")
  public static QNCameraFacing fromNativeIndex(int i) {
    return QNCameraFacing.values()[i];
  }
}
