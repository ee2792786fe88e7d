package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 摄像头视频轨配置
 */
public class QNCameraVideoTrackConfig {
  /**
   * Native code reads these values through the annotated getters. The setters return this so calls
   * can be chained.
   */
  public String mTag;
  public QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;
  /**
   * The default is the preset object itself, not a copy, so every config keeping the default
   * shares that one instance.
   */
  public QNVideoCaptureConfig mVideoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
  /**
   * Each config gets its own new encoder config (640x480, 20, 800), so changing one config's
   * default never affects another.
   */
  public QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
  /**
   * Defaults to false, meaning multi-profile is off unless it is set.
   */
  public boolean mMultiProfileEnabled;

  /**
   * 使用空 Tag 作为轨道的标志符
   */
  public QNCameraVideoTrackConfig() {
    // The default identifier is an empty string, not null.
    this("");
  }

  /**
   * 自定义轨道标志符
   *
   * @param tag 轨道标志符
   */
  public QNCameraVideoTrackConfig(String tag) {
    mTag = tag;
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
   * 获取当前使用的摄像头位置信息
   *
   * @return 摄像头位置信息，前置 {@link QNCameraFacing#FRONT}，后置 {@link QNCameraFacing#BACK}
   */
  @CalledByNative
  public QNCameraFacing getCameraFacing() {
    return mCameraFacing;
  }

  /**
   * 设置当前使用的摄像头位置信息
   *
   * @param cameraFacing 摄像头位置信息，前置 {@link QNCameraFacing#FRONT}，后置 {@link QNCameraFacing#BACK}
   * @return QNCameraVideoTrackConfig
   */
  public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
    // Stored as given with no null check; the getter hands back whatever was set.
    mCameraFacing = cameraFacing;
    return this;
  }

  /**
   * 获取视频轨采集配置
   *
   * @return 视频采集配置，默认为 {@link QNVideoCaptureConfigPreset#CAPTURE_640x480}
   */
  @CalledByNative
  public QNVideoCaptureConfig getVideoCaptureConfig() {
    return mVideoCaptureConfig;
  }

  /**
   * 设置视频轨采集配置
   *
   * @param videoCaptureConfig 视频采集配置，默认为 {@link QNVideoCaptureConfigPreset#CAPTURE_640x480}
   * @return QNCameraVideoTrackConfig
   */
  public QNCameraVideoTrackConfig setVideoCaptureConfig(QNVideoCaptureConfig videoCaptureConfig) {
    // Stored by reference without validation, so later changes to the passed object show through
    // here.
    mVideoCaptureConfig = videoCaptureConfig;
    return this;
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
   * @return QNCameraVideoTrackConfig
   */
  public QNCameraVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
    // Stored by reference without validation, so later changes to the passed object show through
    // here.
    mVideoEncoderConfig = videoEncoderConfig;
    return this;
  }

  /**
   * 获取是否启用多流
   *
   * @return 是否启用大小流, true: 启用, false: 不启用
   */
  @CalledByNative
  public boolean isMultiProfileEnabled() {
    return mMultiProfileEnabled;
  }

  /**
   * 设置是否开启多流
   *
   * @param multiProfileEnabled 是否启用大小流，true: 启用, false: 不启用
   * @return QNCameraVideoTrackConfig
   */
  public QNCameraVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
    mMultiProfileEnabled = multiProfileEnabled;
    return this;
  }
}
