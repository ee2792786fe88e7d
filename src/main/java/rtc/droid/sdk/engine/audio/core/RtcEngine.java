/*
 * Manages Android audio for a real-time session: it builds the audio device module, picks an
 * output route among speakerphone, earpiece, wired headset and Bluetooth SCO, sets the system
 * audio mode, and fans captured and played PCM frames out to listeners. The constructor leaves the
 * engine INITIALIZED, start() makes it STARTED, setUseCommunicationMode or
 * enableExternalAudioRecord makes it RUNNING, and stop() makes it UNINITIALIZED for good.
 * Wired-headset broadcasts, Bluetooth callbacks and record/track events from the module all funnel
 * into updateAudioDeviceState and updateAudioMode. Those two read shared fields
 * (wiredHeadsetPlugged, forceSpeakerphone, audioScene, audioRecordReady, audioTrackReady), so a
 * change to any of them only takes effect once one of those two methods runs again.
 */
package rtc.droid.sdk.engine.audio.core;

import rtc.droid.util.DeviceUtils;
import rtc.droid.util.PcmGain;
import rtc.droid.util.RtcLogger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.britevel.audio.JavaAudioDeviceModule;

/**
 * start, stop, updateAudioDeviceState and the dummy-track methods are synchronized on the
 * instance; the other setters are not, and they read and write the same fields.
 */
public class RtcEngine {
    private final static String TAG = "RTCAudioManager";
    /**
     * Build.MODEL is matched by exact, case-sensitive equality through List.contains. On a match,
     * or when the config asks for 16 kHz, createAudioDeviceModule pins input and output to 16000
     * Hz and setAudioParams ignores the requested values, unless externalAudioRecord is true.
     */
    public static final List<String> lowSampleRateModels = Arrays.asList("MI 8", "MI 5s", "MI 5s Plus", "Nexus 6P",
            "OE106", "OPPO R9s", "vivo X7", "BAH-W09", "oi118 V18 Pro", "vivo X9s Plus", "MI 5X", "LLD-AL00",
            "PCRM00", "S3", "MI CC 9 Meitu Edition", "OPPO R9s Plus", "HWI-AL00", "vivo X21i A", "vivo x9puls",
            "SM-G9750", "SHT-W09", "MI NOTE PRO", "vivo X20A", "BND-AL10", "V1913A", "MI PAD 4 PLUS",
            "MI PAD 4", "vivo X7Plus", "ANE-AL00", "vivoY7s", "LYA-AL00", "V1818CA", "Mi Note 3",
            "LLD-AL10", "V1901A", "vivo X6S A"
    );

    public final Context context;
    public AudioManager audioManager;
    public final BluetoothManager bluetoothManager;

    /**
     * These three hold the system values captured in start() and written back by resetState();
     * until start runs they keep these initial values.
     */
    public int savedAudioMode = AudioManager.MODE_INVALID;
    public boolean savedSpeakerphoneOn = false;
    public boolean savedMicrophoneMute = false;

    /**
     * Set by hasWiredHeadset() in start and by WiredHeadsetReceiver afterwards. While true,
     * communication mode, AEC and NS are all off in updateAudioMode, and createAudioDeviceModule
     * chooses the MIC source.
     */
    public volatile boolean wiredHeadsetPlugged = false;
    // -1: not set by the app, 0: speakerphone off, 1: speakerphone forced on
    public int forceSpeakerphone = -1;

    /**
     * Fallback route used by updateAudioDeviceState when nothing forces another;
     * initDefaultAudioDevice sets it.
     */
    public QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE;
    /**
     * Null until start sets NONE; setAudioDeviceInternal compares against it so events and the
     * route listener fire only on a real change.
     */
    public QNAudioDevice activeDevice;
    /**
     * Replaced by a new set on every updateAudioDeviceState; setAudioDeviceInternal asserts that
     * the chosen device is in it, so any route picked must be added here first.
     */
    public Set<QNAudioDevice> availableDevices = new HashSet<>();

    public RTCSdkConfig config;
    public QNAudioScene audioScene;

    /**
     * Null before the first start; each start builds a new module, and stop releases it but leaves
     * the reference in place.
     */
    public JavaAudioDeviceModule audioDeviceModule;
    public QNAudioFormat audioFormat;

    public BroadcastReceiver wiredHeadsetReceiver;
    public AudioRouteListener audioRouteListener = null;

    /**
     * Created only by startDummyAudioTrack and played without any data being written; it exists
     * only while SCO is on and neither a real record nor a real track is ready.
     */
    public AudioTrack dummyAudioTrack;
    public AudioRecordErrorReporter audioRecordErrorReporter;
    public MicrophoneAudioSource microphoneSource;
    public AudioSourceForwarder sourceForwarder;
    public AudioDataForwarder dataForwarder;

