package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.connectivity.ConnectionInfo;
import com.fenbetia.spi.power.PowerStatus;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.utils.EventSelector;
import com.fenbetia.utils.EventSource;

import java.util.Collection;
import java.util.List;

/**
 * A base class for listeners of periodic scan events. Subclasses define
 * what happens on each event, depending on the behaviour they want.
 */

abstract class WPSPeriodicScanCallback implements WPSErrorHandlerCallback {
    /**
     * Scheduling parameters.
     */

    static class Parameters {
        /**
         * The fields are final, so a Parameters instance never changes. Changing the schedule
         * means building a new instance and passing it to updateParams.
         */
        final WPSAuthentication authentication;
        final WPSErrorHandlerCallback callback;
        final long userPeriod;
        final int iterations;
        final WPSStreetAddressLookup streetAddressLookup;

        Parameters(WPSAuthentication authentication,
                   WPSErrorHandlerCallback callback,
                   long userPeriod, int iterations,
                   WPSStreetAddressLookup streetAddressLookup) {
            this.authentication = authentication;
            this.callback = callback;
            this.userPeriod = userPeriod;
            this.iterations = iterations;
            this.streetAddressLookup = streetAddressLookup;
        }

        @Override
        public String toString()
        {
            return "authentication=" + authentication + " callback=" + callback + " userPeriod=" + userPeriod +
                " iterations=" + iterations + " streetAddressLookup=" + streetAddressLookup; 
        }
    }

    /**
     * Do some cleanup when the scan is aborted.
     */

    abstract void abort();

    /**
     * Clear cached values. 
     */

    abstract void clear();

    /**
     * The <code>handleScan</code> method should examine the latest
     * <code>Scan</code> object available from the WiFi hardware, and pass it
     * along to other interested parties.
     *
     * @param scan WiFi scan
     * @param selector The <code>EventSelector</code> that fired the timer
     * that induced this handler to be run.
     * @param gpsOK true if (aGPS is enabled and) we should consider using aGPS for this fix.
     * @param slot Whether we are running in the SLOT process
     * @param accelerations list of acceleration values provided by the
     * accelerometer
     *
     * @return a <code>Continuation</code> object describing how we
     * should proceed after this.
     */

    abstract WPSContinuation handleScan(Scan scan,
                                        EventSelector selector,
                                        boolean gpsOK,
                                        boolean slot,
                                        List<AccelerometerAdapter.Acceleration> accelerations);

    /**
     * The <code>handleError</code> method should communicate the given
     * error to other interested parties.
     *
     * @param error the WPS error
     * @param timer a <code>Timer</code> object giving time remaining before
     * the client should call again
     *
     * @return a <code>Continuation</code> object describing how we
     * should proceed after this.
     */

    abstract WPSContinuation handleError(WPSReturnCode error, Timer timer);

    /**
     * The <code>handleEvents</code> method is run whenever an
     * EventSource has fired. It may or may not indicate that the scan
     * has gotten a good enough fix, or needs to schedule more
     * callbacks.
     *
     * @param sources the firing <code>EventSource</code>s .
     *
     * @param selector The <code>EventSelector</code> that fired the
     * timer that induced this handler to be run or it is null.
     *
     * @return a <code>Continuation</code> object describing how we
     * should proceed after this.
     */

    abstract WPSContinuation handleEvents(List<EventSource> sources,
                                          EventSelector selector);

    /**
     * The <code>updatePowerSource</code> method indicates the current
     * power source. This is called as early as possible, before timers
     * and events are registered.
     *
     * @param source a <code>PowerStatus.Source</code> object giving
     * the power source. It is unlikely that the source will change
     * during the lifetime of a handler. If for some reason it does,
     * the handler should reschedule the available timers.
     */

    abstract void updatePowerSource(PowerStatus.Source source);

    /**
     * The <code>updateConnectivity</code> method indicates the state
     * of available network connections. This is called as early as
     * possible, before timers and events are registered.
     *
     * @param connectionInfoSet the set of connection info objects
     */

    abstract void updateConnectivity(Collection<ConnectionInfo> connectionInfoSet);

    /**
     * @return true if a "first fix" has been reported, false if not;
     * if false, update the state and report whether a first fix time
     * is still pending
     */

    abstract boolean reportedFirstFix(Timer timer);

    /**
     * Initialize stuff that only needs to be done once.
     */

    abstract void init();

    /**
     * Restart on error.
     */

    abstract void restart();

    /**
     * Say whether a wake lock is required for this handler to run. A
     * wake lock won't necessarily be used, but if required, this
     * function should return true. The default is to return false.
     *
     * @return true if a wake lock is required, false otherwise
     */

    boolean isWakeLockRequired()
    {
        // Subclasses that need a wake lock override this method.
        return false;
    }

    /**
     * Constructor.
     *
     * @param params the initial scheduling parameters
     */

    WPSPeriodicScanCallback(Parameters params)
    {
        _params = params;
        // The current parameters are never replaced directly. A new set waits in _newParams until
        // applyUpdate swaps it in, so a running cycle keeps one consistent set.
        _newParams = null;
    }

    /**
     * Get the scheduling parameters currently in effect.
     *
     * @return the scheduling parameters currently in effect
     */

    Parameters getParams()
    {
        // Returns what is in effect and ignores any pending update. Use getLatestParams to see the
        // pending one.
        return _params;
    }

    /**
     * Get the scheduling parameters that should be in effect. This can
     * differ from the scheduling parameters currently in effect if an
     * update is pending. 
     *
     * @return the scheduling parameters to use
     */

    synchronized Parameters getLatestParams()
    {
        // A pending update takes precedence over the parameters in effect.
        return isUpdatePending() ? _newParams : _params;
    }

    /**
     * Update the scheduling parameters that will soon be in effect.
     *
     * @param params the new scheduling parameters
     *
     * @return true if the parameters were accepted, false otherwise
     */

    synchronized boolean updateParams(Parameters params)
    {
        // Always accepted. A second call before applyUpdate replaces the first pending set, and
        // passing null cancels any pending update.
        _newParams = params;
        return true;
    }

    /**
     * Indicate whether an update is pending.
     *
     * @return true if an update is pending, false otherwise
     */

    synchronized boolean isUpdatePending()
    {
        return _newParams != null;
    }

    /**
     * Make a pending update take effect.
     *
     * @return true if we updated, false if not
     */

    synchronized boolean applyUpdate()
    {
        // The check and the swap share one lock. Otherwise an updateParams call landing between
        // them could be cleared without ever being applied.
        boolean ret = isUpdatePending();

        if (ret) {
            _params = _newParams;
            // Cleared so the same update is not applied twice and isUpdatePending turns false.
            _newParams = null;
        }

        return ret;
    }

    private Parameters _params;
    private Parameters _newParams;
}
