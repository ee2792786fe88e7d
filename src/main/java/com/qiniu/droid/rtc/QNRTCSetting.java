/*
 * Holds engine options in a builder style: each setter stores its value and returns this so calls
 * can be chained, and the getters marked @CalledByNative let native code read the values back.
 * Defaults are hardware codec off, UDP-only transport, default audio scene, speakerphone routing
 * on, INFO logging, a 30000 ms reconnection timeout and no custom library directory. Only
 * setCustomSharedLibraryDir checks its input; the other setters store what they get, including
 * null.
 */
package com.qiniu.droid.rtc;

import rtc.droid.util.RtcLogger;

import java.io.File;

import org.britevel.CalledByNative;

/**
 * QNRTCSetting 在实例化 QNRTCEngine 时传入，用于设置引擎参数
 */
public class QNRTCSetting
{
    public static final String TAG = "QNRTCSetting";
    /**
     * Off by default; read by native code through isHWCodecEnabled.
     */
    public boolean mHWCodecEnabled = false;
    public boolean mMaintainResolution = false;
    public String mFieldTrials;
    /**
     * The default FORCE_UDP restricts transport to UDP until setTransportPolicy changes it.
     */
    public TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
    public QNAudioScene mAudioScene = QNAudioScene.DEFAULT;
    public boolean mEncoderQualityMode = false;
    /**
     * True routes call audio to the speakerphone by default; false selects the earpiece.
     */
    public boolean mDefaultAudioRouteToSpeakerphone = true;

    public QNLogLevel mLogLevel = QNLogLevel.INFO;
    /**
     * Stays null unless setCustomSharedLibraryDir accepts a path that is, or could be created as,
     * a directory.
     */
    public String mCustomSharedLibraryDir = null;
    /**
     * Milliseconds: 30 * 1000 = 30000, the documented 30 s. setReconnectionTimeout stores any int
     * without a range check.
     */
    public int mReconnectionTimeout = 30 * 1000;

    /**
     * 设置是否开启硬件编解码
     *
     * @param enable 是否开启
     * @return 返回对象本身
     */
    public QNRTCSetting setHWCodecEnabled(boolean enable)
    {
        this.mHWCodecEnabled = enable;
        return this;
    }

    /**
     * 是否关闭上下行分辨率自适应，保持发送端配置分辨率
     *
     * @return 返回当前是否保持分辨率状态
     */
    @Deprecated
    @CalledByNative
    public boolean isMaintainResolution()
    {
        return mMaintainResolution;
    }

    /**
     * 是否关闭上下行分辨率自适应，保持发送端配置分辨率
     *
     * @param enabled 是否保持
     * @return 返回对象本身
     */
    @Deprecated
    public QNRTCSetting setMaintainResolution(boolean enabled)
    {
        this.mMaintainResolution = enabled;
        return this;
    }

    /**
     * 返回当前是否开启硬件编解码
     *
     * @return 是否开启硬件编解码
     */
    @CalledByNative
    public boolean isHWCodecEnabled()
    {
        return mHWCodecEnabled;
    }

    /**
     * 获取当前设置的 fieldTrials String
     *
     * @return fieldTrials String
     */
    public String getFieldTrials()
    {
        return mFieldTrials;
    }

    /**
     * 设置 fieldTrials String
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setFieldTrials(String fieldTrials)
    {
        this.mFieldTrials = fieldTrials;
        return this;
    }

    /**
     * 获取当前 TransportPolicy 状态
     *
     * @return TransportPolicy状态
     */
    @CalledByNative
    public TransportPolicy getTransportPolicy()
    {
        return mTransportPolicy;
    }

    /**
     * 设置传输策略
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy)
    {
        this.mTransportPolicy = transportPolicy;
        return this;
    }

    /**
     * 获取用户设置的音频场景
     *
     * @return 音频场景枚举值
     */
    @CalledByNative
    public QNAudioScene getAudioScene()
    {
        return mAudioScene;
    }

    /**
     * 设置音频场景
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setAudioScene(QNAudioScene audioScene)
    {
        this.mAudioScene = audioScene;
        return this;
    }

    /**
     * 是否开启编码质量优先模式
     *
     * @return 是否开启编码质量优先模式
     */
    @CalledByNative
    public boolean isEncoderQualityMode()
    {
        return mEncoderQualityMode;
    }