    /**
     * audioSourceLock guards the microphone volume and the listener lists of both capture
     * callbacks; audioDataLock guards the playback listener list. Frame delivery holds the lock
     * while listeners run, so an add or remove from another thread waits until the current frame
     * has been handed out.
     */
    public final Object audioSourceLock = new Object();
    public final Object audioDataLock = new Object();
    /**
     * Set and cleared by the module's record and track event handlers; updateAudioMode uses them
     * for the DEFAULT and SOUND_EQUALIZE scenes, and startDummyAudioTrack uses them as a gate.
     */
    public volatile boolean audioRecordReady;
    public volatile boolean audioTrackReady;
    public volatile AudioManagerState state;
    /**
     * Both are read only inside createAudioDeviceModule, so a change takes effect at the next
     * start().
     */
    public boolean disableAec = false;
    public boolean disableNs = false;
    /**
     * When true, createAudioDeviceModule and setAudioParams skip the 16 kHz restriction whatever
     * the model or config.
     */
    public boolean externalAudioRecord;

    public static RtcEngine create(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        return new RtcEngine(context, setting, config);
    }

    /**
     * The constructor only reads settings and prepares the helpers; system audio is untouched and
     * the headset receiver is registered later, in start().
     */
    public RtcEngine(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        this.context = context;
        this.config = config;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioScene = setting.getAudioScene();
        // BluetoothEventHandler is an inner class, so its callbacks act on this engine's fields
        // and routing.
        bluetoothManager = BluetoothManager.create(context, new BluetoothEventHandler());
        initDefaultAudioDevice(setting.isDefaultAudioRouteToSpeakerphone());
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        state = AudioManagerState.INITIALIZED;

        RtcLogger.info(TAG, "Default QNAudioDevice: " + defaultDevice + " AudioScene: " + audioScene.name());
    }

    @SuppressLint("WrongConstant")
    public synchronized void start() {
        // stop() sets UNINITIALIZED, so once stopped an engine cannot be started again; a new
        // instance is needed.
        if (state == AudioManagerState.UNINITIALIZED) {
            RtcLogger.error(TAG, "Error: please initialize first");
            return;
        }

        if (state == AudioManagerState.RUNNING) {
            RtcLogger.error(TAG, "AudioManager is already active");
            return;
        }

        RtcLogger.debug(TAG, "AudioManager starting...");
        savedAudioMode = audioManager.getMode();

        wiredHeadsetPlugged = hasWiredHeadset();
        audioDeviceModule = createAudioDeviceModule();
        updateAudioFormat();
        // externalAudioRecord may have been set by enableExternalAudioRecord before the module
        // existed; it is applied again to the new module.
        audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);

