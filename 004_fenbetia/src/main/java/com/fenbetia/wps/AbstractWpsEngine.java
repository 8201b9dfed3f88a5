/*
 * Base for engine implementations: it declares the abstract hooks for scans, events, connectivity,
 * power source, first-fix reporting and lifecycle, and keeps a two-stage engine state. A new state
 * is staged with setPendingState and only becomes current once commitPendingState moves it over
 * and empties the staging slot. The three staging methods synchronize on the engine object, while
 * getCurrentState reads the current state without locking.
 */
package com.fenbetia.wps;

import com.fenbetia.ElapsedTime;
import com.fenbetia.Event;
import com.fenbetia.Measurement;
import com.fenbetia.NetworkConnection;
import com.fenbetia.PowerSource;
import com.fenbetia.ScanContext;
import java.util.Collection;
import java.util.List;

abstract class AbstractWpsEngine
    implements EngineCallbacks
{

    AbstractWpsEngine(EngineState current)
    {
        currentState = current;
        pendingState = null;
    }

    abstract void abort();

    abstract WPSContinuation handleEvents(List<Event> events, ScanContext context);

    abstract WPSContinuation handleScan(BeaconScan scan,
        ScanContext context,
        boolean work,
        List<Measurement> observations);

    abstract void init();

    abstract void updateConnectivity(Collection<NetworkConnection> results);

    boolean isIdle()
    {
        return false;
    }

    abstract void updatePowerSource(PowerSource powerSource);

    abstract void restart();

    abstract boolean reportedFirstFix(ElapsedTime elapsedTime);



    /**
     * Overwrites any state that is already staged; the return value is always true.
     */
    synchronized boolean setPendingState(EngineState state)
    {
        pendingState = state;
        return true;
    }

    synchronized boolean hasPendingState()
    {
        return pendingState != null;
    }

    /**
     * Returns false and leaves the current state untouched when nothing is staged, so a second
     * commit in a row does nothing.
     */
    synchronized boolean commitPendingState()
    {
        boolean result = hasPendingState();
        if (result) {
            this.currentState = pendingState;
            this.pendingState = null;
        }
        return result;
    }

    EngineState getCurrentState()
    {
        return this.currentState;
    }


    /* private data */
    private EngineState currentState;
    private EngineState pendingState;
}