    /**
     * 设置是否开启编码质量优先模式
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setEncoderQualityMode(boolean encoderQualityMode)
    {
        this.mEncoderQualityMode = encoderQualityMode;
        return this;
    }

    /**
     * 是否默认通话声音从扬声器输出，默认 true，若想默认从听筒输出该属性设置为 false 即可
     *
     * @return 是否默认从扬声器播放
     */
    @CalledByNative
    public boolean isDefaultAudioRouteToSpeakerphone()
    {
        return mDefaultAudioRouteToSpeakerphone;
    }

    /**
     * 设置是否默认通话声音从扬声器输出，默认 true，若想默认从听筒输出该属性设置为 false 即可
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultAudioRouteToSpeakerphone)
    {
        this.mDefaultAudioRouteToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 获取当前指定动态库加载路径
     *
     * @return 动态库加载路径
     */
    @CalledByNative
    public String getCustomSharedLibraryDir()
    {
        return mCustomSharedLibraryDir;
    }

    /**
     * 设置动态库加载路径，目录不存在时会尝试创建
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setCustomSharedLibraryDir(String customSharedLibraryDir)
    {
        // A null path makes the File constructor throw NullPointerException; it is caught below
        // and logged, and the field keeps its old value.
        try
        {
            File dir = new File(customSharedLibraryDir);
            // mkdir creates only the last path element, so with "/a/b/c" and no "/a/b" it fails
            // and the else branch logs. A path that exists as a regular file passes this test and
            // is then rejected by isDirectory.
            if (dir.exists() || dir.mkdir())
            {
                if (!dir.isDirectory())
                {
                    RtcLogger.error(TAG, "Invalid custom shared library directory: " + customSharedLibraryDir);
                    return this;
                } else
                {
                    // The only place the field changes, reached only for a path that is a
                    // directory.
                    mCustomSharedLibraryDir = customSharedLibraryDir;
                }
            } else
            {
                RtcLogger.error(TAG, "Dir does not exists, mkdir failed: " + customSharedLibraryDir);
            }
        } catch (Exception e)
        {
            RtcLogger.error(TAG, e.getMessage());
        }
        return this;
    }

    /**
     * 单次重连最大时间，默认 30s
     *
     * @return 重连时间，单位为 ms
     */
    @CalledByNative
    public int getReconnectionTimeout()
    {
        return mReconnectionTimeout;
    }

    /**
     * 设置单次重连最大时间，默认 30s
     *
     * @return 返回对象本身
     */
    public QNRTCSetting setReconnectionTimeout(int reconnectionTimeout)
    {
        this.mReconnectionTimeout = reconnectionTimeout;
        return this;
    }

    /**
     * 获取当前指定 Log Level
     *
     * @return 生效的 Log Level
     */
    @CalledByNative
    @Deprecated
    public QNLogLevel getLogLevel()
    {
        return mLogLevel;
    }

    /**
     * 设置日志级别
     *
     * @return 返回对象本身
     */
    @Deprecated
    public QNRTCSetting setLogLevel(QNLogLevel logLevel)
    {
        this.mLogLevel = logLevel;
        return this;
    }

    /**
     * Includes the codec, resolution, field-trial, transport, encoder-mode and speaker-route
     * values; the audio scene, log level, library directory and reconnection timeout do not
     * appear.
     */
    @Override
    public String toString()
    {
        return "QNRTCSetting{" +
                "HWCodecEnabled=" + mHWCodecEnabled +
                ", MaintainResolution=" + mMaintainResolution +
                ", FieldTrials='" + mFieldTrials + '\'' +
                ", TransportPolicy=" + mTransportPolicy +
                ", EncoderQualityMode=" + mEncoderQualityMode +
                ", DefaultAudioRouteToSpeakerphone=" + mDefaultAudioRouteToSpeakerphone +
                '}';
    }

    /**
     * Read by native code through getTransportPolicy; FORCE_UDP is the default held in
     * mTransportPolicy.
     */
    public enum TransportPolicy
    {
        // UDP only
        FORCE_UDP,

        // TCP only
        FORCE_TCP,
        // Prefer UDP
        PREFER_UDP
    }
}
