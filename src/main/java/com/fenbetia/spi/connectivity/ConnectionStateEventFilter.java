package com.fenbetia.spi.connectivity;

import com.fenbetia.spi.logging.Logger;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Filter used to decide whether raised connectivity event meets additional
 * requirements, allowing to set more rigid requirements. To provide further
 * additional requirements create a custom filter implementation and call
 * {@link ConnectivityStateMonitor#setEventFilter(IConnectivityEventFilter)}
 * to register it with the monitor.
 *
 */
public class ConnectionStateEventFilter implements IConnectivityEventFilter {

    /**
     * Creates the filter with default parameters.
     * By default receiving any network state event will be considered a
     * connectivity event. Also this filter keeps recent state for every connection
     * thus any new state that connection aquires is considered to be an event.
     */
    public ConnectionStateEventFilter() {
        // By default every state is monitored, so any change of state on any connection passes the
        // filter.
        this(EnumSet.allOf(ConnectionInfo.State.class));
    }

    /**
     * Creates {@link ConnectionStateEventFilter} to filter events matching
     * supplied parameters.
     * Events that match one of the {@code monitoredState} are treated as ones
     * to be accepted by the filter. Additionally state changes of the
     * connections are considered, meaning any changes in state of the
     * connection is considered a positive event regardless of the even type.
     * @param monitoredState set of connectivity state to be accepted by the
     * filter
     */
    public ConnectionStateEventFilter(EnumSet<ConnectionInfo.State> monitoredState) {
        if (monitoredState == null) {
            throw new IllegalArgumentException("Monitored state should not be null");
        }
        // The set is stored as given, not copied, so later changes by the caller alter what is
        // accepted.
        _monitoredState = monitoredState;
        _logger.debug("monitored states: " + monitoredState);
    }

    /**
     * Method used to perform any additional check that the event must pass
     * to be accepted by the {@link ConnectivityStateMonitor}
     * @param currentState current state of the connectivity
     */
    public boolean passesFilter(Collection<ConnectionInfo> currentState) {
        // A null collection forgets all remembered states. On the next non-null call every
        // connection in a monitored state counts as changed.
        if (currentState == null) {
            _recentState.clear();
            return false;
        }
        boolean result = false;
        boolean isDebugEnabled = _logger.isDebugEnabled();
        for (ConnectionInfo conn : currentState) {
            ConnectionInfo.State connState = conn.getState();
            // A connection not seen before gives null from the map, so its first sighting in a
            // monitored state always passes. The lookup matches by id alone, because
            // ConnectionInfo equality ignores state.
            if (_monitoredState.contains(connState) && connState != _recentState.get(conn)) {
                // if one of connection matches the required state _and_ state has changed,
                // will report
                // result = true is enough to pass filter, but we remember connection state
                // for all connections
                result = true;
                if (isDebugEnabled) {
                    _logger.debug("connection matching filter: " + conn);
                }
            }
            // State is recorded for every connection, monitored or not, so the next transition is
            // compared with its real last state. Connections missing from the collection keep
            // their old entry.
            _recentState.put(conn, connState);
        }
        return result;
    }

    private final Set<ConnectionInfo.State> _monitoredState;

    private final Map<ConnectionInfo, ConnectionInfo.State> _recentState =
        new HashMap<ConnectionInfo, ConnectionInfo.State>();

    private static final Logger _logger = Logger.getLogger(ConnectionStateEventFilter.class);
}
