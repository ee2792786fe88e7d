package rtc.droid.sdk.engine.audio.core;

import rtc.droid.util.RtcLogger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Tracks the Bluetooth headset and its SCO audio link. The headset comes from the
 * BluetoothHeadset profile proxy and its connection broadcasts; the SCO link is driven through
 * AudioManager and followed through its SCO state broadcasts. Every change is reported to the
 * listener; the listener is called without any lock held here.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    /**
     * SCO start attempts allowed while one headset stays connected; startScoAudio fails after
     * that, so a headset that never opens SCO is dropped from the route instead of retried
     * forever.
     */
    private static final int MAX_SCO_ATTEMPTS = 2;

    /**
     * Called on the thread that delivers the profile proxy and the broadcasts (the main thread).
     */
    public interface BluetoothStateListener {
        void onServiceConnectStateChanged(boolean state);

        void onBluetoothHeadsetConnectStateChanged(boolean state);

        void onScoAudioConnectStateChanged(boolean state);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final BluetoothStateListener listener;
    private final BroadcastReceiver receiver = new BluetoothReceiver();
    private final BluetoothProfile.ServiceListener serviceListener = new HeadsetServiceListener();

    private BluetoothAdapter adapter;
    /**
     * Volatile so getters on other threads see the latest value written by the callbacks.
     */
    private volatile BluetoothHeadset headset;
    private volatile BluetoothDevice device;
    private volatile BluetoothScoState state = BluetoothScoState.UNINITIALIZED;
    /**
     * True once init got the profile proxy request through; the proxy and broadcast callbacks
     * only come in that case.
     */
    private volatile boolean enabled = false;
    /**
     * Counts startScoAudio calls since the last headset connect or SCO link; e.g. two failed opens
     * make the third call return false.
     */
    private int scoAttempts = 0;

    public static BluetoothManager create(Context context, BluetoothStateListener listener) {
        return new BluetoothManager(context, listener);
    }

    private BluetoothManager(Context context, BluetoothStateListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Starts tracking: asks for the headset profile proxy and registers the headset connection
     * and SCO state receivers. Without an adapter, with Bluetooth off or without the Bluetooth
     * permission, the headset stays unavailable and no callback comes.
     */
    public void init() {
        // Leaving UNINITIALIZED here is what lets stopSco, release and the callbacks act; it
        // happens even if Bluetooth turns out unavailable.
        state = BluetoothScoState.HEADSET_UNAVAILABLE;
        scoAttempts = 0;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !hasBluetoothPermission() || !adapter.isEnabled()) {
            RtcLogger.warn(TAG, "Bluetooth is not available");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        // Set before the request, as the proxy may be delivered from inside getProfileProxy.
        enabled = true;
        if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
            RtcLogger.error(TAG, "getProfileProxy failed");
            // Undone here with enabled cleared, so release does not unregister the receiver a
            // second time.
            context.unregisterReceiver(receiver);
            enabled = false;
        }
    }

    public boolean isBluetoothEnabled() {
        return enabled;
    }

    /**
     * A headset is connected but its SCO link is not up, so routing to it needs a SCO start.
     */
    public boolean isScoRequired() {
        return state == BluetoothScoState.HEADSET_AVAILABLE;
    }

    public BluetoothScoState getHeadsetState() {
        return state;
    }

    public boolean isBluetoothConnected() {
        return state == BluetoothScoState.SCO_CONNECTED;
    }

    public String getDeviceName() {
        // Read once so a release between the null check and getName cannot cause a
        // NullPointerException.
        final BluetoothDevice device = this.device;
        return device != null ? device.getName() : "";
    }

    /**
     * Opens the SCO link to the connected headset. True means the start was requested and the
     * result comes through onScoAudioConnectStateChanged; false when no headset is available or
     * the attempts for this headset are used up.
     */
    public boolean startScoAudio() {
        if (state != BluetoothScoState.HEADSET_AVAILABLE) {
            RtcLogger.warn(TAG, "startScoAudio in state " + state);
            return false;
        }
        if (scoAttempts >= MAX_SCO_ATTEMPTS) {
            RtcLogger.error(TAG, "SCO start attempts exhausted");
            return false;
        }
        // Counted on request, not on result, so a link that never comes up still uses an attempt.
        scoAttempts++;
        // Set before the start so the SCO connected broadcast is accepted as a link this class
        // asked for.
        state = BluetoothScoState.SCO_CONNECTING;
        RtcLogger.info(TAG, "startScoAudio, attempt " + scoAttempts);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        return true;
    }

    /**
     * Closes a SCO link that is up or being opened; the SCO disconnected broadcast then reports
     * the change.
     */
    public void resetSco() {
        if (state != BluetoothScoState.SCO_CONNECTING && state != BluetoothScoState.SCO_CONNECTED) {
            return;
        }
        RtcLogger.info(TAG, "resetSco in state " + state);
        // Set before stopping so the SCO disconnected broadcast reports false to the listener.
        state = BluetoothScoState.SCO_DISCONNECTING;
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * Closes any SCO link and settles the state on what the headset proxy reports: available
     * when a headset is connected, unavailable otherwise.
     */
    public void stopSco() {
        if (state == BluetoothScoState.UNINITIALIZED) {
            return;
        }
        resetSco();
        // resetSco leaves SCO_DISCONNECTING, which updateHeadsetState does not skip, so the state
        // settles at once on the proxy's answer.
        updateHeadsetState();
    }

    /**
     * Stops tracking: closes SCO, the receivers and the profile proxy. init starts again.
     */
    public void release() {
        if (state == BluetoothScoState.UNINITIALIZED) {
            return;
        }
        // Runs before the state change, since resetSco acts only in SCO_CONNECTING or
        // SCO_CONNECTED.
        resetSco();
        // UNINITIALIZED first, so callbacks still in flight are ignored.
        state = BluetoothScoState.UNINITIALIZED;
        // The receiver and proxy request exist only when enabled; the headset is null if the proxy
        // never arrived.
        if (enabled) {
            enabled = false;
            context.unregisterReceiver(receiver);
            if (headset != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
        }
        headset = null;
        device = null;
    }

    private boolean hasBluetoothPermission() {
        // From Android 12 (API 31) the headset APIs need BLUETOOTH_CONNECT; before that,
        // BLUETOOTH.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    // Reads the connected headset from the proxy; a SCO link in progress keeps its state.
    private void updateHeadsetState() {
        if (state == BluetoothScoState.UNINITIALIZED
                || state == BluetoothScoState.SCO_CONNECTING || state == BluetoothScoState.SCO_CONNECTED) {
            return;
        }
        final BluetoothHeadset headset = this.headset;
        List<BluetoothDevice> devices = headset != null ? headset.getConnectedDevices() : null;
        if (devices == null || devices.isEmpty()) {
            device = null;
            state = BluetoothScoState.HEADSET_UNAVAILABLE;
        } else {
            // With several headsets connected, the first in the proxy's list is used.
            device = devices.get(0);
            state = BluetoothScoState.HEADSET_AVAILABLE;
        }
        RtcLogger.debug(TAG, "headset state: " + state + " device: " + getDeviceName());
    }

    private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // A proxy delivered after release is ignored, and the headset field stays null.
            if (profile != BluetoothProfile.HEADSET || state == BluetoothScoState.UNINITIALIZED) {
                return;
            }
            headset = (BluetoothHeadset) proxy;
            updateHeadsetState();
            // The listener is told after the state is updated, so it can query isScoRequired.
            listener.onServiceConnectStateChanged(true);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || state == BluetoothScoState.UNINITIALIZED) {
                return;
            }
            // Closes any link first; the state is then forced to HEADSET_UNAVAILABLE, so a later
            // SCO disconnected broadcast reports nothing.
            resetSco();
            headset = null;
            device = null;
            state = BluetoothScoState.HEADSET_UNAVAILABLE;
            listener.onServiceConnectStateChanged(false);
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SCO state broadcast is sticky: the one replayed on registration is old news.
            if (state == BluetoothScoState.UNINITIALIZED || isInitialStickyBroadcast()) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as disconnected.
                int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                RtcLogger.debug(TAG, "headset connection state: " + connectionState);
                // Connecting and disconnecting are passing states; only the ends are reported.
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // A newly connected headset gets a fresh set of SCO attempts.
                    scoAttempts = 0;
                    updateHeadsetState();
                    listener.onBluetoothHeadsetConnectStateChanged(true);
                } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closes the link and re-reads the proxy, which may still list another
                    // connected headset.
                    stopSco();
                    listener.onBluetoothHeadsetConnectStateChanged(false);
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing extra reads as SCO_AUDIO_STATE_ERROR and matches no branch, so it is
                // ignored.
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_ERROR);
                RtcLogger.debug(TAG, "SCO audio state: " + scoState + " in " + state);
                if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // Only a link this class asked for is taken.
                    if (state == BluetoothScoState.SCO_CONNECTING) {
                        scoAttempts = 0;
                        state = BluetoothScoState.SCO_CONNECTED;
                        listener.onScoAudioConnectStateChanged(true);
                    }
                } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    // A link that failed to open or dropped is closed on this side too, as one that
                    // was reset already is; stopSco (called from the listener's route update)
                    // settles the state afterwards.
                    resetSco();
                    // Example: in SCO_CONNECTING, SCO_CONNECTED or SCO_DISCONNECTING this reports
                    // false; once stopSco has settled the state, it reports nothing.
                    if (state == BluetoothScoState.SCO_DISCONNECTING) {
                        listener.onScoAudioConnectStateChanged(false);
                    }
                }
            }
        }
    }
}
