package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 自定义视频轨配置
 */
public class QNCustomVideoTrackConfig {
  public String mTag;
  /**
   * Each config gets its own new encoder config (640x480, 20, 800), so edits to one config's
   * default do not affect other configs.
   */
  public QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
  /**
   * Defaults to false, meaning multi-profile is off unless it is set.
   */
  public boolean mMultiProfileEnabled;

  /**
   * 使用空 Tag 作为轨道的标识符
   */
  public QNCustomVideoTrackConfig() {
    // The default identifier is an empty string rather than null.
    this("");
  }

  /**
   * 自定义轨道标志符
   *
   * @param tag 视频轨标识
   */
  public QNCustomVideoTrackConfig(String tag) {
    mTag = tag;
  }

  /**
   * 获取视频轨编码配置
   *
   * @return 视频编码配置，默认为 QNVideoEncoderConfig(640, 480, 20, 800)
   */
  @CalledByNative
  public QNVideoEncoderConfig getVideoEncoderConfig() {
    return mVideoEncoderConfig;
  }

  /**
   * 设置视频轨编码配置
   *
   * @param videoEncoderConfig 视频编码配置，默认为 QNVideoEncoderConfig(640, 480, 20, 800)
   * @return QNCustomVideoTrackConfig
   */
  public QNCustomVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
    // Stored by reference with no null check, so later changes to the passed object show through
    // here.
    mVideoEncoderConfig = videoEncoderConfig;
    return this;
  }

  /**
   * 获取视频轨标识
   *
   * @return 视频轨标识，不设置的话默认为空
   */
  @CalledByNative
  public String getTag() {
    return mTag;
  }

  /**
   * 获取是否开启多流
   *
   * @return 是否启用大小流，true: 启用, false: 不启用
   */
  @CalledByNative
  public boolean isMultiProfileEnabled() {
    return mMultiProfileEnabled;
  }

  /**
   * 设置是否开启多流
   *
   * @param multiProfileEnabled 是否启用大小流，true: 启用, false: 不启用
   * @return QNCustomVideoTrackConfig
   */
  public QNCustomVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
    mMultiProfileEnabled = multiProfileEnabled;
    return this;
  }
}
