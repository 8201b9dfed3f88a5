/*
 * Tracks Android network connectivity by registering a broadcast receiver for the platform
 * connectivity-change action between start() and stop(). On each broadcast, the receiver checks
 * the ACCESS_NETWORK_STATE permission and fetches the ConnectivityManager. It then rebuilds the
 * shared _currentState list from every NetworkInfo, mapping platform types and detailed states to
 * ConnectionInfo enums, and raises event(), which the base class passes through any installed
 * filter. getCurrentState hands out a copy taken under the same lock as the rebuild, so a reader
 * never sees a half-filled list. Calls to stop() must follow a start() on the same instance,
 * because Android throws when unregistering a receiver that is not registered.
 */
package com.fenbetia.spi.connectivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Monitors system for connectivity state changes
 */
public class ConnectivityStateMonitorImpl extends ConnectivityStateMonitor {

    /**
     * Creates instance of the connectivity monitor
     * @param environment {@link AndroidEnvironment} to use
     */
    public ConnectivityStateMonitorImpl(Environment environment) {
        // The cast means the environment must be an AndroidEnvironment; any other Environment
        // fails here with ClassCastException.
        _context = ((AndroidEnvironment)environment).getContext();
        _currentState = new ArrayList<ConnectionInfo>();
    }

    @Override
    public void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same receiver instance is unregistered by stop(), so start and stop must be called
        // in balanced pairs.
        _context.registerReceiver(_connectivityStateReceiver, intentFilter);
    }

    @Override
    public void stop() {
        _context.unregisterReceiver(_connectivityStateReceiver);
    }

    @Override
    public Collection<ConnectionInfo> getCurrentState() {
        Collection<ConnectionInfo> currentState;
        // copying state to the new collection to ensure properly synchronized operation
        synchronized (_currentState) {
            // A fresh list per call lets callers, including the filter run inside event(), iterate
            // without holding the lock while a broadcast rebuilds the state.
            currentState = new ArrayList<ConnectionInfo>();
            currentState.addAll(_currentState);
        }
        return currentState;
    }

    @Override
    protected ConnectivityStateMonitor clone(Environment environment) {
        // Ignores this instance's state and builds a new, unstarted monitor for the given
        // environment; used by the base-class factory when a prototype is set.
        return new ConnectivityStateMonitorImpl(environment);
    }

    /**
     * @param connManager instance of the {@link ConnectivityManager} to use
     */
    private synchronized void onConnectivityAction(ConnectivityManager connManager) {
        // Clearing first makes each broadcast replace rather than merge the state: a network
        // missing from the new report disappears, and with a null manager the list stays empty.
        // The event is raised only after this lock is released.
        synchronized (_currentState) {
            _currentState.clear();
            if (connManager == null) {
                // if connectivity manager is not available we can do nothing
                // simply throwing away current state, but raising connectivity event
                // after that
            } else {
                NetworkInfo[] allNetworks = connManager.getAllNetworkInfo();
                for (NetworkInfo info : allNetworks) {
                    ConnectionInfo.Type type = toType(info.getType());
                    DetailedState detailedState = info.getDetailedState();
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("found network: " + info.getTypeName() + " (" + info.getSubtypeName() +
                                ") | " + detailedState.name());
                    }
                    // The id is the pair of platform type and subtype, so ConnectionInfo equality,
                    // and the filter's recent-state map, key on that pair; speed is not measured
                    // and is recorded as UNKNOWN.
                    _currentState.add(new ConnectionInfo(Pair.create(info.getType(), info.getSubtype()),
                            type, toState(detailedState), ConnectionInfo.Speed.UNKNOWN));
                }
            }
        }
        // raising event to all client to make sure they react
        // to the change
        event();
    }

    /**
     * The four mobile variants become MOBILE, Wi-Fi and WiMAX become WIRELESS, and any other type
     * becomes UNKNOWN, so WIRED is never produced here.
     */
    private ConnectionInfo.Type toType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return ConnectionInfo.Type.MOBILE;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionInfo.Type.WIRELESS;
            default:
                return ConnectionInfo.Type.UNKNOWN;
        }
    }

    /**
     * Collapses the platform's detailed states into the five-value enum; for example,
     * OBTAINING_IPADDR maps to CONNECTING, SUSPENDED to IDLE, and FAILED to DISCONNECTED.
     */
    private ConnectionInfo.State toState(DetailedState detailedState) {
        switch (detailedState) {
            case CONNECTING:
            case OBTAINING_IPADDR:
            case AUTHENTICATING:
            case SCANNING:
               return ConnectionInfo.State.CONNECTING;
           case CONNECTED:
               return ConnectionInfo.State.CONNECTED;
           case SUSPENDED:
           case IDLE:
               return ConnectionInfo.State.IDLE;
           case DISCONNECTING:
           case DISCONNECTED:
           case FAILED:
               return ConnectionInfo.State.DISCONNECTED;
        }
        // Reached for any detailed state the switch does not name.
        return ConnectionInfo.State.UNKNOWN;
    }


    private final BroadcastReceiver _connectivityStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("got connectivity event [" + intent.getExtras() + "]");
            }
            // Without the permission the broadcast is dropped entirely: no event is raised and the
            // stored state is left as it was.
            int permission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                _logger.debug("network state access is not permitted, skipping event");
                return;
            }
            // getSystemService may return null; onConnectivityAction handles that by emptying the
            // state and still raising an event.
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            onConnectivityAction(connManager);
        }
    };

    private final Context _context;

    private final Collection<ConnectionInfo> _currentState;
    private static final Logger _logger = Logger.getLogger(ConnectivityStateMonitor.class);
}
