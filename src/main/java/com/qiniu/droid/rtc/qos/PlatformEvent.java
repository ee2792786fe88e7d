/*
 * Defines the kinds of reporting events and one plain data holder for each kind's payload. Each
 * holder fills its public fields in its constructor, either from the arguments or from device and
 * build information read at that moment. Every getter is tagged @CalledByNative with its holder's
 * simple name and returns the matching public field unchanged, so a field changed after
 * construction is what the getter yields. The only logic beyond storing values is
 * connectionType2QoS, which folds a connection type into a small integer class.
 */
package com.qiniu.droid.rtc.qos;

import app.rtc.manager.RtcCore;
import rtc.droid.util.DeviceUtils;

import android.os.Build;

import com.qiniu.droid.rtc.QNAudioScene;

import org.britevel.CalledByNative;
import org.britevel.NetworkMonitorAutoDetect;

/**
 * 埋点类
 */
public class PlatformEvent {
    /**
     * 埋点枚举
     */
    public enum PlatformEventType {
        /**
         * 基本信息
         */
        BaseInfo,
        /**
         * 平台信息
         */
        PlatInfo,
        /**
         * 设备信息
         */
        DeviceChanged,
        /**
         * 网络信息
         */
        NetworkType,
        /**
         * SDK 错误信息
         */
        SDKError,
        /**
         * API 调用
         */
        APIFired,
        /**
         * 视频预处理耗时
         */
        VideoProcessingTime,
        /**
         * 音频模式变化
         */
        AudioModeChanged
    }

    /**
     * 埋点 EventBaseInfo 结构体
     */
    public static class EventBaseInfo {
        /**
         * All values are captured once, when the object is built, through RtcCore.getAppContext()
         * and DeviceUtils. Later changes on the device are not reflected in an existing instance.
         */
        public EventBaseInfo() {
            appVersion = DeviceUtils.getVersionName(RtcCore.getAppContext());
            bundleId = DeviceUtils.getPackageName(RtcCore.getAppContext());
            deviceId = DeviceUtils.getSdkId(RtcCore.getAppContext());
            deviceModel = DeviceUtils.getDeviceName();
            // This is a fixed literal, the same one EventPlatformInfoForConfig uses for
            // devPlatform.
            osPlatform = "Android";
            osVersion = DeviceUtils.getSystemInfo();
            // Both version fields are compiled-in literals, not read from the package at run time.
            // getComponentsVersion returns the semicolon-separated string as is.
            sdkVersion = "6.2.0";
            componentsVersion = "WebRTC-c432224aa2cd;QNDroidRTC-9ba914d";
        }

        /**
         * The fields are public and mutable, and the getters below read them at call time.
         */
        public String appVersion;
        public String bundleId;
        public String deviceId;
        public String deviceModel;
        public String osPlatform;
        public String osVersion;
        public String sdkVersion;
        public String componentsVersion;

        /**
         * 获取应用版本信息
         *
         * @return 应用版本信息
         */
        @CalledByNative("EventBaseInfo")
        public String getAppVersion() {
            return appVersion;
        }

        /**
         * 获取包名信息
         *
         * @return 包名信息
         */
        @CalledByNative("EventBaseInfo")
        public String getBundleId() {
            return bundleId;
        }

        /**
         * 获取设备 ID
         *
         * @return 设备 ID
         */
        @CalledByNative("EventBaseInfo")
        public String getDeviceId() {
            return deviceId;
        }

        /**
         * 获取设备型号信息
         *
         * @return 设备型号信息
         */
        @CalledByNative("EventBaseInfo")
        public String getDeviceModel() {
            return deviceModel;
        }

        /**
         * 获取平台信息
         *
         * @return 平台信息
         */
        @CalledByNative("EventBaseInfo")
        public String getOsPlatform() {
            return osPlatform;
        }

        /**
         * 获取系统版本信息
         *
         * @return 系统版本信息
         */
        @CalledByNative("EventBaseInfo")
        public String getOsVersion() {
            return osVersion;
        }

        /**
         * 获取 SDK 版本信息
         *
         * @return SDK 版本信息
         */
        @CalledByNative("EventBaseInfo")
        public String getSdkVersion() {
            return sdkVersion;
        }

        /**
         * 获取组件版本信息
         *
         * @return 组件版本信息
         */
        @CalledByNative("EventBaseInfo")
        public String getComponentsVersion() {
            return componentsVersion;
        }
    }

    /**
     * 埋点 EventPlatformInfoForConfig 结构体
     */
    public static class EventPlatformInfoForConfig {
        /**
         * The values are read from android.os.Build at construction. Note the mapping: devModel
         * receives Build.BRAND and devName receives Build.MODEL.
         */
        public EventPlatformInfoForConfig() {
            devPlatform = "Android";
            // Build.VERSION.RELEASE is the user-visible OS release string, not the numeric API
            // level.
            devOs = Build.VERSION.RELEASE;
            devModel = Build.BRAND;
            devName = Build.MODEL;
        }

