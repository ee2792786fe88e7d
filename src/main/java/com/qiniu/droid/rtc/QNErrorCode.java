/*
 * Defines the SDK's numeric error codes as int constants, with 0 for success and nonzero codes
 * grouped by range. 10001 to 10082 cover token, room, player, permission and publish or subscribe
 * failures; 20100 to 20501 cover signalling, HTTP, access token, peer connection and server
 * errors; 21001 to 21009 cover auth, invalid state, reconnect, timeout, fatal and closed live
 * streaming. 22xxx is audio mixing, 23xxx camera, microphone and speaker, 24xxx relay token and
 * client mode or role, and 25xxx token fetching, files and images. 30003 marks duplicate
 * operations and 400xx recording.
 */
package com.qiniu.droid.rtc;

/**
 * Every code is a public static final int set from a literal, so Java inlines it into code
 * compiled against this class, and changing a value means rebuilding that code too. Constants are
 * declared by group, not in numeric order, and no value repeats, so each code names exactly one
 * constant. SERVER_ERROR (10082) and ERROR_SERVER_ERROR (20400) are different codes despite their
 * similar names. ERROR_PUBLISH_FAIL and ERROR_SUBSCRIBE_FAIL are deprecated, so any use of them
 * draws compiler warnings.
 */
public class QNErrorCode {
  /**
   * 成功
   */
  public final static int SUCCESS = 0;
  /**
   * 鉴权失败
   */
  public final static int ERROR_AUTH_FAILED = 21001;
  /**
   * 非法状态
   */
  public final static int ERROR_INVALID_STATE = 21002;
  /**
   * 重连失败
   */
  public final static int ERROR_RECONNECT_FAILED = 21003;
  /**
   * 网络连接超时
   */
  public final static int ERROR_NETWORK_TIMEOUT = 21004;
  /**
   * 致命错误
   */
  public final static int ERROR_FATAL = 21005;
  /**
   * 直播推流已关闭
   */
  public final static int ERROR_LIVE_STREAMING_CLOSED = 21009;
  /**
   * 混音重采样器创建失败
   */
  public final static int ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED = 22001;
  /**
   * 无此音频文件
   */
  public final static int ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND = 22002;
  /**
   * 音频文件读取出错
   */
  public final static int ERROR_AUDIO_MIXING_IO_EXCEPTION = 22003;
  /**
   * 音频文件解码出错
   */
  public final static int ERROR_AUDIO_MIXING_DECODER_EXCEPTION = 22004;
  /**
   * 音频文件 seek 操作失败
   */
  public final static int ERROR_AUDIO_MIXING_SEEK_FAILED = 22005;
  /**
   * 摄像头设备出错
   */
  public final static int ERROR_DEVICE_CAMERA = 23001;
  /**
   * 摄像头被占用或驱逐
   */
  public final static int ERROR_DEVICE_CAMERA_EVICTED = 23002;
  /**
   * 麦克风初始化失败
   */
  public final static int ERROR_MIC_INIT_FAILED = 23006;
  /**
   * 麦克风采集失败
   */
  public final static int ERROR_MIC_CAPTURE_FAILED = 23007;
  /**
   * 扬声器初始化失败
   */
  public final static int ERROR_SPEAKER_INIT_FAILED = 23008;
  /**
   * 扬声器播放失败
   */
  public final static int ERROR_SPEAKER_PLAYOUT_FAILED = 23009;
  /**
   * Token 错误
   */
  public final static int ERROR_TOKEN_ERROR = 10001;
  /**
   * Token 过期
   */
  public final static int ERROR_TOKEN_EXPIRED = 10002;
  /**
   * 重连时 Token 错误
   */
  public final static int ERROR_RECONNECT_TOKEN_ERROR = 10004;
  /**
   * 该房间已被关闭
   */
  public final static int ERROR_ROOM_CLOSED = 10005;
  /**
   * 被踢出房间
   */
  public final static int ERROR_KICKED_OUT_OF_ROOM = 10006;
  /**
   * 房间已满
   */
  public final static int ERROR_ROOM_FULL = 10011;
  /**
   * 房间不存在
   */
  public final static int ERROR_ROOM_NOT_EXIST = 10012;
  /**
   * Player 不存在
   */
  public final static int ERROR_PLAYER_NOT_EXIST = 10021;
  /**
   * Player 已存在
   */
  public final static int ERROR_PLAYER_ALREADY_EXIST = 10022;
  /**
   * 无权限操作
   */
  public final static int ERROR_NO_PERMISSION = 10051;
  /**
   * 服务不可用
   */
  public final static int ERROR_SERVER_UNAVAILABLE = 10052;
  /**
   * 参数错误
   */
  public final static int ERROR_INVALID_PARAMETER = 10053;
  /**
   * 不支持的媒体能力
   */
  public final static int ERROR_MEDIA_CAP_NOT_SUPPORT = 10054;
  /**
   * 服务端限流，稍后再试
   */
  public final static int ERROR_SERVER_BLOCK_TRY_LATER = 10055;
  /**
   * 发布者不存在
   */
  public final static int ERROR_PUBLISHER_NOT_EXIST = 10061;
  /**
   * 订阅者不存在
   */
  public final static int ERROR_SUBSCRIBER_NOT_EXIST = 10062;
  /**
   * 发布了多个主视频或主音频轨
   */
  public final static int ERROR_MULTI_MASTER_VIDEO_OR_AUDIO = 10063;
  /**
   * 轨道发布失败
   */
  public final static int ERROR_PUBLISH_TRACK_FAILED = 10064;
  /**
   * 服务端错误
   */
  public final static int SERVER_ERROR = 10082;
  /**
   * 信令 IO 异常
   */
  public final static int ERROR_SIGNAL_IO_EXCEPTION = 20100;
  /**
   * HTTP 连接超时
   */
  public final static int ERROR_HTTP_SOCKET_TIMEOUT = 20105;
  /**
   * HTTP IO 异常
   */
  public final static int ERROR_HTTP_IO_EXCEPTION = 20106;
  /**
   * HTTP 响应异常
   */
  public final static int ERROR_HTTP_RESPONSE_EXCEPTION = 20107;
  /**
   * AccessToken 无效
   */
  public final static int ERROR_ACCESSTOKEN_INVALID = 20110;
  /**
   * PeerConnection 异常
   */
  public final static int ERROR_PEERCONNECTION = 20300;
  /**
   * 服务器错误
   */
  public final static int ERROR_SERVER_ERROR = 20400;
  /**
   * 发布失败
   */
  @Deprecated
  public final static int ERROR_PUBLISH_FAIL = 20500;
  /**
   * 订阅失败
   */
  @Deprecated
  public final static int ERROR_SUBSCRIBE_FAIL = 20501;
  /**
   * 跨房间转发 Token 错误
   */
  public final static int ERROR_RELAY_TOKEN_ERROR = 24000;
  /**
   * 客户端模式有误
   */
  public final static int ERROR_INVALID_CLIENT_MODE = 24001;
  /**
   * 客户端角色有误
   */
  public final static int ERROR_INVALID_CLIENT_ROLE = 24002;
  /**
   * 获取 token 失败
   */
  public final static int ERROR_FETCH_TOKEN = 25001;
  /**
   * 读取本地文件失败
   */
  public final static int ERROR_READ_FILE = 25002;
  /**
   * 目录无效
   */
  public final static int ERROR_INVALID_DIR = 25003;
  /**
   * 图片解析失败
   */
  public final static int ERROR_IMAGE_PARSER_FAILED = 25004;
  /**
   * 重复操作
   */
  public final static int ERROR_DUPLICATED_OPERATION = 30003;
  /**
   * 录制格式配置失败
   */
  public final static int ERROR_RECORD_FORMAT_FAILED = 40001;
  /**
   * 录制流失败
   */
  public final static int ERROR_RECORD_STREAM_FAILED = 40002;
  /**
   * 录制数据写入失败
   */
  public final static int ERROR_RECORD_WRITE_FAILED = 40003;
  /**
   * 录制重采样失败
   */
  public final static int ERROR_RECORD_RESAMPLE_FAILED = 40004;
  /**
   * 录制没有可用轨道
   */
  public final static int ERROR_RECORD_NO_TRACK = 40005;
  /**
   * 录制参数配置变更
   */
  public final static int ERROR_RECORD_CONFIG_CHANGED = 40006;
  /**
   * 内存不足
   */
  public final static int ERROR_RECORD_OUT_OF_MEMORY = 40007;
  /**
   * 录制缩放失败
   */
  public final static int ERROR_RECORD_SCALE_FAILED = 40008;
}
