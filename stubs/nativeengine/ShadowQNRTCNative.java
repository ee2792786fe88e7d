// Stand-in for the native engine's entry points behind QNRTCNative: init, clients, tracks, mixers.
package nativeengine;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QNRTCNative.class)
public class ShadowQNRTCNative {
    @Implementation
    protected static long nativeInit(QNRTCSetting setting, int defaultSizeLimit, String configFilename,
                                     boolean needLog, PeerConnectionFactoryUtils.Builder builder) {
        // The engine's SDK config: codecs as the app setting asks, 48 kHz mono capture with the
        // platform's echo canceller.
        RTCSdkConfig config = new RTCSdkConfig(RTCSdkConfig.VideoEncoderType.Invalid,
                RTCSdkConfig.VideoDecoderType.Invalid,
                RTCSdkConfig.AudioRecordSampleRate.SampleRate48k,
                RTCSdkConfig.AudioRecordChannel.Mono,
                RTCSdkConfig.AudioAECMode.Hardware,
                new RTCSdkConfig.AudioSoftAECConfig(false, false, false, false, false, false, 0f, 0f),
                false, false, false);
        Engine.factoryUtils = builder.setConfig(config).create();
        Engine.engineHandle = Engine.put(Engine.factoryUtils);
        return Engine.engineHandle;
    }

    @Implementation
    protected static void nativeDeInit(long handle) {
        if (Engine.factoryUtils != null) {
            Engine.factoryUtils.dispose();
            Engine.factoryUtils = null;
        }
        Engine.remove(handle);
        Engine.engineHandle = 0;
    }

    @Implementation
    protected static long nativeCreateClient(QNRTCClientConfig clientConfig, QNClientEventListener clientEventListener) {
        return new NativeClient(clientConfig, clientEventListener).handle;
    }

    @Implementation
    protected static long nativeCreateCDNStreamingClient() {
        return Engine.put(new Object());
    }

    @Implementation
    protected static void nativeRecordPlatformEvent(PlatformEvent.PlatformEventType type, Object data) {
        synchronized (Engine.recordedEvents) {
            Engine.recordedEvents.add(type);
        }
    }

    @Implementation
    protected static void nativePlatformErrorHappened(PlatformEvent.EventSDKError error) {
        synchronized (Engine.recordedErrors) {
            Engine.recordedErrors.add(error);
        }
    }

    @Implementation
    protected static MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        NativeTrack track = new NativeTrack(false, config.getTag(), config);
        track.impl = new MicrophoneAudioTrackImpl(track.handle);
        return (MicrophoneAudioTrackImpl) track.impl;
    }

    @Implementation
    protected static CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config) {
        NativeTrack track = new NativeTrack(false, config.getTag(), config);
        track.impl = new CustomAudioTrackImpl(track.handle);
        return (CustomAudioTrackImpl) track.impl;
    }

    @Implementation
    protected static CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config) {
        NativeTrack track = new NativeTrack(true, config.getTag(), config);
        track.impl = new CameraVideoTrackImpl(track.handle);
        return (CameraVideoTrackImpl) track.impl;
    }

    @Implementation
    protected static ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config) {
        NativeTrack track = new NativeTrack(true, config.getTag(), config);
        track.impl = new ScreenVideoTrackImpl(track.handle);
        return (ScreenVideoTrackImpl) track.impl;
    }

    @Implementation
    protected static CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config) {
        NativeTrack track = new NativeTrack(true, config.getTag(), config);
        track.impl = new CustomVideoTrackImpl(track.handle);
        return (CustomVideoTrackImpl) track.impl;
    }

    @Implementation
    protected static void nativeSetLogConfig(QNLogConfig config) {
        Engine.logConfig = config;
    }

    @Implementation
    protected static void nativeUploadLog(String desc, QNUploadLogResultCallback callback) {
    }

    @Implementation
    protected static void nativeUpdateVolumeLevel(byte[] serialized, long channelDef) {
    }

    @Implementation
    protected static String nativeGetSdkVersion() {
        return Engine.VERSION;
    }

    @Implementation
    protected static long nativeCreateAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener) {
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeDestroyAudioMusicMixer(long nativeHandle) {
        Engine.remove(nativeHandle);
    }

    @Implementation
    protected static long nativeCreateAudioEffectMixer(QNAudioEffectMixerListener listener) {
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeDestroyAudioEffectMixer(long nativeHandle) {
        Engine.remove(nativeHandle);
    }

    @Implementation
    protected static long nativeCreateAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return Engine.put(listener);
    }

    @Implementation
    protected static void nativeDestroyAudioSourceMixer(long nativeHandle) {
        Engine.remove(nativeHandle);
    }

    @Implementation
    protected static long nativeCreateMediaRecorder() {
        return Engine.put(new Object());
    }
}
