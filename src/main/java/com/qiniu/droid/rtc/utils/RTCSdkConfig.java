/*
 * Holds the codec, audio capture and echo cancellation choices that native code passes in, as
 * enums plus a nested soft echo cancellation settings object. Each enum keeps Invalid first and
 * converts a native index by adding one, so native -1 becomes Invalid. PeerConnectionFactoryUtils
 * reads the encoder, decoder and NV12 fields when it builds the factory. The audio getters expose
 * the remaining fields.
 */
package com.qiniu.droid.rtc.utils;

import org.britevel.CalledByNative;

public class RTCSdkConfig {
    /**
     * Constant order matters, because fromNativeIndex indexes values() directly.
     */
    public enum VideoEncoderType {
        Invalid,
        HardwareH264,
        SoftwareH264,
        SoftwareH264WithFallback;

        @CalledByNative("VideoEncoderType")
        public static VideoEncoderType fromNativeIndex(int nativeIndex) {
            // Shifts past Invalid by one: native 0 gives HardwareH264, native 2 gives
            // SoftwareH264WithFallback, and native 3 overruns the four-entry array and throws
            // ArrayIndexOutOfBoundsException.
            return VideoEncoderType.values()[nativeIndex + 1];
        }
    }

    public enum VideoDecoderType {
        Invalid,
        HardwareH264,
        SoftwareH264;

        @CalledByNative("VideoDecoderType")
        public static VideoDecoderType fromNativeIndex(int nativeIndex) {
            // Native 0 gives HardwareH264 and 1 gives SoftwareH264; anything below -1 or above 1
            // throws ArrayIndexOutOfBoundsException.
            return VideoDecoderType.values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordSampleRate {
        Invalid,
        SampleRate16k,
        SampleRate48k;

        @CalledByNative("AudioRecordSampleRate")
        public static AudioRecordSampleRate fromNativeIndex(int nativeIndex) {
            // Native -1 gives Invalid, 0 gives SampleRate16k and 1 gives SampleRate48k.
            return AudioRecordSampleRate.values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordChannel {
        Invalid,
        Mono,
        Stereo;

        @CalledByNative("AudioRecordChannel")
        public static AudioRecordChannel fromNativeIndex(int nativeIndex) {
            // Native 0 maps to Mono and 1 to Stereo.
            return AudioRecordChannel.values()[nativeIndex + 1];
        }
    }

    /**
     * HardwareSoftAEC counts as both hardware and soft in the is-methods below, while None and
     * Invalid count as neither.
     */
    public enum AudioAECMode {
        Invalid,
        Hardware,
        SoftAEC,
        HardwareSoftAEC,
        None;

        @CalledByNative("AudioAECMode")
        public static AudioAECMode fromNativeIndex(int nativeIndex) {
            // Valid native indexes run from -1 to 3, one for each of the five constants.
            return AudioAECMode.values()[nativeIndex + 1];
        }
    }

    public VideoEncoderType encoderType;
    public VideoDecoderType decoderType;
    public AudioRecordSampleRate sampleRate;
    public AudioRecordChannel audioChannel;
    public AudioAECMode aecMode;
    public AudioSoftAECConfig aecConfig;
    public boolean autoUploadLog;
    /**
     * PeerConnectionFactoryUtils copies this into a static hardware encoder flag when it builds
     * the factory.
     */
    public boolean hardwareEncoderUseNV12;
    public boolean useLowLatencyOutput;

    /**
     * Stores every argument as given, with no null or range checks.
     */
    @CalledByNative
    public RTCSdkConfig(VideoEncoderType videoEncoderType,
                        VideoDecoderType videoDecoderType,
                        AudioRecordSampleRate sampleRate,
                        AudioRecordChannel audioChannel,
                        AudioAECMode aecMode,
                        AudioSoftAECConfig aecConfig,
                        boolean autoUploadLog,
                        boolean hardwareEncoderUseNV12,
                        boolean useLowLatencyOutput) {
        this.encoderType = videoEncoderType;
        this.decoderType = videoDecoderType;
        this.sampleRate = sampleRate;
        this.audioChannel = audioChannel;
        this.aecMode = aecMode;
        this.aecConfig = aecConfig;
        this.autoUploadLog = autoUploadLog;
        this.hardwareEncoderUseNV12 = hardwareEncoderUseNV12;
        this.useLowLatencyOutput = useLowLatencyOutput;
    }

    public AudioRecordSampleRate getAudioRecordSampleRate() {
        return sampleRate;
    }

    public AudioRecordChannel getAudioRecordChannel() {
        return audioChannel;
    }

    public AudioAECMode getAudioAECMode() {
        return aecMode;
    }

    public boolean isAudioAECSoft() {
        // For example, SoftAEC returns true here and false from isAudioAECHardware, while
        // HardwareSoftAEC returns true from both.
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.SoftAEC;
    }

    public boolean isAudioAECHardware() {
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.Hardware;
    }

    public boolean isAutoUploadLog() {
        return autoUploadLog;
    }

    public boolean isUseLowLatencyOutput() {
        return useLowLatencyOutput;
    }

    public AudioSoftAECConfig getAudioSoftAECConfig() {
        return aecConfig;
    }

    @Override
    public String toString() {
        // Calls name() and toString() on the enum and config fields, so any of them left null
        // throws NullPointerException.
        return "{ encoder: " + encoderType.name()
                + ", decoder: " + decoderType.name()
                + ", samplerate: " + sampleRate.name()
                + ", channel: " + audioChannel.name()
                + ", aecmode: " + aecMode.name()
                + ", aecconfig: " + aecConfig.toString()
                + ", autouploadlog: " + autoUploadLog
                + ", useLowLatencyOutput: " + useLowLatencyOutput
                + " }";
    }

    /**
     * Soft echo cancellation options: six on/off switches plus two float tuning values, set
     * through the constructor and kept in mutable public fields.
     */
    public static class AudioSoftAECConfig {
        public boolean enableQiniu;
        public boolean enablePaoPao;
        public boolean enableDenoise;
        public boolean enableHowl;
        public boolean enableRtcDenoise;
        public boolean enableDenoiseByScene;
        public float nlpTarget;
        public float reverbCoef;

        @CalledByNative("AudioSoftAECConfig")
        public AudioSoftAECConfig(boolean enableQiniu,
                                  boolean enablePaoPao,
                                  boolean enableDenoise,
                                  boolean enableHowl,
                                  boolean enableRtcDenoise,
                                  boolean enableDenoiseByScene,
                                  float nlpTarget,
                                  float reverbCoef) {
            this.enableQiniu = enableQiniu;
            this.enablePaoPao = enablePaoPao;
            this.enableDenoise = enableDenoise;
            this.enableHowl = enableHowl;
            this.enableRtcDenoise = enableRtcDenoise;
            this.enableDenoiseByScene = enableDenoiseByScene;
            this.nlpTarget = nlpTarget;
            this.reverbCoef = reverbCoef;
        }

        @Override
        public String toString() {
            // Called by the outer toString, so this text appears nested inside the SDK config log
            // line that PeerConnectionFactoryUtils writes.
            return "{ enableqiniu: " + enableQiniu
                    + ", panpao: " + enablePaoPao
                    + ", denoise: " + enableDenoise
                    + ", howl: " + enableHowl
                    + ", rtcdenoise: " + enableRtcDenoise
                    + ", scenedenoise: " + enableDenoiseByScene
                    + ", nlp: " + nlpTarget
                    + ", reverb: " + reverbCoef;
        }
    }
}
