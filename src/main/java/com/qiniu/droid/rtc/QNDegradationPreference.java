package com.qiniu.droid.rtc;

/**
 * 编码参数调整规则枚举
 */
public enum QNDegradationPreference {
  /**
   * 默认值
   */
  DEFAULT,
  /**
   * 保持帧率
   */
  MAINTAIN_FRAMERATE,
  /**
   * 保持分辨率
   */
  MAINTAIN_RESOLUTION,
  /**
   * 平衡策略
   */
  BALANCED,
  /**
   * 只调整码率
   */
  ADAPT_BITRATE_ONLY;
}
