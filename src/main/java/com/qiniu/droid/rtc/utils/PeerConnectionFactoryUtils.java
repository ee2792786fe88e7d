/*
 * Builds the peer connection factory from the app setting and the SDK config. The constructor
 * first runs global initialization, then picks encoder and decoder factories from the config. It
 * then stores the config in RtcCore, attaches the engine's audio device module and creates the
 * factory. Native code reaches an instance through Builder, then asks it for the raw factory and
 * audio module pointers; dispose stops tracing and releases the factory.
 */
package com.qiniu.droid.rtc.utils;

import app.rtc.manager.RtcCore;
import rtc.droid.util.RtcLogger;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;

import org.britevel.CalledByNative;
import org.britevel.DefaultVideoDecoderFactory;
import org.britevel.DefaultVideoEncoderFactory;
import org.britevel.HardwareVideoEncoderFactory;
import org.britevel.MediaCodecVideoEncoder;
import org.britevel.PeerConnectionFactory;

public class PeerConnectionFactoryUtils {
    public PeerConnectionFactory peerConnectionFactory;

    public PeerConnectionFactoryUtils(Context context, QNRTCSetting rtcSetting, RTCSdkConfig rtcSdkConfig) {
        // Every argument must be non-null: the config is dereferenced here, and the context and
        // setting are dereferenced just below.
        RtcLogger.info("PeerConnectionFactoryUtils", "config: " + rtcSdkConfig.toString());

        initializeFactoryOptions(context, rtcSetting, rtcSdkConfig);

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        builder.setPlatformPath(context.getFilesDir().getPath());

        // Static, so it applies process-wide, and each new instance overwrites it with its own
        // config value.
        HardwareVideoEncoderFactory.FORCE_USE_NV12_COLOR_FORMAT = rtcSdkConfig.hardwareEncoderUseNV12;

        RtcLogger.info("PeerConnectionFactoryUtils", "config encoder: " + rtcSdkConfig.encoderType
                + ", decoder: " + rtcSdkConfig.decoderType
                + ", settingHwEnabled:" + rtcSetting.isHWCodecEnabled());
        // Invalid defers to the app setting, and the last argument is true when hardware codecs
        // are disabled; HardwareH264 passes false, SoftwareH264WithFallback passes true, and
        // SoftwareH264 sets no encoder factory at all.
        if (rtcSdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.Invalid) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(RtcCore.getEglContext(), false, true, !rtcSetting.isHWCodecEnabled()));
        } else if (rtcSdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.HardwareH264
                || rtcSdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(RtcCore.getEglContext(), false, true,
                    rtcSdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback));
        }

        // Only SoftwareH264 leaves the decoder factory unset; Invalid is treated like HardwareH264
        // here.
        if (rtcSdkConfig.decoderType == RTCSdkConfig.VideoDecoderType.Invalid || rtcSdkConfig.decoderType == RTCSdkConfig.VideoDecoderType.HardwareH264) {
            builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(RtcCore.getEglContext()));
        }

        // Stored in RtcCore before the factory is created; later changes arrive through
        // updateConfig.
        RtcCore.setSdkConfig(rtcSdkConfig);

        builder.setOptions(null);
        builder.setAudioDeviceModule(RtcCore.getEngine().getAudioDeviceModule());
        peerConnectionFactory = builder.createPeerConnectionFactory();
        RtcLogger.info("PeerConnectionFactoryUtils", "Peer connection factory created.");
    }

    @CalledByNative
    public long getPeerConnectionFactory() {
        // Returns 0 before the factory exists or after dispose has cleared it.
        return peerConnectionFactory != null ? peerConnectionFactory.getNativeOwnedFactoryAndThreads() : 0;
    }

    @CalledByNative
    public void updateConfig(RTCSdkConfig rtcSdkConfig) {
        RtcCore.updateSdkConfig(rtcSdkConfig);
    }

    @CalledByNative
    public long getNativeAudioDeviceModule() {
        return RtcCore.getEngine().getAudioDeviceModule().getNativeAudioDeviceModulePointer();
    }

    @CalledByNative
    public void dispose() {
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        // Nulling the field makes a second dispose skip the factory and makes
        // getPeerConnectionFactory return 0.
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    public final void initializeFactoryOptions(Context context, QNRTCSetting rtcSetting, RTCSdkConfig rtcSdkConfig) {
        // Quality mode is a static encoder switch that is only ever turned on here, before
        // initialize runs; a false setting leaves it as it was.
        if (rtcSetting.isEncoderQualityMode()) {
            RtcLogger.info("PeerConnectionFactoryUtils", "Encoder Quality mode");
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
    }

    /**
     * Collects the three constructor arguments without checking them, and create passes them on as
     * they are, so each must be set before create.
     */
    public static class Builder {
        public Context context;
        public QNRTCSetting setting;
        public RTCSdkConfig config;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSetting(QNRTCSetting setting) {
            this.setting = setting;
            return this;
        }

        @CalledByNative("Builder")
        public Builder setConfig(RTCSdkConfig config) {
            this.config = config;
            return this;
        }

        @CalledByNative("Builder")
        public PeerConnectionFactoryUtils create() {
            return new PeerConnectionFactoryUtils(context, setting, config);
        }
    }
}