        // The callbacks are fresh for each start, so listeners and volume set before start (while
        // these are null) are silently dropped.
        microphoneSource = new MicrophoneAudioSource();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneSource);

        sourceForwarder = new AudioSourceForwarder();
        audioDeviceModule.setAudioSourceCallback(sourceForwarder);

        dataForwarder = new AudioDataForwarder();
        audioDeviceModule.setPlayDataCallback(dataForwarder);

        // Store current QNAudioDevice state so we can restore it when stop() is called.
        state = AudioManagerState.STARTED;
        // NONE guarantees that the first setAudioDeviceInternal counts as a change, so the
        // platform event and the route listener fire for the initial route.
        activeDevice = QNAudioDevice.NONE;
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        updateAudioMode();
        // The microphone is unmuted for the session; the earlier value in savedMicrophoneMute is
        // restored by resetState.
        setSystemMicrophoneMute(false);
        availableDevices.clear();
        bluetoothManager.init();
        RtcLogger.debug(TAG, "bluetooth enabled : " + bluetoothManager.isBluetoothEnabled());

        // With Bluetooth enabled, no route is chosen here; it waits for a BluetoothEventHandler
        // callback, and until then activeDevice stays NONE.
        if (!bluetoothManager.isBluetoothEnabled()) {
            updateAudioDeviceState();
        }

        // Registered last and unregistered first in stop(). Because wiredHeadsetPlugged was
        // already read above, a broadcast that repeats the current state changes nothing.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        RtcLogger.debug(TAG, "AudioManager started");
    }

    /**
     * The flag is stored even before start; start() then applies it to the module it creates.
     */
    public void enableExternalAudioRecord(boolean externalAudioRecord) {
        // Only a started engine turns RUNNING; before start the flag waits for start() to apply it.
        if (state == AudioManagerState.STARTED) {
            this.state = AudioManagerState.RUNNING;
        }
        this.externalAudioRecord = externalAudioRecord;
        // The field is read once into a local so the null check and the call use the same module.
        final JavaAudioDeviceModule audioDeviceModule = this.audioDeviceModule;
        if (audioDeviceModule != null) {
            audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        }
    }

    /**
     * Passing false changes neither the scene nor the mode; the call still promotes the state and
     * may refresh the route. Routing is skipped only when Bluetooth is enabled and the manager
     * reports that SCO is not required.
     */
    public void setUseCommunicationMode(boolean enabled) {
        RtcLogger.debug(TAG, "setUseCommunicationMode : " + enabled);
        // RUNNING is what lets updateAudioDeviceState start or stop SCO; only a started engine
        // turns RUNNING, so a call before start or after stop leaves the state as it is.
        if (state == AudioManagerState.STARTED) {
            state = AudioManagerState.RUNNING;
        }
        if (enabled) {
            setAudioScene(QNAudioScene.VOICE_CHAT);
        }

        if (!bluetoothManager.isBluetoothEnabled() || bluetoothManager.isScoRequired()) {
            updateAudioDeviceState();
        }
    }

    /**
     * The scene is stored even when the method returns early. The deferred updateAudioMode runs
     * later through setAudioScene(audioScene), called when SCO disconnects or the wired headset is
     * unplugged.
     */
    public void setAudioScene(QNAudioScene scene) {
        audioScene = scene;

        if (audioManager.isBluetoothScoOn()) {
            RtcLogger.warn(TAG, "BluetoothSco is connected, audio scene will be valid until sco disconnected");
            return;
        }

        if (wiredHeadsetPlugged) {
            RtcLogger.warn(TAG, "Wired headset is plugged in, audio scene will be valid until it is plugged out");
            return;
        }

        // With hardware AEC configured, the stored scene is overwritten with DEFAULT. For example,
        // VOICE_CHAT becomes DEFAULT, so communication mode then waits until both record and track
        // are ready.
        if (config.getAudioAECMode() != RTCSdkConfig.AudioAECMode.Invalid && config.isAudioAECHardware()) {
            RtcLogger.debug(TAG, "overwrite audio scene from " + audioScene.name() + " to " + QNAudioScene.DEFAULT.name());
            audioScene = QNAudioScene.DEFAULT;
        }

        RtcLogger.info(TAG, "setAudioScene: " + audioScene.name());

        updateAudioMode();
    }

    /**
     * Example: on a listed model with 16 kHz not forced and externalAudioRecord false, the call
     * only logs a warning. With externalAudioRecord true, the params go to the module and
     * audioFormat is refreshed, so frame listeners receive the new rate and channel count.
     */
    public void setAudioParams(int sampleRate, int numOfChannel) {
        if ((!lowSampleRateModels.contains(Build.MODEL)
                && config.getAudioRecordSampleRate() != RTCSdkConfig.AudioRecordSampleRate.SampleRate16k)
                || externalAudioRecord) {
            if (config.getAudioRecordChannel() != RTCSdkConfig.AudioRecordChannel.Invalid) {
                // A configured channel count overrides the argument: Stereo gives 2 and any other
                // non-Invalid value gives 1.
                int channel = (config.getAudioRecordChannel() == RTCSdkConfig.AudioRecordChannel.Stereo) ? 2 : 1;
                numOfChannel = channel;
                RtcLogger.info(TAG, "overwrite channel to " + channel);
            }

            JavaAudioDeviceModule audioDeviceModule = this.audioDeviceModule;
            if (audioDeviceModule != null) {
                audioDeviceModule.setInputAudioParams(sampleRate, numOfChannel);
            }
            // updateAudioFormat reads the module directly, so this line assumes start() has run.
            updateAudioFormat();
        } else {
            RtcLogger.warn(TAG, "Should use low audio sample rate (16kHz) on " + Build.MODEL);
        }
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    @SuppressLint("WrongConstant")
    public void resetState() {
        RtcLogger.debug(TAG, "resetState");
        // A running engine returns to STARTED so a later start or stop sees an engine that can
        // still be stopped; a stopped one stays UNINITIALIZED.
        if (state != AudioManagerState.UNINITIALIZED) {
            state = AudioManagerState.STARTED;
        }
        setSystemSpeakerphoneOn(savedSpeakerphoneOn);
        setSystemMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        bluetoothManager.resetSco();
    }

    /**
     * Stop and restore the audio device settings that were active before start() was called.
     */
    public synchronized void stop() {
        RtcLogger.debug(TAG, "AudioManager stop");

        if (state != AudioManagerState.RUNNING && state != AudioManagerState.STARTED) {
            RtcLogger.error(TAG, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }

        // The state is set before teardown so that updateAudioDeviceState calls triggered by the
        // Bluetooth release or late callbacks return early instead of rerouting.
        state = AudioManagerState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver);
        bluetoothManager.release();
        resetState();
        // Callbacks and listeners are detached before release so the module has nothing left to
        // deliver frames or events to.
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        audioDeviceModule.setPlayDataCallback(null);
        audioDeviceModule.setAudioTrackEventListener(null);
        audioDeviceModule.setAudioRecordEventListener(null);
        audioDeviceModule.release();

        releaseDummyAudioTrack();
        microphoneSource = null;
        sourceForwarder = null;
        dataForwarder = null;
        // The reporter is created in createAudioDeviceModule during start, so it is non-null
        // whenever the state check above passes.
        audioRecordErrorReporter.setListener(null);
        audioRecordErrorReporter = null;

        RtcLogger.debug(TAG, "AudioManager stopped");
    }


    /**
     * Changes selection of the currently active audio device.
     */
    public synchronized void updateAudioDeviceState() {
        RtcLogger.warn(TAG, "updateAudioDeviceState()");

        if (state == AudioManagerState.UNINITIALIZED) {
            RtcLogger.error(TAG, "RTCAudioManager is already stopped!");
            return;
        }

        // SCO is stopped whenever the headset is gone or disconnecting, even outside RUNNING.
        if (bluetoothManager.getHeadsetState() == BluetoothScoState.HEADSET_UNAVAILABLE
                || bluetoothManager.getHeadsetState() == BluetoothScoState.SCO_DISCONNECTING) {
            bluetoothManager.stopSco();
        }

        RtcLogger.debug(TAG, "Bluetooth state : " + bluetoothManager.getHeadsetState());

        // Update the set of available audio devices.
        Set<QNAudioDevice> newAudioDevices = new HashSet<>();

        // Bluetooth counts as available from the moment a headset is available, before any SCO
        // channel exists.
        if (bluetoothManager.getHeadsetState() == BluetoothScoState.SCO_CONNECTED
                || bluetoothManager.getHeadsetState() == BluetoothScoState.SCO_CONNECTING
                || bluetoothManager.getHeadsetState() == BluetoothScoState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // With a wired headset, speakerphone is offered only when forced; for example, with
        // forceSpeakerphone at -1 the set is just WIRED_HEADSET, plus BLUETOOTH if present.
        if (wiredHeadsetPlugged) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
            if (forceSpeakerphone == 1) {
                newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            }
        } else {
            // No wired headset: speaker phone, plus earpiece on devices with telephony.
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephony()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        availableDevices = newAudioDevices;

        // SCO is managed only in RUNNING, and never while the speakerphone is forced on, so a
        // forced speaker is not pulled onto a Bluetooth route.
        if (state == AudioManagerState.RUNNING && forceSpeakerphone != 1) {
            boolean shouldStartBluetoothSco = (bluetoothManager.getHeadsetState() == BluetoothScoState.HEADSET_AVAILABLE);
            boolean shouldStopBluetoothSco = (bluetoothManager.getHeadsetState() == BluetoothScoState.SCO_DISCONNECTING
                    || bluetoothManager.getHeadsetState() == BluetoothScoState.SCO_CONNECTING);

            if (shouldStopBluetoothSco) {
                bluetoothManager.resetSco();
                bluetoothManager.stopSco();
            } else if (shouldStartBluetoothSco) {
                // If a Bluetooth is connected, then it should be used as output audio
                // device. Note that it is not sufficient that a headset is available;
                // an active SCO channel must also be up and running.
                if (bluetoothManager.startScoAudio()) {
                    return;
                }
                RtcLogger.info(TAG, "startScoAudio failed");
                // could not start SCO, remove bluetooth
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
            }
        } else {
            RtcLogger.info(TAG, "Audio manager state : " + state + " ForceToSpeakerphone : " + (forceSpeakerphone == 1));
        }

        // Priority: forced speaker, then connected Bluetooth, then wired headset, then earpiece
        // when the speakerphone is explicitly off, else defaultDevice. For example, with no
        // headset, no Bluetooth, forceSpeakerphone at 0 and no telephony, the route falls back to
        // defaultDevice, which is SPEAKER_PHONE on such devices.
        QNAudioDevice newAudioDevice = defaultDevice;

        // 优先使用外音
        if (forceSpeakerphone == 1) {
            RtcLogger.debug(TAG, "use audio route to speakerphone.");
            newAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        } else if (bluetoothManager.isBluetoothConnected()) {
            RtcLogger.debug(TAG, "has bluetooth connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetPlugged) {
            RtcLogger.debug(TAG, "has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else if (forceSpeakerphone == 0) {
            if (hasTelephony()) {
                RtcLogger.debug(TAG, "use audio route to earpiece.");
                newAudioDevice = QNAudioDevice.EARPIECE;
            } else {
                RtcLogger.warn(TAG, "Device doesn't support earpiece, use default audio output.");
            }
        } else {
            RtcLogger.debug(TAG, "use default audio output.");
        }

        setAudioDeviceInternal(newAudioDevice);
        RtcLogger.debug(TAG, "update QNAudioDevice state done");
    }

    /**
     * Only reaches the reporter of the current module; stop clears it and start creates a new one,
     * so the listener must be set again after each start.
     */
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        if (audioRecordErrorReporter != null) {
            audioRecordErrorReporter.setListener(listener);
        }
    }

    /**
     * Takes effect on the next captured frame; it is ignored before start and after stop because
     * microphoneSource is null then.
     */
    public void setMicrophoneVolume(double volume) {
        synchronized (audioSourceLock) {
            if (microphoneSource != null) {
                microphoneSource.setVolume(volume);
            }
        }
    }

    public void addMicrophoneFrameListener(QNAudioFrameListener listener) {
        synchronized (audioSourceLock) {
            if (microphoneSource != null) {
                microphoneSource.addListener(listener);
            }
        }
    }

    public void removeMicrophoneFrameListener(QNAudioFrameListener listener) {
        synchronized (audioSourceLock) {
            if (microphoneSource != null) {
                microphoneSource.removeListener(listener);
            }
        }
    }

    /**
     * Not guarded by the lock here; AudioSourceForwarder.removeListener takes audioSourceLock
     * itself.
     */
    public void removeAudioSourceFrameListener(QNAudioFrameListener listener) {
        if (sourceForwarder != null) {
            sourceForwarder.removeListener(listener);
        }
    }

    /**
     * Silently ignored while no session is started, since dataForwarder exists only between start
     * and stop.
     */
    public void addAudioDataFrameListener(QNAudioFrameListener listener) {
        if (dataForwarder != null) {
            dataForwarder.addListener(listener);
        }
    }

    public void removeAudioDataFrameListener(QNAudioFrameListener listener) {
        if (dataForwarder != null) {
            dataForwarder.removeListener(listener);
        }
    }

    /**
     * Requires a module, so it must follow start().
     */
    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    public void setAudioRouteListener(AudioRouteListener listener) {
        this.audioRouteListener = listener;
    }

    public void setSdkConfig(RTCSdkConfig config) {
    }

    /**
     * Changes default QNAudioDevice.
     */
    public void initDefaultAudioDevice(boolean defaultAudioRouteToSpeakerphone) {
        defaultDevice = QNAudioDevice.SPEAKER_PHONE;
        if (!defaultAudioRouteToSpeakerphone) {
            if (hasTelephony()) {
                defaultDevice = QNAudioDevice.EARPIECE;
            } else {
                RtcLogger.warn(TAG, "Device doesn't support earpiece, fallback to speakerphone.");
            }
        }
    }

    /**
     * The choice is stored in forceSpeakerphone, which updateAudioDeviceState reads. When turning
     * the speaker on while SCO is up, only resetSco runs here, and the reroute comes through the
     * Bluetooth callback path, which calls updateAudioDeviceState when SCO reports disconnected.
     */
    public void setSpeakerphoneOn(boolean on) {
        RtcLogger.info(TAG, "setSpeakerphoneOn " + on);

        forceSpeakerphone = (on ? 1 : 0);
        if (on && audioManager.isBluetoothScoOn()) {
            bluetoothManager.resetSco();
        } else {
            updateAudioDeviceState();
        }

    }

    // Switches to the given device and notifies the listener when the route changes.
    public final void setAudioDeviceInternal(QNAudioDevice device) {
        // The system speakerphone is set on every call, even when the device is unchanged, so an
        // outside change to it is reverted.
        RtcLogger.info(TAG, "setAudioDeviceInternal(device=" + device + ")");
        DeviceUtils.assertTrue(availableDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            RtcLogger.error(TAG, "Invalid audio device selection");
            return;
        }

        // set speakerphone
        setSystemSpeakerphoneOn(device == QNAudioDevice.SPEAKER_PHONE);
        if (activeDevice != device) {
            activeDevice = device;

            int deviceType = PlatformEvent.EventDeviceChanged.MICROPHONE;
            // The event is always reported as a microphone change; the name is the enum name, with
            // ":" and the headset name appended for Bluetooth.
            QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged, new PlatformEvent.EventDeviceChanged(deviceType, activeDevice.name() + (activeDevice == QNAudioDevice.BLUETOOTH ? (":" + bluetoothManager.getDeviceName()) : "")));

            final AudioRouteListener listener = this.audioRouteListener;
            if (listener != null) {
                // The listener runs synchronously on whichever thread changed the route.
                listener.onAudioRouteChanged(device);
            }
        }
    }


    public final JavaAudioDeviceModule createAudioDeviceModule() {
        // Each call replaces audioRecordErrorReporter, which is why setMicrophoneEventListener
        // must follow start.
        audioRecordErrorReporter = new AudioRecordErrorReporter();
        // VOICE_CHAT without a wired headset gives communication mode and the VOICE_COMMUNICATION
        // source; every other case uses MIC.
        final JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetPlugged)
                .setAudioSource(audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetPlugged ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
                .setUseLowLatencyOutput(config.isUseLowLatencyOutput())
                .setAudioRecordEventListener(new AudioRecordEventHandler())
                .setAudioRecordErrorCallback(audioRecordErrorReporter)
                .setAudioTrackEventListener(new AudioTrackEventHandler())
                .setAudioTrackErrorCallback(new AudioTrackErrorReporter());

        if (disableAec) {
            RtcLogger.warn(TAG, "Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            RtcLogger.debug(TAG, "Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }

        // Built-in NS is also disabled when the config enables its own denoise, even if disableNs
        // is false.
        if (disableNs || config.getAudioSoftAECConfig().enableRtcDenoise) {
            RtcLogger.warn(TAG, "Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        } else {
            RtcLogger.debug(TAG, "Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }

        // Example: config SampleRate16k with externalAudioRecord false gives 16000 Hz for both
        // input and output; the same config with external record keeps the module defaults.
        if ((!lowSampleRateModels.contains(Build.MODEL)
                && config.getAudioRecordSampleRate() != RTCSdkConfig.AudioRecordSampleRate.SampleRate16k)
                || externalAudioRecord) {
            RtcLogger.debug(TAG, "use default audio sample rate on " + Build.MODEL);
        } else {
            RtcLogger.warn(TAG, "use low audio sample rate (16kHz) on " + Build.MODEL);
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        }

        return builder.createAudioDeviceModule();
    }


    // Sets the speaker phone mode.
    public final void setSystemSpeakerphoneOn(boolean on) {
        // Skipping the call when the state already matches avoids redundant system calls on every
        // reroute.
        final boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }


    public final void updateAudioFormat() {
        // The module reports sample size in bytes, so a value of 2 becomes 16 bits per sample;
        // stereo input gives 2 channels.
        int channel = (audioDeviceModule.isUseInputStereo()) ? 2 : 1;
        int sampleRate = audioDeviceModule.getInputSamplerate();
        int bitsPerSample = audioDeviceModule.getAudioFormat() * 8;

        audioFormat = new QNAudioFormat(channel, sampleRate, bitsPerSample);
        RtcLogger.info(TAG, "reset audio record format : " + audioFormat.toString());
    }

    /**
     * Examples for the non-SCO, no-headset branch: DEFAULT with only the record ready gives NS on
     * and communication and AEC off; DEFAULT with both ready gives communication and AEC on;
     * SOUND_EQUALIZE with both ready gives AEC only; VOICE_CHAT always gives communication and
     * AEC. With SCO on, communication mode is on and AEC and NS are off.
     */
    public final void updateAudioMode() {
        boolean communicationMode;
        boolean needAEC, needNS;
        if (audioManager.isBluetoothScoOn()) {
            communicationMode = true;
            needAEC = needNS = false;
        } else if (wiredHeadsetPlugged) {
            communicationMode = needAEC = needNS = false;
        } else {
            communicationMode = (audioScene == QNAudioScene.DEFAULT && audioRecordReady && audioTrackReady) ||
                    audioScene == QNAudioScene.VOICE_CHAT;
            needAEC = ((audioScene == QNAudioScene.DEFAULT || audioScene == QNAudioScene.SOUND_EQUALIZE) && (audioRecordReady && audioTrackReady)) || audioScene == QNAudioScene.VOICE_CHAT;
            needNS = (audioScene == QNAudioScene.DEFAULT || audioScene == QNAudioScene.SOUND_EQUALIZE) && (audioRecordReady && !audioTrackReady);
        }

        RtcLogger.info(TAG, "updateAudioMode: communicationModeOn = " + communicationMode
                + " needAec " + needAEC
                + " needNs " + needNS);
        int mode = communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        // The mode is written only when it differs, so repeated calls cost one read.
        if (audioManager.getMode() != mode) {
            audioManager.setMode(mode);
        }

        // The module may not exist yet when this runs from start or setAudioScene; the local copy
        // makes the null check and the call use the same reference.
        final JavaAudioDeviceModule audioDeviceModule = this.audioDeviceModule;
        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(communicationMode);
        }
        QNRTCNative.dispatchPlatformEvent(PlatformEvent.PlatformEventType.AudioModeChanged,
                new PlatformEvent.EventAudioModeChanged(audioScene, communicationMode, needAEC, needNS));
    }


    /**
     * Runs only with SCO on, on API levels above Q, and while neither a real record nor a real
     * track is ready; any other case returns without creating anything.
     */
    public final synchronized void startDummyAudioTrack() {
        if (!audioManager.isBluetoothScoOn()) {
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return;
        }
        if (audioRecordReady || audioTrackReady) {
            return;
        }

        RtcLogger.info(TAG, "Create dummy AudioTrack");
        final int sampleRate = audioFormat.getSampleRate();
        final int channels = audioFormat.getChannels();
        final int channelMask = channels == 1
                ? AudioFormat.CHANNEL_OUT_MONO
                : AudioFormat.CHANNEL_OUT_STEREO;
        // Uses the capture format from audioFormat, so updateAudioFormat must have run, as it does
        // in start().
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // An existing track is reused, so repeated SCO or release events do not stack up tracks.
        if (dummyAudioTrack == null) {
            dummyAudioTrack = new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build(),
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
        }
        // A track that failed to initialise is kept but not played; releaseDummyAudioTrack still
        // frees it later.
        if (dummyAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            RtcLogger.error(TAG, "Dummy AudioTrack was not initialized properly");
            return;
        }
        dummyAudioTrack.play();
    }

    public final synchronized void releaseDummyAudioTrack() {
        if (dummyAudioTrack != null) {
            RtcLogger.info(TAG, "Release dummy AudioTrack");
            // stop() is called only while playing; release and nulling let the next start create a
            // fresh track.
            if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                dummyAudioTrack.stop();
            }
            dummyAudioTrack.release();
            dummyAudioTrack = null;
        }
    }

    // Sets the microphone mute state.
    public final void setSystemMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    /**
     * Telephony support is the only test used to decide whether an earpiece exists.
     */
    public final boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // Checks for a wired headset or a USB audio device.
    public final boolean hasWiredHeadset() {
        // Below M only the legacy headset flag is available; from M on, a USB audio device also
        // counts as a wired headset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        }
        final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        for (AudioDeviceInfo device : devices) {
            final int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                RtcLogger.debug(TAG, "mHasWiredHeadset: found wired headset");
                return true;
            } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                RtcLogger.debug(TAG, "mHasWiredHeadset: found USB audio device");
                return true;
            }
        }
        return false;
    }

    public final void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        context.registerReceiver(receiver, intentFilter);
    }

    public final void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }


    /**
     * AudioDevice state machine.
     */
    public enum AudioManagerState {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        RUNNING,
    }

    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RtcLogger.debug(TAG, "WiredHeadsetReceiver - onReceive()");
            // A missing extra reads as 0, so only an explicit 1 means plugged.
            final boolean plugged = intent.getIntExtra("state", 0) == 1;
            // Acting only on a change ignores broadcasts that repeat the state start() already
            // read.
            if (wiredHeadsetPlugged != plugged) {
                wiredHeadsetPlugged = plugged;
                updateAudioDeviceState();
                // Plugging in recomputes the mode with everything off; unplugging goes through
                // setAudioScene so the stored scene, including any hardware-AEC override, is
                // applied again.
                if (wiredHeadsetPlugged) {
                    updateAudioMode();
                } else {
                    setAudioScene(audioScene);
                }
            }
        }
    }

    /**
     * Every callback runs through the synchronized routing methods, and after stop they return
     * early because of UNINITIALIZED.
     */
    private class BluetoothEventHandler implements BluetoothManager.BluetoothStateListener {
        @Override
        public void onServiceConnectStateChanged(boolean state) {
            RtcLogger.debug(TAG, "onServiceConnectStateChanged : " + state);
            updateAudioDeviceState();
        }

        @Override
        public void onBluetoothHeadsetConnectStateChanged(boolean state) {
            RtcLogger.debug(TAG, "onBluetoothHeadsetConnectStateChanged : " + state);
            updateAudioDeviceState();
        }

        @Override
        public void onScoAudioConnectStateChanged(boolean state) {
            RtcLogger.debug(TAG, "onScoAudioConnectStateChanged : " + state);
            // The mode is switched before the dummy track starts, and BLUETOOTH is added before
            // setAudioDeviceInternal because that method asserts membership.
            if (state) {
                updateAudioMode();
                startDummyAudioTrack();
                availableDevices.add(QNAudioDevice.BLUETOOTH);
                if (QNAudioDevice.BLUETOOTH != activeDevice) {
                    setAudioDeviceInternal(QNAudioDevice.BLUETOOTH);
                }
            } else {
                // The deferred scene is applied first, then the dummy track is dropped, then the
                // route is chosen again without Bluetooth SCO.
                setAudioScene(audioScene);
                releaseDummyAudioTrack();
                updateAudioDeviceState();
            }
        }
    }

    /**
     * A real track being ready or released can flip communication mode, AEC and NS; the dummy
     * track is dropped when the real one exists and may return when it goes.
     */
    private class AudioTrackEventHandler implements JavaAudioDeviceModule.AudioTrackEventListener {
        @Override
        public void onWebRtcAudioTrackInitDone() {
            RtcLogger.debug(TAG, "onWebRtcAudioTrackInitDone");
            audioTrackReady = true;
            updateAudioMode();
            releaseDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioTrackReleased() {
            RtcLogger.debug(TAG, "onWebRtcAudioTrackReleased");
            audioTrackReady = false;
            updateAudioMode();
            startDummyAudioTrack();
        }
    }

    /**
     * Mirrors the track handler for capture; in the DEFAULT scene, record ready without a track
     * ready turns NS on.
     */
    private class AudioRecordEventHandler implements JavaAudioDeviceModule.AudioRecordEventListener {

        @Override
        public void onWebRtcAudioRecordInitDone() {
            RtcLogger.debug(TAG, "onWebRtcAudioRecordInitDone");
            audioRecordReady = true;
            updateAudioMode();
            releaseDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioRecordReleased() {
            RtcLogger.debug(TAG, "onWebRtcAudioRecordReleased");
            audioRecordReady = false;
            updateAudioMode();
            startDummyAudioTrack();
        }
    }

    /**
     * Init errors map to SPEAKER_INIT_FAILED, and start and runtime errors to
     * SPEAKER_PLAYOUT_FAILED; these go only to the native layer, with no app listener.
     */
    private static class AudioTrackErrorReporter implements JavaAudioDeviceModule.AudioTrackErrorCallback {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            RtcLogger.error(TAG, "Audio track init error : " + errorMessage);
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_SPEAKER_INIT_FAILED, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            RtcLogger.error(TAG, "Audio track start error : [" + errorCode + ", " + errorMessage + "]");
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_SPEAKER_PLAYOUT_FAILED, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            RtcLogger.error(TAG, "Audio track error : " + errorMessage);
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_SPEAKER_PLAYOUT_FAILED, errorMessage));
        }
    }

    /**
     * The app listener is notified before the native report. Init errors map to MIC_INIT_FAILED,
     * and start and runtime errors to MIC_CAPTURE_FAILED.
     */
    private static class AudioRecordErrorReporter implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        public QNMicrophoneEventListener microphoneListener;

        public void setListener(QNMicrophoneEventListener microphoneListener) {
            this.microphoneListener = microphoneListener;
        }

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            RtcLogger.error(TAG, "Audio record init error : " + errorMessage);
            if (microphoneListener != null) {
                microphoneListener.onError(QNErrorCode.ERROR_MIC_INIT_FAILED, errorMessage);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_MIC_INIT_FAILED, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode,
                                                  String errorMessage) {
            RtcLogger.error(TAG, "Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (microphoneListener != null) {
                microphoneListener.onError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            RtcLogger.error(TAG, "Audio record error : " + errorMessage);
            if (microphoneListener != null) {
                microphoneListener.onError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage));
        }
    }

    /**
     * The list itself is not synchronized; the engine's add and remove methods take
     * audioSourceLock around it.
     */
    private class MicrophoneAudioSource implements JavaAudioDeviceModule.AudioSourceCallback {
        public final List<QNAudioFrameListener> listeners = new ArrayList<>();
        public double volume = 1;

        public void addListener(QNAudioFrameListener listener) {
            listeners.add(listener);
        }

        public void removeListener(QNAudioFrameListener listener) {
            listeners.remove(listener);
        }

        public void setVolume(double volume) {
            this.volume = volume;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer buffer, int dataSize, long captureTime) {
            synchronized (audioSourceLock) {
                buffer.rewind();

                // Gain is applied only outside [0.99, 1.0]: for example, 0.995 leaves samples
                // untouched while 0.5 or 1.2 rescales them in place before any listener runs.
                if (volume < 0.99f || volume > 1.0f) {
                    PcmGain.applyGain(buffer, dataSize, volume);
                    buffer.rewind();
                }
                // The buffer is rewound after each listener so the next one starts at position 0.
                // Listeners see the gain-adjusted samples, and anything they write into the buffer
                // reaches QNRTCNative.updateVolumeLevel.
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(buffer, dataSize,
                            audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(),
                            audioFormat.getChannels());
                    buffer.rewind();
                }
                // A new array of dataSize bytes is copied each frame for the volume meter, and the
                // final rewind leaves the buffer at position 0 on return.
                byte[] data = new byte[dataSize];
                buffer.get(data, 0, dataSize);
                QNRTCNative.updateVolumeLevel(data, dataSize);
                buffer.rewind();
            }
        }
    }

    /**
     * Hands the raw captured buffer to its listeners without gain or metering, under the same lock
     * as the microphone path.
     */
    private class AudioSourceForwarder implements JavaAudioDeviceModule.AudioSourceCallback {
        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        public void removeListener(QNAudioFrameListener listener) {
            synchronized (audioSourceLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer buffer, int dataSize, long captureTime) {
            synchronized (audioSourceLock) {
                buffer.rewind();
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(buffer, dataSize,
                            audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(),
                            audioFormat.getChannels());
                    buffer.rewind();
                }
            }
        }
    }

    /**
     * Handles frames from the play-data callback and passes through the format arguments given by
     * the module, not audioFormat, which describes capture.
     */
    private class AudioDataForwarder implements JavaAudioDeviceModule.AudioDataCallback {
        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        public void addListener(QNAudioFrameListener listener) {
            synchronized (audioDataLock) {
                listeners.add(listener);
            }
        }

        public void removeListener(QNAudioFrameListener listener) {
            synchronized (audioDataLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioDataAvailable(ByteBuffer buffer,
                                         int dataSize,
                                         int bitsPerSample,
                                         int sampleRate,
                                         int channels,
                                         long presentationTimeStamp) {
            synchronized (audioDataLock) {
                // Listeners run under audioDataLock, and the buffer is rewound after each one so
                // the next starts at position 0.
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(buffer, dataSize, bitsPerSample, sampleRate, channels);
                    buffer.rewind();
                }
            }
        }
    }

}
