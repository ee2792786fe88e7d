package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

/**
 * 摄像头视频 Track 接口
 */
public interface QNCameraVideoTrack extends QNLocalVideoTrack {

    /**
     * 开始摄像头采集
     */
    void startCapture();

    /**
     * 停止摄像头采集
     */
    void stopCapture();

    /**
     * 切换前后摄像头
     *
     * @param callback {@link QNCameraSwitchResultCallback} 切换结果回调
     */
    void switchCamera(QNCameraSwitchResultCallback callback);

    /**
     * 打开闪光灯
     *
     * @return 是否成功
     */
    boolean turnLightOn();

    /**
     * 关闭闪光灯
     *
     * @return 是否成功
     */
    boolean turnLightOff();

    /**
     * 手动对焦
     *
     * @param pointX          对焦点 x 坐标
     * @param pointY          对焦点 y 坐标
     * @param areaPixelWidth  对焦区域宽度
     * @param areaPixelHeight 对焦区域高度
     */
    void manualFocus(float pointX, float pointY, int areaPixelWidth, int areaPixelHeight);

    /**
     * 设置曝光补偿
     *
     * @param compensation 曝光补偿值
     */
    void setExposureCompensation(int compensation);

    /**
     * 获取最大曝光补偿值
     *
     * @return 最大曝光补偿值
     */
    int getMaxExposureCompensation();

    /**
     * 获取最小曝光补偿值
     *
     * @return 最小曝光补偿值
     */
    int getMinExposureCompensation();

    /**
     * 设置缩放倍数
     *
     * @param zoom 缩放倍数
     */
    void setZoom(float zoom);

    /**
     * 获取支持的缩放倍数
     *
     * @return 缩放倍数列表
     */
    List<Float> getZooms();

    /**
     * 设置是否镜像
     *
     * @param isMirror 是否镜像
     */
    void setMirror(boolean isMirror);

    /**
     * 设置是否开启预览
     *
     * @param enabled 是否开启预览
     */
    void setPreviewEnabled(boolean enabled);

    /**
     * 设置美颜参数
     *
     * @param beautySetting {@link QNBeautySetting} 美颜参数，为 null 时关闭美颜
     */
    void setBeauty(QNBeautySetting beautySetting);

    /**
     * 推送图片替代摄像头画面
     *
     * @param image {@link QNImage} 图片，为 null 时恢复摄像头画面
     * @return 状态码
     */
    int pushImage(QNImage image);

    /**
     * 设置水印
     *
     * @param waterMark {@link QNVideoWaterMark} 水印，为 null 时移除水印
     */
    void setWaterMark(QNVideoWaterMark waterMark);

    /**
     * 设置摄像头事件回调
     *
     * @param listener {@link QNCameraEventListener} 摄像头事件监听器
     */
    void setCameraEventListener(QNCameraEventListener listener);
}
