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
        // The engine's SDK config sets nothing (Invalid), so the app's setting, track configs and
        // audio scene decide through the project's own rules.
        RTCSdkConfig config = new RTCSdkConfig(RTCSdkConfig.VideoEncoderType.Invalid,
                RTCSdkConfig.VideoDecoderType.Invalid,
                RTCSdkConfig.AudioRecordSampleRate.Invalid,
                RTCSdkConfig.AudioRecordChannel.Invalid,
                RTCSdkConfig.AudioAECMode.Invalid,
                new RTCSdkConfig.AudioSoftAECConfig(false, false, false, false, false, false, 0f, 0f),
                false, false, false);
        Engine.factoryUtils = builder.setConfig(config).create();
        Engine.factoryUtils.getNativeAudioDeviceModule();
        return Engine.put(Engine.factoryUtils);
    }

    @Implementation
    protected static void nativeDeInit(long handle) {
        if (Engine.factoryUtils != null) {
            Engine.factoryUtils.dispose();
            Engine.factoryUtils = null;
        }
        Engine.remove(handle);
        Engine.audioDevice = null;
    }

    @Implementation
    protected static long nativeCreateClient(QNRTCClientConfig clientConfig, QNClientEventListener clientEventListener) {
        return new NativeClient(clientConfig, clientEventListener).handle;
    }

    @Implementation
    protected static long nativeCreateCDNStreamingClient() {
        return Recorders.createCdnClient();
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
        return AudioTracks.createMicrophone(config);
    }

    @Implementation
    protected static CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return AudioTracks.createCustom(config);
    }

    @Implementation
    protected static CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return VideoTracks.createCamera(config);
    }

    @Implementation
    protected static ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return VideoTracks.createScreen(config);
    }

    @Implementation
    protected static CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return VideoTracks.createCustom(config);
    }

    @Implementation
    protected static void nativeSetLogConfig(QNLogConfig config) {
        Logs.setConfig(config);
    }

    @Implementation
    protected static void nativeUploadLog(String desc, QNUploadLogResultCallback callback) {
        Logs.upload(desc, callback);
    }

    @Implementation
    protected static void nativeUpdateVolumeLevel(byte[] pcmData, long dataSize) {
        VolumeLevels.update(pcmData, dataSize);
    }

    @Implementation
    protected static String nativeGetSdkVersion() {
        return Engine.VERSION;
    }

    @Implementation
    protected static long nativeCreateAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener) {
        return Mixers.createMusicMixer(filePath, listener);
    }

    @Implementation
    protected static void nativeDestroyAudioMusicMixer(long nativeHandle) {
        Mixers.destroy(nativeHandle);
    }

    @Implementation
    protected static long nativeCreateAudioEffectMixer(QNAudioEffectMixerListener listener) {
        return Mixers.createEffectMixer(listener);
    }

    @Implementation
    protected static void nativeDestroyAudioEffectMixer(long nativeHandle) {
        Mixers.destroy(nativeHandle);
    }

    @Implementation
    protected static long nativeCreateAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return Mixers.createSourceMixer(listener);
    }

    @Implementation
    protected static void nativeDestroyAudioSourceMixer(long nativeHandle) {
        Mixers.destroy(nativeHandle);
    }

    @Implementation
    protected static long nativeCreateMediaRecorder() {
        return Recorders.create();
    }
}