        public String devPlatform;
        public String devOs;
        public String devModel;
        public String devName;

        /**
         * 获取设备平台
         *
         * @return 设备平台
         */
        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevPlatform() {
            return devPlatform;
        }

        /**
         * 获取设备系统
         *
         * @return 设备系统
         */
        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevOS() {
            return devOs;
        }

        /**
         * 获取设备型号
         *
         * @return 设备型号
         */
        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevModel() {
            return devModel;
        }

        /**
         * 获取设备名
         *
         * @return 设备名
         */
        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevName() {
            return devName;
        }
    }

    /**
     * 埋点 EventDeviceChanged 结构体
     */
    public static class EventDeviceChanged {
        /**
         * These are the two device-type codes defined here. The constructor does not check that
         * deviceType is one of them.
         */
        public static final int CAMERA = 0;
        public static final int MICROPHONE = 1;

        /**
         * Both arguments are stored verbatim, and description may be null.
         */
        public EventDeviceChanged(int deviceType, String description) {
            this.deviceType = deviceType;
            this.description = description;
        }

        public int deviceType;
        public String description;

        /**
         * 获取设备类型
         *
         * @return 设备类型
         */
        @CalledByNative("EventDeviceChanged")
        public int getDeviceType() {
            return deviceType;
        }

        /**
         * 获取设备描述信息
         *
         * @return 设备描述信息
         */
        @CalledByNative("EventDeviceChanged")
        public String getDescription() {
            return description;
        }
    }

    /**
     * 埋点 EventNetworkType 结构体
     */
    public static class EventNetworkType {
        /**
         * A null connection type gives networkType -1 and networkName "NONE". Otherwise the name
         * is the enum constant's name, for example "CONNECTION_WIFI" with networkType 2.
         */
        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            networkType = connectionType2QoS(connectionType);
            networkName = (connectionType != null) ? connectionType.name() : "NONE";
        }

        /**
         * This holds the integer class produced by connectionType2QoS, not an ordinal of
         * ConnectionType.
         */
        public int networkType;
        public String networkName;

