package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

/**
 * 自定义音频轨配置
 */
public class QNCustomAudioTrackConfig {
  public String mTag;
  /**
   * The default is a shared preset reference, not a copy.
   */
  public QNAudioQuality mAudioQuality = QNAudioQualityPreset.STANDARD;

  /**
   * 使用空 Tag 作为轨道的标志符
   */
  public QNCustomAudioTrackConfig() {
    // Delegates with an empty tag, so getTag returns null only if null is passed explicitly.
    this("");
  }

  /**
   * 自定义轨道标志符
   *
   * @param tag 音频轨标识
   */
  public QNCustomAudioTrackConfig(String tag) {
    mTag = tag;
  }

  /**
   * 获取音频轨标识
   *
   * @return 音频轨标识，不设置的话默认为空
   */
  @CalledByNative
  public String getTag() {
    return mTag;
  }

  /**
   * 获取音频轨编码质量
   *
   * @return 音频编码质量，默认为 {@link QNAudioQualityPreset#STANDARD}
   */
  @CalledByNative
  public QNAudioQuality getAudioQuality() {
    return mAudioQuality;
  }

  /**
   * 设置音频轨编码质量
   *
   * @param audioQuality 音频编码质量，默认为 {@link QNAudioQualityPreset#STANDARD}
   * @return QNCustomAudioTrackConfig
   */
  public QNCustomAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
    // Stored as given, with no null check or validation.
    mAudioQuality = audioQuality;
    return this;
  }
}
