/*
 * Describes one direct live stream push, pairing local audio and video tracks with a publish URL
 * and a stream ID that come from QNLiveStreamingConfig. toJsonObject gathers the stream ID, the
 * URL with its internal flag and the track IDs into one JSON object and logs it.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.HashUtils;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.britevel.CalledByNative;

/**
 * 旁路直播推流配置
 */
public class QNDirectLiveStreamingConfig extends QNLiveStreamingConfig {
  public static final String TAG = "QNDirectLiveStreamingConfig";

  public QNLocalVideoTrack mVideoTrack;
  public QNLocalAudioTrack mAudioTrack;
  /**
   * Appended to the publish URL as the internal query value; defaults to true.
   */
  public boolean mInternalForward = true;

  /**
   * 获取附带 internal 参数的推流地址
   *
   * @return 推流地址
   */
  private String getPublishUrlInternal() {
    // Uses & when the URL already has a query, so "a/b?k=1" becomes "a/b?k=1&internal=true" and
    // "a/b" becomes "a/b?internal=true".
    String prefix = getUrl().contains("?") ? "&internal=" : "?internal=";
    return getUrl() + prefix + mInternalForward;
  }

  /**
   * 获取旁路直播本地视频轨
   *
   * @return 本地视频轨，如果不存在则为空
   */
  @CalledByNative
  public QNLocalVideoTrack getVideoTrack() {
    return mVideoTrack;
  }

  /**
   * 设置旁路直播推流本地视频轨
   *
   * @param track 本地视频轨
   */
  public void setVideoTrack(QNLocalVideoTrack track) {
    mVideoTrack = track;
  }

  /**
   * 获取旁路直播本地音频轨
   *
   * @return 本地音频轨，如果不存在则为空
   */
  @CalledByNative
  public QNLocalAudioTrack getAudioTrack() {
    return mAudioTrack;
  }

  /**
   * 设置旁路直播推流本地音频轨
   *
   * @param track 本地音频轨
   */
  public void setAudioTrack(QNLocalAudioTrack track) {
    mAudioTrack = track;
  }

  @Override
  public int hashCode() {
    // Hashes only the stream ID and URL, seeded with 23, so configs that differ only in their
    // tracks hash alike.
    int result = HashUtils.hashValue(23, mStreamID);
    result = HashUtils.hashValue(result, mUrl);
    return result;
  }

  /**
   * 获取旁路直播推流配置 Json 对象
   *
   * @return 配置的 Json 对象
   */
  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    JsonUtils.putSafely(jsonObject, "id", getStreamID());
    JsonUtils.putSafely(jsonObject, "publishUrl", getPublishUrlInternal());
    // True only with an audio track and no video track.
    JsonUtils.putSafely(jsonObject, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);
    // The tracks array is added only when a track is set, audio first, each as an object holding
    // its track ID.
    if (mAudioTrack != null || mVideoTrack != null) {
      JSONArray tracks = new JSONArray();
      if (mAudioTrack != null) {
        JSONObject trackJsonObject= new JSONObject();
        JsonUtils.putSafely(trackJsonObject, "trackid", mAudioTrack.getTrackID());
        tracks.put(trackJsonObject);
      }
      if (mVideoTrack != null) {
        JSONObject trackJsonObject= new JSONObject();
        JsonUtils.putSafely(trackJsonObject, "trackid", mVideoTrack.getTrackID());
        tracks.put(trackJsonObject);
      }
      JsonUtils.putSafely(jsonObject, "tracks", tracks);
    }
    RtcLogger.info(TAG, "QNDirectLiveStreamingConfig json : " + jsonObject.toString());
    return jsonObject;
  }
}