        /**
         * Maps ethernet to 3, Wi-Fi to 2, 5G and 4G to 1, and 3G, 2G and unknown cellular to 0.
         * Null and any other connection type give -1. The method is static, so it can be used
         * without building an event.
         */
        public static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            int networkType = -1;
            // The early return for null comes before the equals calls, which would otherwise throw
            // on a null receiver.
            if (connectionType == null) {
                return networkType;
            }
            // Each enum constant matches at most one branch, so the order of the branches does not
            // change the result.
            if (connectionType.equals(
                    NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                networkType = 3;
            } else if (connectionType.equals(
                    NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                networkType = 2;
            } else if (connectionType.equals(
                    NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G) ||
                    connectionType.equals(
                            NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                networkType = 1;
            } else if (connectionType.equals(
                    NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) ||
                    connectionType.equals(
                            NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G) ||
                    connectionType.equals(
                            NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                // Any type not listed above leaves networkType at its initial -1.
                networkType = 0;
            }
            return networkType;
        }

        /**
         * 获取网络类型
         *
         * @return 网络类型
         */
        @CalledByNative("EventNetworkType")
        public int getNetworkType() {
            return networkType;
        }

        /**
         * 获取网络名字
         *
         * @return 网络名字
         */
        @CalledByNative("EventNetworkType")
        public String getNetworkName() {
            return networkName;
        }
    }

    /**
     * 埋点 EventSDKError 结构体
     */
    public static class EventSDKError {
        /**
         * The code and message are stored as given, with no range check and no null check.
         */
        public EventSDKError(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public int errorCode;
        public String errorMsg;

        /**
         * 获取错误码
         *
         * @return 错误码
         */
        @CalledByNative("EventSDKError")
        public int getErrorCode() {
            return errorCode;
        }
        /**
         * 获取错误信息
         *
         * @return 错误信息
         */
        @CalledByNative("EventSDKError")
        public String getErrorMessage() {
            return errorMsg;
        }
    }

    /**
     * 埋点 EventAPIFired 结构体
     */
    public static class EventAPIFired {
        /**
         * Each constant's name() becomes the reported API string. Renaming a constant therefore
         * changes the text that getAPIName returns.
         */
        public enum API {
            /**
             * 停止采集
             */
            StopCapture,
            /**
             * 切换摄像头
             */
            SwitchCamera,
            /**
             * 打开灯光
             */
            TurnLightOn,
            /**
             * 关闭灯光
             */
            TurnLightOff,
            /**
             * 设置手动聚焦
             */
            SetManualFocus,
            /**
             * 设置曝光补偿比例
             */
            SetExposureCompensation,
            /**
             * 获取最大曝光补偿比例
             */
            GetMaxExposureCompensation,
            /**
             * 获取最小曝光补偿比例
             */
            GetMinExposureCompensation,
            /**
             * 设置缩放比例
             */
            SetZoom,
            /**
             * 获取支持的缩放比例列表
             */
            GetSupportZooms,
            /**
             * 预览镜像
             */
            SetMirror,
            /**
             * 本地预览
             */
            SetPreviewEnabled,
            /**
             * 设置美颜参数
             */
            SetBeauty,
            /**
             * 推送图片
             */
            PushImage,
            /**
             * 设置水印
             */
            SetWaterMark,
            /**
             * 设置摄像头事件监听
             */
            SetCameraEventListener,
            /**
             * 播放
             */
            Play,

            /**
             * 设置视频帧监听
             */
            SetVideoFrameListener,
            /**
             * 推送视频帧
             */
            PushVideoFrame,
            /**
             * 请求权限
             */
            RequestPermission,
            /**
             * 是否支持屏幕采集
             */
            IsScreenCaptureSupported,
            /**
             * 检查 Activity 结果
             */
            CheckActivityResult,

            /**
             * 创建音频混音器
             */
            CreateAudioMixer,
            /**
             * 设置麦克风事件监听
             */
            SetMicrophoneEventListener,
            /**
             * 设置音量
             */
            SetVolume,
            /**
             * 获取音量等级
             */
            GetVolumeLevel,
            /**
             * 设置音频帧监听
             */
            SetAudioFrameListener,
            /**
             * 推送音频帧
             */
            PushAudioFrame,
            /**
             * 混音开始
             */
            AudioMixerStart,
            /**
             * 混音停止
             */
            AudioMixerStop,
            /**
             * 混音继续
             */
            AudioMixerResume,
            /**
             * 混音暂停
             */
            AudioMixerPause,
            /**
             * 获取混音时长
             */
            AudioMixerGetDuration,
            /**
             * 获取混音当前位置
             */
            AudioMixerGetCurrentPosition,
            /**
             * 混音进度跳转
             */
            AudioMixerSeekTo,
            /**
             * 混音音量设置
             */
            AudioMixerSetMixingVolume,
            /**
             * 混音播放音量设置
             */
            AudioMixerSetPlayingVolume,
            /**
             * 设置声音从扬声器出来
             */
            SetAudioRouteToSpeakerphone,
            /**
             * 设置音频场景
             */
            SetAudioScene,
            /**
             * 禁用/启用 扬声器
             */
            SetSpeakerphoneMuted,
            /**
             * 日志设置
             */
            SetLogFileEnabled,
            /**
             * 设置日志文件最大数量
             */
            SetLogFileMaxCount
        }

        /**
         * The three shorter constructors delegate to the four-argument one, using null parameters
         * and false for reportOnce where those arguments are omitted.
         */
        public EventAPIFired(API name) {
            this(name, null, false);
        }

        public EventAPIFired(API name, boolean reportOnce) {
            this(name, null, reportOnce);
        }

        public EventAPIFired(API name, String parameters) {
            this(name, parameters, false);
        }

        public EventAPIFired(API name, String parameters, boolean reportOnce) {
            // Only the constant's name string is kept, for example "SetZoom" for API.SetZoom. A
            // null name throws NullPointerException at this call.
            this.name = name.name();
            this.parameters = parameters;
            // The flag is only stored and exposed through isReportOnce. Nothing in this class acts
            // on it.
            this.reportOnce = reportOnce;
        }

        public String name;
        public String parameters;
        public boolean reportOnce;

        /**
         * 获取 api 的名称
         *
         * @return api 的名称
         */
        @CalledByNative("EventAPIFired")
        public String getAPIName() {
            return name;
        }

        /**
         * 获取 api 调用传参描述
         *
         * @return api 调用传参描述
         */
        @CalledByNative("EventAPIFired")
        public String getParameters() {
            return parameters;
        }
        /**
         * 该 api 是否只能调用一次
         *
         * @return true 是 false 否
         */
        @CalledByNative("EventAPIFired")
        public boolean isReportOnce() {
            return reportOnce;
        }
    }

    /**
     * 埋点 EventAudioModeChanged 结构体
     */
    public static class EventAudioModeChanged {
        /**
         * All four values are stored as given. The scene reference is kept as the same
         * QNAudioScene value, and a null scene is not rejected.
         */
        public EventAudioModeChanged(QNAudioScene scene, boolean communicationModeOn, boolean needSoftAec, boolean needSoftNs) {
            this.audioScene = scene;
            this.communicationModeOn = communicationModeOn;
            this.needSoftAec = needSoftAec;
            this.needSoftNs = needSoftNs;
        }

        public QNAudioScene audioScene;
        public boolean communicationModeOn;
        public boolean needSoftAec;
        public boolean needSoftNs;

        @CalledByNative("EventAudioModeChanged")
        public QNAudioScene getAudioScene() {
            return audioScene;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isCommunicationModeOn() {
            return communicationModeOn;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isNeedSoftAec() {
            return needSoftAec;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isNeedSoftNs() {
            return needSoftNs;
        }
    }
}
