/*
 * Holds one snapshot of CDN streaming statistics, namely send frame rate, video and audio bitrate
 * and dropped video frame count, as public int fields that toString prints in declaration order.
 */
package com.qiniu.droid.rtc;

import org.britevel.CalledByNative;

public class QNCDNStreamingStats {
  public int sendVideoFps;
  public int videoBitrate;
  public int audioBitrate;
  public int droppedVideoFrames;

  /**
   * Marked for calls from native code, so its parameter order and types form a contract with that
   * side.
   */
  @CalledByNative
  public QNCDNStreamingStats(int sendVideoFps, int videoBitrate, int audioBitrate, int droppedVideoFrames) {
    this.sendVideoFps = sendVideoFps;
    this.videoBitrate = videoBitrate;
    this.audioBitrate = audioBitrate;
    this.droppedVideoFrames = droppedVideoFrames;
  }
  
  @Override
  public String toString() {
    return "QNCDNStreamingStats{" +
          "sendVideoFps=" + sendVideoFps +
          ", videoBitrate=" + videoBitrate +
          ", audioBitrate=" + audioBitrate +
          ", droppedVideoFrames=" + droppedVideoFrames +
          '}';
  }
}
