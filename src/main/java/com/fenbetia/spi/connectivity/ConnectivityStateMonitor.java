package com.fenbetia.spi.connectivity;

import com.fenbetia.spi.Environment;
import com.fenbetia.utils.AbstractEventSource;

import java.util.Collection;

/**
 * Monitors connectivity state of the system
 */
public abstract class ConnectivityStateMonitor extends AbstractEventSource {

    private IConnectivityEventFilter _eventFilter;

    /**
     * Start monitoring the connectivity state
     */
    public abstract void start();

    /**
     * Stop monitoring the connectivity state
     */
    public abstract void stop();

    /**
     * Returns current status of the connectivity
     * @return current state
     */
    public abstract Collection<ConnectionInfo> getCurrentState();

    /**
     * Sets a filter for the event source. To remove filter set {@code filter}
     * to {@code null}
     * @param filter filter to set
     */
    public synchronized void setEventFilter(IConnectivityEventFilter filter) {
        _eventFilter = filter;
    }

    /**
     * Factory method used to construct instances of ConnectivityStateMonitor
     * @param environment environment
     * @return monitor of the connectivity state
     */
    public static ConnectivityStateMonitor getConnectivityMonitor(Environment environment) {
        // With no prototype set, the Android implementation is built. Otherwise the prototype
        // clones itself for the given environment.
        if (_prototype == null) {
            return new ConnectivityStateMonitorImpl(environment);
        }
        return _prototype.clone(environment);
    }

    /**
     * Prototype used to clone instances of ConnectivityStateMonitor in
     * test scenarios
     * @param prototype prototype to set
     */
    public static void setPrototype(ConnectivityStateMonitor prototype) {
        _prototype = prototype;
    }

    /**
     * Creates a clone of current event source
     * @param environment environment to use
     * @return clone of current object
     */
    protected abstract ConnectivityStateMonitor clone(Environment environment);

    /**
     * Method called when event is received. Default implementation is applying
     * event filters before rising the event
     */
    @Override
    protected synchronized void event() {
        // A null filter lets every event through. The filter sees the snapshot from
        // getCurrentState. This runs under the same monitor lock as setEventFilter, so the filter
        // cannot be swapped in the middle of a check.
        if (_eventFilter == null || _eventFilter.passesFilter(getCurrentState())) {
            super.event();
        }
    }

    /**
     * A package-private constructor restricts subclasses to this package.
     */
    ConnectivityStateMonitor() { }

    /**
     * This is static and unsynchronized, and it is shared by every caller of
     * getConnectivityMonitor.
     */
    private static ConnectivityStateMonitor _prototype = null;
}
