package com.fenbetia.spi.connectivity;

import java.util.Collection;

/**
 * Filter used to decide whether raised connectivity event meets additional
 * requirements, allowing to set more rigid requirements. To provide further
 * additional requirements create a custom filter implementation and call
 * {@link ConnectivityStateMonitor#setEventFilter(IConnectivityEventFilter)}
 * to register it with the monitor.
 */
public interface IConnectivityEventFilter {

    /**
     * Method used to perform any additional check that the event must pass
     * to be accepted by the {@link ConnectivityStateMonitor}
     * @param currentState current state of the connectivity
     * @return true if the event should be accepted, false otherwise
     */
    boolean passesFilter(Collection<ConnectionInfo> currentState);
}
