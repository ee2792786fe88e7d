package com.qiniu.droid.rtc;

/**
 * 预置的摄像头采集配置
 */
public class QNVideoCaptureConfigPreset {
    /**
     * 640x480，20 fps，与默认编码配置的帧率一致
     */
    public static final QNVideoCaptureConfig CAPTURE_640x480 = new QNVideoCaptureConfig(640, 480, 20);
}
