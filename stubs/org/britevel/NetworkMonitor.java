// Stand-in for the WebRTC-style NetworkMonitor: tells observers the connection type ConnectivityManager reports.
package org.britevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * startMonitoring reads the current connection type and tells every observer; while monitoring,
 * each connectivity broadcast reads it again and observers hear of it when it changed.
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    private static final NetworkMonitor instance = new NetworkMonitor();

    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private final List<NetworkObserver> observers = new ArrayList<>();
    private Context context;
    private BroadcastReceiver connectivityReceiver;
    private NetworkMonitorAutoDetect.ConnectionType currentConnectionType =
            NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void addObserver(NetworkObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public void removeObserver(NetworkObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public void startMonitoring(Context context) {
        synchronized (this) {
            // A second start only logs a warning, and one stopMonitoring then ends monitoring.
            // WebRTC's NetworkMonitor instead counts the starts and stops detection only when
            // every start has been matched by a stop.
            if (connectivityReceiver != null) {
                Logging.w(TAG, "Network monitoring already started");
                return;
            }
            this.context = context.getApplicationContext();
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        updateConnectionType(false);
                    }
                }
            };
            this.context.registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        updateConnectionType(true);
    }

    public void stopMonitoring() {
        synchronized (this) {
            if (connectivityReceiver == null) {
                return;
            }
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
            context = null;
        }
    }

    private void updateConnectionType(boolean evenIfUnchanged) {
        NetworkMonitorAutoDetect.ConnectionType connectionType;
        synchronized (this) {
            if (context == null) {
                return;
            }
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectionType = NetworkMonitorAutoDetect.getConnectionType(connectivityManager.getActiveNetworkInfo());
            if (!evenIfUnchanged && connectionType == currentConnectionType) {
                return;
            }
            currentConnectionType = connectionType;
        }
        Logging.i(TAG, "Connection type: " + connectionType);
        List<NetworkObserver> current;
        synchronized (observers) {
            current = new ArrayList<>(observers);
        }
        for (NetworkObserver observer : current) {
            observer.onConnectionTypeChanged(connectionType);
        }
    }
}
