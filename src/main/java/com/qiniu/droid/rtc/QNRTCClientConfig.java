package com.qiniu.droid.rtc;

import rtc.droid.util.RtcLogger;

import org.britevel.CalledByNative;

/**
 * 客户端配置类，包含连麦模式、客户端角色等客户端配置项
 */
public class QNRTCClientConfig
{
    public static final String TAG = "QNRTCClientConfig";

    public QNClientMode mMode;
    public QNClientRole mRole;

    /**
     * 初始化 QNRTCClientConfig 对象
     */
    public QNRTCClientConfig()
    {
        this(QNClientMode.RTC, QNClientRole.BROADCASTER);
    }

    /**
     * 初始化 QNRTCClientConfig 对象
     */
    public QNRTCClientConfig(QNClientMode mode, QNClientRole role)
    {
        // RTC mode always forces the BROADCASTER role. For example, constructing with (RTC,
        // AUDIENCE) yields BROADCASTER.
        mMode = mode;
        mRole = role;
        // 确保在 RTC 模式下，客户端角色必须是 BROADCASTER
        if (mMode == QNClientMode.RTC)
        {
            mRole = QNClientRole.BROADCASTER;
        }
    }

    @CalledByNative
    public QNClientMode getMode()
    {
        return mMode;
    }

    /**
     * 设置连麦模式
     *
     * @param mode 连麦模式
     */
    public void setMode(QNClientMode mode)
    {
        QNClientMode oldMode = mMode;
        mMode = mode;

        // 确保在 RTC 模式下，客户端角色必须是 BROADCASTER
        if (mMode == QNClientMode.RTC)
        {
            mRole = QNClientRole.BROADCASTER;
        } else if (oldMode != mMode)
        {
            // Leaving RTC mode drops its forced role; a repeated LIVE keeps the role that was set.
            mRole = QNClientRole.AUDIENCE;
        }
    }

    @CalledByNative
    public QNClientRole getRole()
    {
        return mRole;
    }

    /**
     * 设置客户端角色
     *
     * @param role 客户端角色
     */
    public void setRole(QNClientRole role)
    {
        // In RTC mode the role is fixed, so this call is logged as an error and ignored.
        if (mMode == QNClientMode.RTC)
        {
            RtcLogger.error(TAG, "setRole called with error client mode: " + mMode.name());
            return;
        }
        mRole = role;
    }
}
