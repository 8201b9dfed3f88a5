package com.fenbetia.wps;

import com.fenbetia.spi.ApplicationPermissions;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi._SkyhookBuildConfiguration;
import com.fenbetia.spi.cell.CellAdapter;
import com.fenbetia.spi.cell.CellNotAvailableException;
import com.fenbetia.spi.cell.HasCellTower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.connectivity.ConnectionInfo;
import com.fenbetia.spi.connectivity.ConnectionStateEventFilter;
import com.fenbetia.spi.connectivity.ConnectivityStateMonitor;
import com.fenbetia.spi.locationprovider.LocationProvider;
import com.fenbetia.spi.locationprovider.LocationProviderNotAvailableException;
import com.fenbetia.spi.locationprovider.LocationProviderSettings;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.power.PowerStatus;
import com.fenbetia.spi.power.WakeLock;
import com.fenbetia.spi.remote.RESTClient;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.spi.sensors.AccelerometerNotAvailableException;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.EventSelector;
import com.fenbetia.utils.EventSource;
import com.fenbetia.utils.ExternalEventSource;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.geofencing.GeoFencing;
import com.fenbetia.wps.tiling.ScanCache;
import com.fenbetia.wps.tiling.TilingParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * A base implementation of {@link IWPS}.
 */
abstract class AbstractWPS implements IWPS
{
    /**
     * Returns <code>true</code> if GPS may be enabled.
     */
    protected boolean mayEnableGps()
    {
        // assume that GPS cannot be enabled
        return false;
    }

    /*
     * IWPS methods
     */

    public void abort()
    {
        // All four workers are stopped, then the offline token is emptied so no token from the
        // stopped session survives.
        _logger.debug("aborting...");

        // Passing all four slots in one call signals every thread before any join, so they wind
        // down in parallel rather than one after another.
        abort(_thread, _registrationThread, _offlineThread, _tuningThread);

        clearOfflineToken();
    }

    private void abortLocation()
    {
        _logger.debug("aborting location updates...");

        // Only the location slot is stopped here; registration, offline and tuning threads keep
        // running. The offline token is cleared because it belongs to the stopped location run.
        abort(_thread);

        clearOfflineToken();
    }

    private void abortRegistration()
    {
        _logger.debug("aborting registration...");

        abort(_registrationThread);
    }

    private void abortOfflineLocation()
    {
        _logger.debug("aborting offline location updates...");

        abort(_offlineThread);
    }

    private void abortTuneLocation()
    {
        _logger.debug("aborting tune location...");

        abort(_tuningThread);
    }

    //
    // thread management
    //

    private void abort(AbortableThreadWrapper... wrappers)
    {
        // Handles are taken and nulled under the lock so a concurrent startThread sees free slots.
        // Aborting and joining happen outside the lock because the workers call synchronized
        // methods of this object, such as setAuthentication, while they stop. Joining while
        // holding the lock would wait forever.
        AbortableThread[] threads = new AbortableThread[wrappers.length];

        synchronized(this) {
            int i = 0;

            for (AbortableThreadWrapper wrapper : wrappers) {
                threads[i++] = wrapper.handle;
                wrapper.handle = null;
            }
        }

        boolean isDebugEnabled = _logger.isDebugEnabled();

        // abort all threads
        for (AbortableThread thread : threads) {
            if (thread != null && thread.isAlive()) {
                // A thread joining itself would block forever. This happens when a user callback
                // running on a worker thread calls abort().
                if (thread.equals(Thread.currentThread())) {
                    throw new IllegalStateException("aborting current thread");
                }

                if (isDebugEnabled) {
                    _logger.debug("aborting thread " + thread);
                }

                thread.abort();
            }
        }

        // wait for all threads to complete
        for (AbortableThread thread : threads) {
            if (thread != null && thread.isAlive()) {
                if (isDebugEnabled) {
                    _logger.debug("waiting for thread " + thread + " to complete...");
                }

                try {
                    // The join has no timeout. An interrupt is only logged, and the loop goes on
                    // to wait for the next thread.
                    thread.join();
                }
                catch (InterruptedException e) {
                    _logger.warn(thread + "", e);
                }

                if (isDebugEnabled) {
                    _logger.debug("done waiting for thread " + thread);
                }
            }
        }
    }

    /**
     * Each slot holds at most one live thread. If a thread is already running or cannot be
     * started, the callback gets WPS_ERROR and done() here. Once a thread starts, finishing the
     * callback is the runnable's job.
     */
    private boolean startThread(AbortableThreadWrapper wrapper, WPSErrorHandlerCallback callback, AbortableRunnable runnable)
    {
        boolean ok = false;

        try {
            synchronized(this) {
                AbortableThread thread = wrapper.handle;

                // Callers that want to replace a running request must abort the slot first; the
                // public entry points do so before calling this.
                if (thread != null && thread.isAlive()) {
                    _logger.warn("thread " + thread + " already running, won't start new thread");

                    ok = false;

                    return false;
                }

                wrapper.handle = new AbortableThread(runnable);
                wrapper.handle.start();

                ok = true;

                return true;
            }
        }
        catch (Throwable t) {
            _logger.error("couldn't start thread for " + runnable, t);

            ok = false;

            return false;
        }
        finally {
            // The ok flag lets the finally block finish the callback exactly once across all three
            // return paths. The monitor is already released at that point, so user code never runs
            // under the lock.
            if (!ok) {
                finishCallback(callback, WPSReturnCode.WPS_ERROR);
            }
        }
    }

    /**
     * Returns true when no thread is running or it ended within millis, and false on timeout or
     * any exception. As with Thread.join, millis of 0 waits without limit.
     */
    private boolean joinThread(AbortableThreadWrapper wrapper, long millis)
    {
        try {
            AbortableThread thread;

            synchronized(this) {
                thread = wrapper.handle;

                if (thread == null || !thread.isAlive()) {
                    return true;
                }
            }

            thread.join(millis);

            return !thread.isAlive();
        }
        catch (Throwable t) {
            return false;
        }
    }

    //
    // callback handling
    //

    protected static final WPSContinuation invokeHandleError(Logger logger, WPSErrorHandlerCallback callback, WPSReturnCode rc)
    {
        // WPS_OK is never a valid error code; success goes through each callback's own success
        // method. A callback that throws is logged and treated as WPS_STOP, which ends the
        // operation.
        if (rc == WPSReturnCode.WPS_OK) {
            throw new RuntimeException("error = " + rc);
        }

        try {
            return callback.handleError(rc);
        }
        catch (Throwable t) {
            logger.warn("", t);

            return WPSContinuation.WPS_STOP;
        }
    }

    protected final WPSContinuation invokeHandleError(WPSErrorHandlerCallback callback, WPSReturnCode rc)
    {
        return invokeHandleError(_logger, callback, rc);
    }

    protected static final void finishCallback(Logger logger, WPSErrorHandlerCallback callback)
    {
        finishCallback(logger, callback, null);
    }

    /**
     * done() is attempted even if handleError throws, because invokeHandleError catches that. The
     * continuation returned by handleError is ignored since the operation is ending anyway.
     */
    protected static final void finishCallback(Logger logger, WPSErrorHandlerCallback callback, WPSReturnCode rc)
    {
        if (rc != null) {
            invokeHandleError(logger, callback, rc);
        }

        try {
            callback.done();
        }
        catch (Throwable t) {
            logger.warn("", t);
        }
    }

    private void finishCallback(WPSErrorHandlerCallback callback)
    {
        finishCallback(_logger, callback);
    }

    private void finishCallback(WPSErrorHandlerCallback callback, WPSReturnCode rc)
    {
        finishCallback(_logger, callback, rc);
    }

    //
    // authentication
    //

    /**
     * Returns <code>true</code> if the user is valid. Certain user credentials
     * are rejected without doing a round trip to the server.
     * @param auth the credentials to check
     */
    private boolean isAuthValid(WPSAuthentication auth)
    {
        return _registration.isUserValid(auth);
    }

    /**
     * Makes sure that the user credentials are not malformed. Certain user
     * credentials are rejected without doing a round trip to the server.
     */
    private boolean ensureWellFormedAuth(WPSAuthentication auth, WPSErrorHandlerCallback callback)
    {
        // On rejection the callback is already finished with WPS_ERROR_UNAUTHORIZED, so callers
        // must return without starting a thread.
        if (!isAuthValid(auth)) {
            finishCallback(callback, WPSReturnCode.WPS_ERROR_UNAUTHORIZED);

            return false;
        }

        return true;
    }

    /**
     * Returns the user credentials to use for the given user.
     */
    private WPSAuthentication getRegisteredAuth(WPSAuthentication auth)
    {
        return _registration.getRegisteredUser(auth);
    }

    private boolean isRegistered()
    {
        // In manual mode getLastResult always reports WPS_OK, so this is true whenever no
        // registration user or key is set.
        if (_registration.getLastResult() == WPSReturnCode.WPS_OK) {
            return true;
        }

        _logger.error("not registered yet");

        return false;
    }

    /**
     * Sets the authentication for the local adaptor.
     */
    private synchronized void setLocalAuth(WPSAuthentication auth)
    {
        _local.setAuthentication(auth);
    }

    /**
     * Returns a street address location for this device's IP address, invoking
     * the {@link IPLocationCallback} with the results.
     *
     * @param authentication the authentication to use
     * @param addressLookup the lookup style to use
     * @param callback called back with the street address
     */
    public void getIPLocation(final WPSAuthentication authentication, final WPSStreetAddressLookup addressLookup, final IPLocationCallback callback)
    {
        // A null callback throws because there is nothing to report to. The permission check sits
        // outside the try so its SecurityException reaches the caller instead of turning into
        // WPS_ERROR.
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        enforceLocationPermissions();

        try {
            if (!ensureWellFormedAuth(authentication, callback)) {
                return;
            }

            // abort any existing location determination
            abortLocation();

            // This only starts background registration when it is needed. IPLocationRunnable then
            // waits up to 30 s for the result.
            triggerRegistration();

            // start thread
            startThread(_thread, callback, new IPLocationRunnable(getRegisteredAuth(authentication), addressLookup, callback));
        }
        catch (Throwable t) {
            _logger.error("getIPLocation() failed with exception", t);

            // cancel() acts only when a registration user is set and an attempt is running. It
            // discards a failed result and the retry delay so the next request tries again at
            // once.
            _registration.cancel();

            finishCallback(callback, WPSReturnCode.WPS_ERROR);
        }
    }

    /**
     * Returns a location description for this device in the callbacks.
     * @param authentication the authentication to use
     * @param streetAddressLookup the lookup style to use
     * @param callback called back with the location
     */
    public void getLocation(WPSAuthentication authentication, WPSStreetAddressLookup streetAddressLookup, WPSLocationCallback callback)
    {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        // A one-shot request reuses the periodic machinery with tunable period and count.
        // OneShotLocationCallback returns WPS_STOP after the first location.
        getPeriodicLocation(authentication, streetAddressLookup,
                            Tunables.getOneShotPeriod(),
                            Tunables.getOneShotIterations(),
                            new OneShotLocationCallback(callback));
    }

    /**
     * Returns periodic location descriptions for this device in the supplied callbacks.
     * @param authentication the authentication to use
     * @param streetAddressLookup the lookup style to use
     * @param period the desired period in milliseconds
     * @param iterations the number of iterations to run, or 0 to run indefinitely
     * @param callback called back with the location
     */
    public void getPeriodicLocation(final WPSAuthentication authentication, final WPSStreetAddressLookup streetAddressLookup,
                                    long period, int iterations, final WPSPeriodicLocationCallback callback)
    {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        enforceLocationPermissions();

        try {
            if (!ensureWellFormedAuth(authentication, callback)) {
                return;
            }

            // Periods are raised to at least 500 ms, so a request for 100 ms runs every 500 ms.
            if (period < 500) {
                _logger.warn("requested period " + period + " < 500ms, increasing to 500ms");

                period = 500;
            }

            // If a periodic run with the same callback object is live, its parameters are swapped
            // in place without a restart. The thread is replaced only when the update is refused:
            // no thread, a different callback, a certified run, or an aborted run.
            if (!updatePeriodicLocation(new WPSPeriodicScanCallback.Parameters(getRegisteredAuth(authentication), callback,
                                                                               period, iterations, streetAddressLookup))) {
                // abort any existing location determination
                abortLocation();

                triggerRegistration();

                WPSAuthentication auth = getRegisteredAuth(authentication);

                // Local determination gets the registered credentials before the first scan of the
                // new thread.
                setLocalAuth(auth);

                // start thread
                startThread(_thread, callback,
                            new PeriodicScanRunnable(_environment, _powerManager, _geofencing,
                                                     _interruptEventSource, mayEnableGps(),
                                                     new PeriodicLocationCallback(
                                                         _environment, callback,
                                                         new WPSPeriodicScanCallback.Parameters(
                                                             auth, callback, period, iterations, streetAddressLookup))));
            }
        }
        catch (Throwable t) {
            _logger.error("getPeriodicLocation() failed with exception", t);

            _registration.cancel();

            finishCallback(callback, WPSReturnCode.WPS_ERROR);
        }
    }

    /**
     * A fresh PowerManager around CertifiedLocationPowerManager is used, sharing only the
     * background manager. Iterations of 0 make the duration 0, so the run continues until the
     * callback stops or abort() is called.
     */
    public void getCertifiedLocation(WPSAuthentication authentication, final WPSStreetAddressLookup streetAddressLookup, final WPSCertifiedLocationCallback callback)
    {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        enforceLocationPermissions();

        try {
            if (!ensureWellFormedAuth(authentication, callback)) {
                return;
            }

            // abort any existing location determination
            abortLocation();

            triggerRegistration();

            // start thread
            startThread(_thread, callback,
                        new PeriodicScanRunnable(_environment, new PowerManager(new CertifiedLocationPowerManager(), _backgroundManager), _geofencing,
                                                 _interruptEventSource, mayEnableGps(),
                                                 new CertifiedLocationCallback(_environment, callback,
                                                                               new WPSPeriodicScanCallback.Parameters(
                                                                                   getRegisteredAuth(authentication), callback,
                                                                                   Tunables.getOneShotPeriod(), 0, streetAddressLookup))));
        }
        catch (Throwable t) {
            _logger.error("getCertifiedLocation() failed with exception", t);

            _registration.cancel();

            finishCallback(callback, WPSReturnCode.WPS_ERROR);
        }
    }

    private boolean forceLocationUpdate()
    {
        // Null parameters make PeriodicLocationCallback reapply its current ones, so this only
        // wakes the scan loop to re-evaluate. It returns false when no such run is live.
        return updatePeriodicLocation(null);
    }

    private PeriodicScanRunnable getPeriodicScanRunnable()
    {
        AbortableThread thread;

        // The handle is read under the lock but inspected after it, so the thread may be ending by
        // the time it is used. updateParams re-checks isAborted under the runnable's own lock.
        synchronized(this) {
            thread = _thread.handle;
        }

        if (thread == null) {
            return null;
        }

        if (!thread.isAlive()) {
            return null;
        }

        AbortableRunnable runnable = thread.getRunnable();

        if (!(runnable instanceof PeriodicScanRunnable)) {
            return null;
        }

        return (PeriodicScanRunnable)runnable;
    }

    /**
     * Updates running getPeriodicLocation call with the given parameters.
     * @param params parameters to use, or <code>null</code> to use latest result
     */
    private boolean updatePeriodicLocation(WPSPeriodicScanCallback.Parameters params)
    {
        PeriodicScanRunnable runnable = getPeriodicScanRunnable();

        if (runnable == null) {
            return false;
        }

        // Certified runs are never updated in place, so callers fall back to restarting them.
        if (!(runnable.getCallback() instanceof PeriodicLocationCallback)) {
            return false;
        }

        return runnable.updateParams(params);
    }

    /**
     * Updates running getPeriodicLocation call with stored registered user.
     */
    private boolean updatePeriodicScanAuth()
    {
        return updatePeriodicScanAuth(_registration.getRegisteredUser());
    }

    /**
     * Updates running getPeriodicLocation call with the given registered user credentials.
     */
    private boolean updatePeriodicScanAuth(WPSAuthentication auth)
    {
        // In manual mode the stored registered user is null, so nothing is switched.
        if (auth == null) {
            return false;
        }

        PeriodicScanRunnable runnable = getPeriodicScanRunnable();

        if (runnable == null) {
            return false;
        }

        return runnable.updateAuth(auth);
    }

    /**
     * Returns an offline location record, or null if none is available.
     */
    public byte[] getOfflineToken(WPSAuthentication authentication, byte[] key)
    {
        // The permission check comes first. Null is returned for invalid credentials or while
        // registration has not succeeded.
        enforceLocationPermissions();

        _logger.debug("retrieving offline token...");

        if (!isAuthValid(authentication) || !isRegistered()) {
            return null;
        }

        // getOfflineToken() hands over and clears the stored token, so a second call without new
        // scans works from the empty token.
        return getOfflineToken().save(getRegisteredAuth(authentication), key);
    }

    /**
     * Returns a location description for this device from a previously saved
     * offline token. It is reported in the supplied callback.
     * @param authentication the authentication to use
     * @param key the key to encrypt the data
     * @param offlineToken the data previously returned by getOfflineToken()
     * @param callback called back with the location
     */
    public void getOfflineLocation(WPSAuthentication authentication, final byte[] key, final byte[] offlineToken, final WPSLocationCallback callback)
    {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        try {
            if (!ensureWellFormedAuth(authentication, callback)) {
                return;
            }

            // Offline lookups use their own slot and do not disturb a running location request.
            // Unlike the other location calls, no registration is triggered here.
            abortOfflineLocation();

            startThread(_offlineThread, callback,
                        new OfflineLocationRunnable(getRegisteredAuth(authentication), key, offlineToken, callback));
        }
        catch (Throwable t) {
            _logger.error("getOfflineLocation() failed with exception", t);

            finishCallback(callback, WPSReturnCode.WPS_ERROR);
        }
    }

    /**
     * Sets a key for future authentication.
     * @param key the key
     */
    public void setKey(String key)
    {
        // Setting a key switches to automatic registration; registerUser then throws
        // IllegalStateException.
        _registration.setKey(key);
    }

    /**
     * Sets the user to use for future authentication.
     *
     * @param authentication the user information to use to register
     */
    public void setRegistrationUser(WPSAuthentication authentication)
    {
        _registration.setRegistrationUser(authentication);
    }

    private void triggerRegistration()
    {
        _registration.registerUser();
    }

    /**
     * Sends a registration request to the server, invoking the callbacks to
     * tell the success or failure.
     *
     * @param authentication the user information to use to register
     * @param newAuth the new user information you want to tie to the username and realm
     *                specified by <code>authentication</code>.
     * @param callback the callbacks to call
     */
    public void registerUser(WPSAuthentication authentication, final WPSAuthentication newAuth, final RegistrationCallback callback)
    {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        // Manual and automatic registration exclude each other. This is reported by exception, not
        // through the callback.
        if (_registration.mayRegisterManually() == false) {
            throw new IllegalStateException("registerUser cannot be used after setRegistrationUser/setKey");
        }

        try {
            if (!ensureWellFormedAuth(authentication, callback)) {
                return;
            }

            abortRegistration();

            startRegistration(authentication, newAuth, callback);
        }
        catch (Throwable t) {
            _logger.error("registerUser() failed with exception", t);

            finishCallback(callback, WPSReturnCode.WPS_ERROR);
        }
    }

    /**
     * Reports the actual location of the device so that it can be tuned.
     * @param newLocation your location
     * @param callback will notify whether things went well
     */
    public void tuneLocation(WPSAuthentication authentication, WPSLocation newLocation, final TuneLocationCallback callback)
    {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        try {
            if (!ensureWellFormedAuth(authentication, callback)) {
                return;
            }

            abortTuneLocation();

            triggerRegistration();

            // On success the tuning thread calls forceLocationUpdate, so a running periodic
            // request picks up the tuned data.
            startThread(_tuningThread, callback,
                        new TuneLocationRunnable(_environment, getRegisteredAuth(authentication), newLocation, callback));
        }
        catch (Throwable t) {
            _logger.error("tuneLocation() failed with exception", t);

            finishCallback(callback, WPSReturnCode.WPS_ERROR);
        }
    }

    /**
     * Sets the local files from which location may be calculated locally.
     *
     * @param paths the paths of the files from which you want local calculations
     *              to be done.
     */
    public void setLocalFilePaths(List<String> paths)
    {
        try {
            // Location is stopped before the paths change so no determination runs across the
            // switch. Failures are only logged.
            abortLocation();

            _local.setLocalPaths(paths);
        }
        catch (Throwable t) {
            _logger.error("setLocalFilePaths() failed with exception", t);
        }
    }

    //
    // tiling management
    //

    /*
     * IWPS methods
     */

    /**
     * Sets up tiling of local location data.
     *
     * @param dirpath the directory where tiles are stored
     * @param maxDataSizePerSession maximum number of bytes of tiling data in one session
     * @param maxDataSizeTotal maximum total number of bytes of tiling data
     * @param listener user callback
     */
    public void setTiling(String dirpath, long maxDataSizePerSession, long maxDataSizeTotal, final TilingListener listener)
    {
        try {
            abortLocation();

            // The wrapper listener stops without asking the user once tileNumber reaches
            // tileTotal. A repeated tile number is not passed on. Calls (1,5), (1,5), (2,5), (5,5)
            // reach the user as 1 and 2, then stop.
            _local.setTilingParameters(new TilingParameters(dirpath, maxDataSizePerSession, maxDataSizeTotal, new TilingListener() {
                private int _lastTileNumber = -1;

                public WPSContinuation tilingCallback(int tileNumber, int tileTotal) {
                    WPSContinuation cont = WPSContinuation.WPS_CONTINUE;

                    if (tileNumber >= tileTotal) {
                        cont = WPSContinuation.WPS_STOP;
                    }
                    else if (listener != null && _lastTileNumber != tileNumber) {
                        cont = listener.tilingCallback(tileNumber, tileTotal);
                    }

                    // On stop the last-tile memory resets so a later tiling session reports tile
                    // numbers from the start, and the interrupt wakes the scan loop.
                    if (cont == WPSContinuation.WPS_STOP) {
                        _lastTileNumber = -1;

                        _interruptEventSource.event();
                    }
                    else {
                        _lastTileNumber = tileNumber;
                    }

                    return cont;
                }
            }));
        }
        catch (Throwable t) {
            _logger.error("setTiling() failed with exception", t);
        }
    }

    /*
     * IWPS GeoFence methods
     */

    /** Sets a GeoFence and arranges for its events to be reported in the specified callback. */
    public WPSGeoFence.Handle setGeoFence(WPSGeoFence geofence, final GeoFenceCallback callback)
    {
        if (geofence != null && callback != null) {
            enforceLocationPermissions();

            WPSGeoFence.Handle result = _geofencing.set(geofence, callback);

            // The interrupt wakes the periodic loop so updatePeriod picks up the new geofence
            // timing at once, not after the current wait.
            _interruptEventSource.event();

            return result;
        }
        else {
            throw new IllegalArgumentException("geofence and callback should not be null");
        }
    }

    /** Cancels certain GeoFence. */
    public WPSReturnCode cancelGeoFence(WPSGeoFence.Handle handle)
    {
        // A null handle returns an error code here, whereas setGeoFence throws for null arguments.
        if (handle == null) {
            return WPSReturnCode.WPS_GEOFENCE_ERROR;
        }

        WPSReturnCode result = _geofencing.cancel(handle);

        _interruptEventSource.event();

        return result;
    }

    /** Cancels all GeoFences. */
    public WPSReturnCode cancelAllGeoFences()
    {
        _geofencing.cancelAll();

        _interruptEventSource.event();

        return WPSReturnCode.WPS_OK;
    }

    /*
     * IWPS subroutines
     */

    /**
     * Sends a request to the server to register the user.
     */
    private void startRegistration(final WPSAuthentication authentication, final WPSAuthentication newAuth, RegistrationCallback callback)
    {
        startThread(_registrationThread, callback, new RegistrationRunnable(authentication, newAuth, callback));
    }

    /**
     * Returns the authentication that should be used for the given client
     * authentication.
     */
    private synchronized WPSAuthentication getAuthentication(WPSAuthentication clientAuth)
    {
        // Only the credentials equal to the registration user are swapped for the registered ones.
        // Any other client credentials pass through, as do all before the first setAuthentication.
        if (clientAuth == null) {
            throw new IllegalArgumentException("authentication cannot be null");
        }
        else if (_registrationAuth == null) {
            return clientAuth;
        }
        else if (clientAuth.equals(_registrationAuth)) {
            return _authentication;
        }
        else {
            return clientAuth;
        }
    }

    /**
     * Sets the authentication to use for the given registered user.
     */
    protected synchronized void setAuthentication(WPSAuthentication registrationAuth, WPSAuthentication auth)
    {
        if (_logger.isDebugEnabled()) {
            _logger.debug("using authentication " + auth);
        }

        // Only one registration user is tracked. A different one replaces the mapping, and the
        // previous user's credentials are no longer swapped.
        if (_registrationAuth != null && !_registrationAuth.equals(registrationAuth)) {
            _logger.warn("two different registration users are risky...");
        }

        _registrationAuth = registrationAuth;
        _authentication = auth;

        // clear remote as client auth may now be authorized
        _periodicRemote.clearUnauthorized();

        // see if the user/auth needs to be switched in the scan
        if (!_registration.isInManualMode()) {
            updatePeriodicScanAuth(auth);
        }
    }

    //
    // offline token management
    //

    private synchronized OfflineToken getOfflineToken()
    {
        // Read and clear happen under one lock, so two callers never receive the same token.
        OfflineToken ret = _offlineToken;

        clearOfflineToken();

        return ret;
    }

    private synchronized void setOfflineToken(OfflineToken token)
    {
        _offlineToken = token;
    }

    private void clearOfflineToken()
    {
        setOfflineToken(OfflineToken.EMPTY_TOKEN);
    }

    //
    // static IWPS methods
    //

    /**
     * Explicitly set the URL of the server to hit.
     * @param serverUrl the URL of the server
     */
    public static void setServerUrl(String serverUrl)
    {
        RESTClient.setServerUrl(serverUrl);
    }

    /**
     * Sets the HTTP proxy information.
     * @param host the proxy host name
     * @param port the proxy port
     * @param username the proxy username
     * @param password the proxy password
     */
    public static void setProxy(String host, int port, String username, String password)
    {
        RESTClient.setProxy(host, port, username, password);
    }

    /**
     * Returns the version of this implementation.
     */
    public static String getVersion()
    {
        return Version.getVersion();
    }

    private void enforceLocationPermissions()
    {
        // SecurityException is unchecked and reaches the caller directly; each entry point calls
        // this before its try block.
        ApplicationPermissions appPermissions = ApplicationPermissions.getInstance(_environment);

        if (!appPermissions.canAccessLocation()) {
            throw new SecurityException("caller does not have permission to access location");
        }
    }

    /**
     * Makes a deep clone of the specified list of locations.
     */
    private static List<HybridLocation> cloneList(List<HybridLocation> locations)
    {
        List<HybridLocation> cloneLocations = new ArrayList<HybridLocation>(locations.size());

        for (HybridLocation location : locations) {
            cloneLocations.add(location.clone());
        }

        return cloneLocations;
    }

    protected AbstractWPS(Environment environment)
    {
        _logger = Logger.getLogger(getClass());

        _logger.debug(Version.summaryString());
        _logger.debug(_SkyhookBuildConfiguration.summaryString());

        _environment = environment;

        _authentication = null;
        _registrationAuth = null;
        _registration = new RegistrationWrapper();

        // initialize tunables
        Tunables.init(environment);

        // initialize local location services
        TrackingPowerManager trackingPowerManager = new TrackingPowerManager();
        _backgroundManager = new BackgroundPowerManager();
        _powerManager = new PowerManager(trackingPowerManager, _backgroundManager);
        // One ScanCache is shared by local and remote determination, so both work from the same
        // cached scans.
        ScanCache scanCache = new ScanCache();
        _local = new LocationDeterminationLocal(null, null, TilingParameters.NULL_TILING_PARAMETERS,
                                                _powerManager, trackingPowerManager, scanCache);

        // initialize remote location services
        _locationRemote = new LocationRemote(scanCache);
        _periodicRemote = new PeriodicRemoteLocation(_locationRemote);

        // initialize GeoFencing
        _geofencing = GeoFencing.newInstance();

        // Starting from the empty token means _offlineToken is never null.
        clearOfflineToken();
    }

    /**
     * Tracks automatic registration for a registration user, _masterAuth. Null _masterAuth is
     * manual mode, where results always read as WPS_OK and nothing registers on its own. Methods
     * that abort or join the registration thread do so outside this object's monitor, because that
     * thread's callbacks, setLastResult and onComplete, need it.
     */
    private final class RegistrationWrapper
    {
        RegistrationWrapper()
        {
            _masterAuth = null;
            _lastResult = null;
            _lastAttemptTimer = null;
            _isRunning = false;
            _serverUrl = null;
        }

        /**
         * Sets the key to use when registering.
         * @param key the key to use
         */
        void setKey(String key)
        {
            // The key serves as both key and username, and the realm comes from the key. An
            // undecodable key throws IllegalArgumentException.
            String realm = RegistrationUtils.decodeRealmFromKey(key);

            if (realm == null) {
                throw new IllegalArgumentException("invalid key");
            }

            setRegistrationUser(new WPSAuthentication(key, key, realm));
        }

        /**
         * Sets a user the server will autoregister against.
         */
        void setRegistrationUser(WPSAuthentication master)
        {
            if (!RegistrationUtils.isAuthValid(master)) {
                throw new IllegalArgumentException("invalid registration user");
            }

            // unregister and abort current registration
            disable();
            abortRegistration();

            synchronized(this) {
                // unregister
                unregister();

                _masterAuth = master;

                if (_logger.isDebugEnabled()) {
                    _logger.debug("registration user set to: " + master);
                }
            }
        }

        synchronized boolean isInManualMode()
        {
            return _masterAuth == null;
        }

        /**
         * Returns <code>true</code> if the user is valid. Certain user credentials
         * are rejected without doing a round trip to the server.
         * @param auth the credentials to check
         */
        synchronized boolean isUserValid(WPSAuthentication auth)
        {
            // Credentials come from exactly one place. In manual mode the caller's must be well
            // formed; with a registration user set the caller must pass null.
            if (_masterAuth == null) {
                if (!RegistrationUtils.isAuthValid(auth)) {
                    _logger.error("authentication is invalid");

                    return false;
                }

                return true;
            }
            else if (auth != null) {
                _logger.error("registration user is set, authentication must be null");

                return false;
            }

            return true;
        }

        /**
         * Returns the registered authentication for the given user.
         * @param auth the authentication to register as (or <code>null</code> if
         *             the master authentication is being used)
         */
        WPSAuthentication getRegisteredUser(WPSAuthentication auth)
        {
            // The user to register as is mapped through getAuthentication, which yields the
            // registered username once setAuthentication has stored it.
            return getAuthentication(getRegistrationUser(auth));
        }

        /**
         * Retrieves the currently registered user.
         */
        WPSAuthentication getRegisteredUser()
        {
            if (isInManualMode()) {
                return null;
            }

            return getRegisteredUser(null);
        }

        /**
         * Starts registration of the registration user if needed.
         */
        void registerUser()
        {
            // see if server has changed
            if (!checkServerUrl()) {
                restart();
            }

            // register automatically
            registerUserAux();
        }

        /**
         * Waits for the results of registration to be available.
         * @param timeout period in milliseconds to wait
         */
        WPSReturnCode waitForResult(long timeout)
        {
            synchronized(this) {
                // WPS_OK is returned at once in manual mode and whenever no attempt is running,
                // whatever _lastResult holds.
                if (_masterAuth == null || !_isRunning) {
                    return WPSReturnCode.WPS_OK;
                }
            }

            // The join runs outside this monitor because the registration thread's callbacks lock
            // it. A timeout is reported as WPS_ERROR_UNAUTHORIZED.
            if (!joinThread(_registrationThread, timeout)) {
                return WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
            }

            synchronized(this) {
                return _lastResult;
            }
        }

        /**
         * Returns the last result of registration.
         */
        synchronized WPSReturnCode getLastResult()
        {
            if (_masterAuth == null) {
                return WPSReturnCode.WPS_OK;
            }

            return _lastResult;
        }

        void cancel()
        {
            // cancel() does nothing in manual mode or when no attempt is running.
            synchronized(this) {
                if (_masterAuth == null) {
                    return;
                }

                if (!_isRunning) {
                    return;
                }
            }

            // stop any current registration
            abortRegistration();

            // update state
            synchronized(this) {
                // If the aborted attempt did not succeed and none has restarted, the result and
                // delay timer are cleared so the next registerUser tries at once.
                if (_lastResult == WPSReturnCode.WPS_OK || _isRunning) {
                    return;
                }

                _lastResult = null;
                _lastAttemptTimer = null;
            }
        }

        /**
         * Unregisters the registration user and delays the next registration.
         */
        void restart()
        {
            // restart returns early in manual mode, since disable reports whether a registration
            // user is set.
            if (!disable()) {
                return;
            }

            abortRegistration();

            unregister();
        }

        /**
         * Returns <code>true</code> if registration can currently be called manually.
         */
        synchronized boolean mayRegisterManually()
        {
            if (!isInManualMode()) {
                _logger.error("registration key or user is set, manual registration is not allowed");

                return false;
            }

            return true;
        }

        private synchronized void registerUserAux()
        {
            // only register if:
            //     * a registration user has been set
            //     * the last attempt did not succeed
            //     * no registration is currently in progress
            //     * enough time has elapsed since the last attempt

            if (_masterAuth == null || _lastResult == WPSReturnCode.WPS_OK) {
                return;
            }

            if (_isRunning) {
                return;
            }

            if (!isReadyToRegister()) {
                return;
            }

            // The URL is recorded at start so checkServerUrl can spot a switch made while this
            // registration stands.
            _isRunning = true;
            _serverUrl = RESTClient.getServerUrl();

            startRegistration(_masterAuth, null, new RegistrationCallback()
                   {
                       public void done()
                       {
                           onComplete();
                       }

                       // Returning WPS_CONTINUE keeps RegistrationRunnable retrying with the same
                       // user; done() then starts the retry delay through onComplete.
                       public WPSContinuation handleError(WPSReturnCode rc)
                       {
                           setLastResult(rc);

                           // we can keep trying with the same user
                           return WPSContinuation.WPS_CONTINUE;
                       }

                       public void handleSuccess()
                       {
                           setLastResult(WPSReturnCode.WPS_OK);
                       }
                   }
                                   );
        }

        /**
         * Checks that the server url has not been changed out from under us.
         */
        private synchronized boolean checkServerUrl()
        {
            if (_masterAuth == null) {
                return true;
            }

            // A null URL means no attempt since the last unregister. It counts as changed, which
            // resets the state before the next attempt.
            if (_serverUrl == null) {
                _logger.debug("server url was not set");

                return false;
            }

            if (!_serverUrl.equals(RESTClient.getServerUrl())) {
                _logger.debug("server url changed");

                return false;
            }

            return true;
        }

        /**
         * Returns the user that should be used for registration.
         *
         * @param auth the authentication to register as (or <code>null</code> if
         *             the master authentication is being used)
         */
        private synchronized WPSAuthentication getRegistrationUser(WPSAuthentication auth)
        {
            if (_masterAuth == null) {
                return auth;
            }

            // With a registration user set, entry points pass null credentials; isUserValid
            // rejects anything else.
            assert auth == null;

            return _masterAuth;
        }

        /**
         * Disables registration and returns <code>true</code> if a registration
         * user is set.
         */
        private synchronized boolean disable()
        {
            if (_masterAuth == null) {
                return false;
            }

            // delay further registration attempts
            _lastAttemptTimer = Timer.getInstance(4611686018427387903L);

            return true;
        }

        /**
         * Unregisters.
         */
        private synchronized void unregister()
        {
            _lastResult = null;
            _lastAttemptTimer = null;
            _isRunning = false;
            _serverUrl = null;
        }

        /**
         * Returns <code>true</code> if a new registration can be sent.
         */
        private boolean isReadyToRegister()
        {
            // Attempts are spaced by Tunables.getRemoteUnauthorizedTimeout(), measured from the
            // end of the last attempt. A null timer means ready now. This method relies on its
            // caller, registerUserAux, holding the monitor.
            if (_lastAttemptTimer != null) {
                if (_lastAttemptTimer.getElapsed() < Tunables.getRemoteUnauthorizedTimeout()) {
                    _logger.debug("not enough time elapsed since last registration attempt");

                    return false;
                }
            }

            return true;
        }

        private synchronized void setLastResult(WPSReturnCode rc)
        {
            _lastResult = rc;

            if (rc == WPSReturnCode.WPS_OK) {
                _logger.debug("registered");
            }
            else {
                _logger.error("registration error: " + rc);
            }
        }

        private synchronized void onComplete()
        {
            // The delay starts when the attempt finishes, not when it started.
            _lastAttemptTimer = Timer.getInstance();
            _isRunning = false;
        }

        private final Logger _logger = Logger.getLogger(getClass());

        private WPSAuthentication _masterAuth;
        private WPSReturnCode _lastResult;
        private Timer _lastAttemptTimer;
        private boolean _isRunning;
        private String _serverUrl;
    }

    /**
     * One thread slot; handle is read and written only under the enclosing AbstractWPS monitor.
     */
    private static final class AbortableThreadWrapper
    {
        private AbortableThread handle;
    }

    /**
     * Base class for runnables that use remote location determination.
     */
    private static abstract class AbortableLDRRunnable implements AbortableRunnable
    {
        protected AbortableLDRRunnable()
        {
            _remote = new LocationDeterminationRemote();
        }

        /** Aborts the LocationDeterminationRemote call. */
        public void abort()
        {
            // Aborting the remote call makes a blocking network request return early so the thread
            // can be joined.
            _remote.abort();
        }

        protected final Logger _logger = Logger.getLogger(getClass());
        protected final LocationDeterminationRemote _remote;
    }

    /**
     * Thread for getting the user's physical location based on IP address.
     */
    private class IPLocationRunnable extends AbortableLDRRunnable
    {
        public void run()
        {
            try {
                // The thread waits up to 30000 ms for registration. Any result other than WPS_OK
                // by then is reported as WPS_ERROR_UNAUTHORIZED.
                WPSReturnCode rc = _registration.waitForResult(30000);

                if (rc == WPSReturnCode.WPS_OK) {
                    Pair<WPSReturnCode, IPLocation> result = _remote.getIPLocationRemotely(_authentication, _addressLookup);

                    if (result.first == WPSReturnCode.WPS_OK) {
                        invokeHandleSuccess(result.second);
                    }
                    else {
                        invokeHandleError(_logger, _callback, result.first);
                    }
                }
                else {
                    invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_UNAUTHORIZED);
                }
            }
            catch (Throwable t) {
                _logger.error("IPLocationRunnable failed with exception", t);

                // report unexpected exceptions to the callback
                finishCallback(_logger, _callback, WPSReturnCode.WPS_ERROR);

                // The catch already finished the callback, so returning skips the second
                // finishCallback below.
                return;
            }
            finally {
                // A pending failed registration is reset whatever the outcome, so the next call
                // retries immediately.
                _registration.cancel();
            }

            finishCallback(_logger, _callback);
        }

        /**
         * Creates a runnable that looks up an IP location.
         */
        private IPLocationRunnable(WPSAuthentication auth, WPSStreetAddressLookup addressLookup, IPLocationCallback callback)
        {
            _authentication = auth;
            _addressLookup = addressLookup;
            _callback = callback;
        }

        private void invokeHandleSuccess(IPLocation location)
        {
            try {
                _callback.handleIPLocation(location);
            }
            catch (Throwable t) {
                _logger.warn("", t);
            }
        }

        /** The user credentials to use for server requests. */
        private final WPSAuthentication _authentication;

        /** Requested IP street address */
        private final WPSStreetAddressLookup _addressLookup;

        /** Callback to use for responses. */
        private final IPLocationCallback _callback;
    }

    /**
     * Thread for periodic location updates.
     */
    private static final class PeriodicScanRunnable implements AbortableRunnable
    {
        /**
         * Returns periodic location described using callback.
         */
        PeriodicScanRunnable(Environment environment, PowerManager pm, GeoFencing geofencing,
                             ExternalEventSource interruptEventSource, boolean mayEnableGps,
                             WPSPeriodicScanCallback callback)
        {
            _environment = environment;

            _powerManager = pm;
            // The PowerManager passed in may be the shared one from earlier runs, so it is reset
            // before the new user period is set and aligned. Geofencing is shared as well and gets
            // the same period.
            _powerManager.reset();
            _powerManager.updateUserPeriod(callback.getParams().userPeriod);
            _powerManager.align();

            _geofencing = geofencing;
            _geofencing.updateUserPeriod(callback.getParams().userPeriod);

            _interruptEventSource = interruptEventSource;

            _aborted = false;
            _abortEventSource = new ExternalEventSource();

            _providerSettings = null;
            _providerSettingsTracker = new ProviderSettingsTracker();

            _appPermissions = ApplicationPermissions.getInstance(_environment);
            _callback = callback;

            // Null-object adapters let the finally block in run close everything even when run
            // fails before the real adapters exist.
            _wifi = WifiAdapter.NULL_WIFI_ADAPTER;
            _cell = CellAdapter.NULL_CELL_ADAPTER;
            _gps = LocationProvider.NULL_LOCATION_PROVIDER;
            _accelerometer = AccelerometerAdapter.NULL_ACCELEROMETER_ADAPTER;

            _wakeLock = null;
            _power = null;
            _connectivity = null;

            _lastScan = new ArrayList<ScannedAccessPoint>();
            _lastCellSample = null;
            _sampleTimer = null;
            _scanTimer = null;

            _mayEnableGps = mayEnableGps;

            _wifiEnabling = false;
            _wifiScanFailed = false;
            _wifiScanCompleted = false;
            _wifiScanCompletedSinceLastSample = false;
        }

        public void abort()
        {
            // The flag and the event change together under the lock, so a waiting select wakes and
            // then sees isAborted true. The callback abort runs outside the lock.
            synchronized(this) {
                _aborted = true;

                _abortEventSource.event();
            }

            _callback.abort();
        }

        private synchronized boolean isAborted()
        {
            return _aborted;
        }

        /**
         * Updates authentication with new registered user.
         */
        synchronized boolean updateAuth(WPSAuthentication registeredUser)
        {
            // The comparison uses the latest parameters, pending ones included, so the same user
            // is not queued twice. An unchanged user returns true with nothing queued.
            WPSPeriodicScanCallback.Parameters params = _callback.getLatestParams();
            WPSAuthentication oldRegisteredUser = params.authentication;

            if (oldRegisteredUser.equals(registeredUser)) {
                return true;
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("updating auth from " + oldRegisteredUser + " to " + registeredUser);
            }

            return updateParams(new WPSPeriodicScanCallback.Parameters(registeredUser, params.callback,
                                                                       params.userPeriod, params.iterations,
                                                                       params.streetAddressLookup));
        }

        /**
         * Sets new parameters.
         */
        synchronized boolean updateParams(WPSPeriodicScanCallback.Parameters params)
        {
            _logger.debug("attempting parameter update");

            // Parameters are only queued here; applyUpdate applies them on the scan thread once
            // the interrupt event wakes it.
            if (isAborted()) {
                return false;
            }

            if (!_callback.updateParams(params)) {
                return false;
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("added pending parameter update from [" + _callback.getParams() + "] to [" + params + "]");
            }

            _interruptEventSource.event();

            return true;
        }

        WPSPeriodicScanCallback getCallback()
        {
            return _callback;
        }

        private void applyUpdate()
        {
            // Runs on the scan thread. The power schedule is realigned only when the period
            // shrinks or stays the same; a longer period keeps the current schedule.
            long oldUserPeriod = _callback.getParams().userPeriod;

            if (!_callback.applyUpdate()) {
                return;
            }

            long newUserPeriod = _callback.getParams().userPeriod;

            // update the user period
            _powerManager.updateUserPeriod(newUserPeriod);

            if (newUserPeriod <= oldUserPeriod) {
                _powerManager.align();
            }

            _geofencing.updateUserPeriod(newUserPeriod);
            // The iteration budget is counted again from the moment of the update.
            _totalTimer = Timer.getInstance();
        }

        public void run()
        {
            Timer now = Timer.getInstance();

            _totalTimer = now;

            _callback.restart();

            try {
                // the settings listener is created here and destroyed in the finally block below
                _providerSettings = LocationProviderSettings.getInstance(_environment);

                // Passing a null time makes the callback report the disabled setting at once, with
                // no grace period. If it answers WPS_CONTINUE, the loop starts anyway and keeps
                // asking on each sample.
                if (!isLocationAllowed()) {
                    if (notifyLocationSettingDisabled(null)) {
                        return;
                    }
                }

                // keep the device awake until we specifically wait for events
                _wakeLock = WakeLock.getWakeLock(_environment);
                _wakeLock.acquire();

                // create power status monitor
                _power = PowerStatus.getPowerStatus(_environment);

                // create connectivity monitor
                _connectivity = ConnectivityStateMonitor.getConnectivityMonitor(_environment);

                // create wifi
                if (createWifi()) {
                    return;
                }

                // create cell
                if (createCell()) {
                    return;
                }

                // create gps
                if (createGps()) {
                    return;
                }

                // create accelerometer
                if (createAccelerometer()) {
                    return;
                }

                // The selector holds the adapter objects present now. Events below are matched
                // against the fields by identity.
                EventSelector selector = new EventSelector(_wifi, _cell, _gps, _power, _connectivity, _wakeLock,
                                                           _abortEventSource, _interruptEventSource, _providerSettings);

                // start listening for power events
                _power.open();

                // start listening for connectivity events
                _connectivity.setEventFilter(new ConnectionStateEventFilter());
                _connectivity.start();

                // update power state
                _powerManager.updatePowerSource(_power.getSource());
                _callback.updatePowerSource(_power.getSource());

                // update connectivity state
                _callback.updateConnectivity(_connectivity.getCurrentState());

                // Beacons accumulate in these lists across wake-ups until handleScan takes a
                // sample and clears them.
                ArrayList<ScannedAccessPoint> scannedAPs = new ArrayList<ScannedAccessPoint>();
                ArrayList<ScannedCellTower> scannedCells = new ArrayList<ScannedCellTower>();
                List<EventSource> callbackEventSources = new ArrayList<EventSource>();

                now = Timer.getInstance();

                updatePeriod(now);
                // The sample timer starts with one full sample period already elapsed, so the
                // first handleScan pass reports at once instead of waiting a period.
                _sampleTimer = Timer.getInstance(_samplePeriod, now);

                // keep going until it's time to stop
                long totalElapsed;

                while (true) {
                    // Only a change from allowed to disallowed counts. The tracker starts as
                    // allowed, so settings already off at start are handled on the first pass.
                    // Re-enabling triggers nothing here.
                    if (_providerSettingsTracker.wasDisabled()) {
                        // if network location is disabled, abort and clear requests
                        if (!isNetworkProviderAllowed()) {
                            _logger.debug("aborting pending requests per location setting");
                            _callback.abort();

                            scannedAPs.clear();
                            scannedCells.clear();

                            _logger.debug("closing wifi and cell per location setting");
                            _wifi.close();
                            _cell.close();
                        }

                        // if GPS location is not enabled, power down GPS
                        if (!isGpsProviderAllowed()) {
                            _logger.debug("stopping gps per location setting");
                            _gps.stopTracking();
                        }

                        // Scans accumulated before the loss of a provider are dropped.
                        _callback.clear();
                    }

                    if (handleScan(scannedAPs, scannedCells, selector, now)) {
                        return;
                    }

                    now = Timer.getInstance();

                    updatePeriod(now);

                    // apply the power policy and get time to nearest pending state change in power state or criteria
                    long timeToNextPending = Collections.min(Arrays.asList(enableWifi(now), enableCell(), enableGps(now),
                                                                                  timeToNextCellSampleChange(now),
                                                                                  _geofencing.getTimeToNextChange(now),
                                                                                  _powerManager.getTimeToNextChange(now)));

                    // in tracking mode, start the GPS if Wi-Fi is not on
                    if (_powerManager.isTrackingMode() && !_wifi.isEnabling() && !_wifi.isEnabled() && !_gps.isTracking() && isGpsProviderAllowed()) {
                        _logger.debug("enabling gps because wifi is not open");

                        _gps.startTracking(1000);
                    }

                    enableAccelerometer(now);

                    performWifiScan(now);
                    performCellScan(now);

                    _callback.init();

                    // calculate current elapsed time
                    now = Timer.getInstance();
                    totalElapsed = _totalTimer.getElapsed(now);

                    long userPeriod = _callback.getParams().userPeriod;
                    int iterations = _callback.getParams().iterations;
                    // Duration is period times iterations: 1000 ms times 5 gives 5000, and the run
                    // ends once more than 5000 ms have passed since start or the last applied
                    // update. Zero iterations make the duration 0, which never ends the run.
                    long duration = userPeriod * iterations;

                    boolean isDebugEnabled = _logger.isDebugEnabled();

                    if (isDebugEnabled) {
                        _logger.debug("total elapsed = " + totalElapsed);
                        _logger.debug("user period is " + userPeriod);
                        _logger.debug("duration is " + (iterations > 0 ? duration : "unbounded"));
                    }

                    // stop if callback complete
                    if (totalElapsed > duration && duration > 0 && !_callback.isUpdatePending()) {
                        // waited long enough
                        return;
                    }

                    // choose timer for next wake up
                    Timer timer;
                    long nextDuration;

                    if (_scanTimer != null) {
                        _logger.debug("wifi scan running so waiting for wifi timeout");

                        // there is a wifi scan running, so wait for that to time out
                        timer = _scanTimer;
                        nextDuration = SCAN_TIMEOUT;
                    }
                    else {
                        _logger.debug("wifi needed but scan not running so waiting for next scan period");

                        // no wifi scan running so wait for the next scan period to occur
                        timer = now;
                        nextDuration = _powerManager.timeToNextWifiScan(now);
                    }

                    // switch if a power state or criteria change is sooner than the timeout or next scan period
                    if (timeToNextPending - 0 < nextDuration - timer.getElapsed(now)) {
                        _logger.debug("switching to wait for next power state change because it is sooner");

                        timer = now;
                        nextDuration = timeToNextPending;
                    }

                    // switch if the next sample point is sooner than the timeout or next scan period
                    if (_samplePeriod - _sampleTimer.getElapsed(now) < nextDuration - timer.getElapsed(now)) {
                        _logger.debug("waiting for next sample point because it is the soonest");

                        timer = _sampleTimer;
                        nextDuration = _samplePeriod;
                    }

                    if (isDebugEnabled) {
                        _logger.debug("timer chosen has elapsed of " + timer.getElapsed(now) + " with duration of " + nextDuration);
                    }

                    // wait for event
                    // loop until the timer expires or we need to report something to the caller
                    boolean keepScanning = true;
                    // The floor of 1 ms makes an overdue timer still enter the wait once and poll
                    // for events, instead of spinning straight back to the top.
                    long sleepTime = Math.max(nextDuration - timer.getElapsed(now), 1);

                    while (sleepTime > 0 && keepScanning) {
                        if (isDebugEnabled) {
                            _logger.debug("waiting for location beacons for up to " + sleepTime + " ms");
                        }

                        // keep the system awake only if we need to while we are looking for events
                        boolean sleepTimeReached = _wakeLock.acquireAfter(sleepTime);
                        // The lock is dropped while nothing is in progress so the device may sleep
                        // during the wait. It is taken back right after select, before any event
                        // is handled.
                        if (!isWakeLockRequired()) {
                            _wakeLock.release();
                        }

                        // wait for events
                        List<EventSource> ready = (sleepTimeReached ? selector.select() : selector.select(sleepTime));

                        _wakeLock.acquire();

                        if (isDebugEnabled) {
                            _logger.debug("slept for " + now.getElapsed());
                        }

                        // a stop was requested from the top level - clean things up ASAP
                        if (isAborted()) {
                            _logger.info("aborted");

                            return;
                        }

                        if (ready.isEmpty()) {
                            _logger.debug("sleep time reached without an event");
                        }

                        for (EventSource eventSource : ready) {
                            if (isDebugEnabled) {
                                _logger.debug("got event from " + eventSource);
                            }

                            // Any Wi-Fi event ends the wait. A scan counts as finished only if one
                            // was started and the adapter is no longer scanning.
                            if (eventSource == _wifi) {
                                keepScanning = false;

                                // handle wifi scan completion
                                if (_scanTimer != null && !_wifi.isScanInProgress()) {
                                    _logger.debug("wifi scan completed");

                                    markScanComplete(false);

                                    if (!_callback.reportedFirstFix(now)) {
                                        if (isDebugEnabled) {
                                            _logger.debug("breaking out to report first fix from wifi" +
                                                          " (elapsed since last sample was " + _sampleTimer.getElapsed() + ")");
                                        }

                                        // Without a recent fix the sample timer is primed with a
                                        // full period, so the next handleScan reports this scan at
                                        // once.
                                        _sampleTimer = Timer.getInstance(_samplePeriod);
                                    }
                                }
                                // just update state if wifi is enabled
                                else if (_wifiEnabling && _wifi.isEnabled()) {
                                    _logger.debug("wifi became enabled");

                                    _wifiEnabling = false;
                                }
                            }
                            else if (eventSource == _gps) {
                                // break out unless a fix was already reported in tracking mode
                                if (!_callback.reportedFirstFix(now) || !_powerManager.isTrackingMode()) {
                                    keepScanning = false;

                                    if (isDebugEnabled) {
                                        _logger.debug("breaking out to report first fix from gps (elapsed since last sample point was "
                                                      + _sampleTimer.getElapsed() + "ms)");
                                    }

                                    _sampleTimer = Timer.getInstance(_samplePeriod);
                                }
                            }
                            else if (eventSource == _cell) {
                                // Towers are collected on every cell event. The wait ends only
                                // when a cell sample is allowed, which needs the power window and
                                // the minimum spacing.
                                _cell.getScannedCellTowers(scannedCells);

                                if (isCellSampleAllowed(now)) {
                                    keepScanning = false;

                                    if (isDebugEnabled) {
                                        _logger.debug("breaking out to sample cell scan (elapsed since last sample point was "
                                                      + _sampleTimer.getElapsed() + "ms)");
                                    }

                                    _sampleTimer = Timer.getInstance(_samplePeriod);

                                    _lastCellSample = now;
                                }
                            }
                            else if (eventSource == _power) {
                                // update our state
                                _powerManager.updatePowerSource(_power.getSource());
                                _callback.updatePowerSource(_power.getSource());

                                // notify the caller
                                keepScanning = false;
                            }
                            else if (eventSource == _connectivity) {
                                // update our state
                                _callback.updateConnectivity(_connectivity.getCurrentState());
                            }
                            else if (eventSource == _abortEventSource) {
                                // isAborted was checked above, so this branch is not expected. It
                                // still ends the run if reached.
                                assert false;

                                return;
                            }
                            else if (eventSource == _interruptEventSource) {
                                _logger.debug("received interrupt event");

                                keepScanning = false;

                                applyUpdate();
                            }
                            else if (eventSource == _wakeLock) {
                                _logger.debug("woke up by alarm");
                            }
                            else if (eventSource == _providerSettings) {
                                if (!isNetworkProviderAllowed()) {
                                    _callback.abort();
                                }

                                _logger.debug("breaking out because of location provider settings change");

                                // go back to top to handle location settings change
                                keepScanning = false;

                                _sampleTimer = Timer.getInstance(_samplePeriod);
                            }
                            else {
                                // the event must have come from the handler
                                _logger.debug("received callback event");

                                // Events from the callback's own sources, such as remote
                                // responses, are collected and handed over together after all
                                // ready events are handled.
                                callbackEventSources.add(eventSource);

                                // break out to make callbacks when necessary
                                keepScanning = false;
                            }
                        }

                        if (handleEvents(callbackEventSources, selector)) {
                            return;
                        }

                        now = Timer.getInstance();

                        // The inner wait loop ends when the chosen timer runs out or when any
                        // event clears keepScanning. Either way control returns to handleScan at
                        // the top.
                        sleepTime = nextDuration - timer.getElapsed(now);
                    }
                }
            }
            catch (Throwable t) {
                // Failures after abort are logged as an abort and not reported to the callback.
                if (isAborted()) {
                    _logger.info("aborted");

                    return;
                }
                else {
                    _logger.error("PeriodicScanRunnable failed with exception", t);

                    // report the failure to the callback
                    invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR);
                }
            }
            finally {
                _logger.debug("stopping");

                // stop listening to wifi
                _wifi.close();
                _wifi = null;

                // stop the cell
                _cell.close();

                // stop gps
                _gps.stopTracking();

                // stop the accelerometer
                _accelerometer.close();

                // stop listening to power events
                if (_power != null) {
                    _power.close();
                }

                // stop the connectivity monitor
                if (_connectivity != null) {
                    _connectivity.stop();
                }

                // destroy the wake lock
                if (_wakeLock != null) {
                    _wakeLock.destroy();
                }

                if (_providerSettings != null) {
                    _providerSettings.destroy();
                }

                finishCallback(_logger, _callback);
            }
        }

        /**
         * Returns <code>true</code> if use of the network provider is allowed
         * per user's settings.
         */
        private boolean isNetworkProviderAllowed()
        {
            return _providerSettings.isAllowed("NETWORK");
        }

        /**
         * Returns <code>true</code> if use of the gps provider is allowed per
         * user's settings.
         */
        private boolean isGpsProviderAllowed()
        {
            // GPS needs the user setting, fine-location permission and mayEnableGps all at once.
            return _providerSettings.isAllowed("GPS") && _appPermissions.canAccessFineLocation() && _mayEnableGps;
        }

        /**
         * Returns <code>true</code> if use of the location provider is allowed per
         * user's settings.
         */
        private boolean isLocationAllowed()
        {
            return isNetworkProviderAllowed() || isGpsProviderAllowed();
        }

        private boolean isWakeLockRequired()
        {
            return _wifi.isScanInProgress() || _gps.isTracking() || _callback.isWakeLockRequired();
        }

        /**
         * Update period we wait for sense event.
         */
        private void updatePeriod(Timer now)
        {
            _powerManager.updateTimeBetweenSearches(_geofencing.getTimeBetweenSearches(now));
            _powerManager.updateTimeUntilLocationNeeded(_geofencing.getTimeUntilLocationNeeded(now), now);

            // In tracking mode a sample is due at least every 1000 ms: 600 ms between searches
            // gives 600, and 5000 gives 1000. Otherwise the period is a very large constant, so
            // the sample timer never expires on its own. Sampling then happens only when an event
            // primes _sampleTimer with a full period of elapsed time.
            _samplePeriod = (_powerManager.isTrackingMode() ? Math.min(1000, _powerManager.getTimeBetweenSearches(now)) : 4611686018427387903L);
        }

        /**
         * Returns the time to the start of the next cell sample window, or
         * <code>Long.MAX_VALUE</code> if the window has already started.
         */
        private long timeToNextCellSampleChange(Timer now)
        {
            long timeToCellSample = _powerManager.timeToNextCellSampleStart(now);
            // Zero or less means the window is already open. Returning Long.MAX_VALUE then keeps
            // this candidate from forcing repeated immediate wake-ups.
            long timeToNextCellChange = timeToCellSample <= 0 ? Long.MAX_VALUE : timeToCellSample;

            _logger.debug("timeToNextCellChange is " + timeToNextCellChange + " because the sample window starts in " + timeToCellSample + "ms");

            return timeToNextCellChange;
        }

        /**
         * Returns <code>true</code> if a sample is allowed at the given time.
         * It is allowed if the PowerManager allows it and a sufficient period
         * has elapsed since the last cell-based sample.
         */
        private boolean isCellSampleAllowed(Timer now)
        {
            boolean isAllowed = false;

            if (_powerManager.isCellSampleAllowed(now)) {
                if (_lastCellSample == null) {
                    isAllowed = true;

                    _logger.debug("allow cell sample because cell sample timer has not been set");
                }
                else {
                    long elapsed = _lastCellSample.getElapsed(now);

                    // The gap must be strictly longer than Tunables.getCellOnlySampleRate() since
                    // the last full cell sample.
                    isAllowed = (elapsed > Tunables.getCellOnlySampleRate());

                    if (_logger.isDebugEnabled()) {
                        _logger.debug((isAllowed ? "allow" : "disallow") + " cell sample because it has been " + elapsed + "ms since the last cell sample");
                    }
                }
            }

            return isAllowed;
        }

        /**
         * Performs a Wi-Fi scan.
         */
        private void performWifiScan(Timer now)
        {
            // With network location off, a failed completed scan is recorded anyway, so the power
            // manager still sees a scan end. _scanTimer is set first and _wifiEnabling cleared, so
            // it also counts as completed since the last sample.
            if (!_powerManager.isWifiScanNeeded(now)) {
                return;
            }

            if (!isNetworkProviderAllowed()) {
                _logger.debug("network location disabled by user, marking scan as failed");

                _scanTimer = now;

                _wifiEnabling = false;

                markScanComplete(true);

                return;
            }

            if (_logger.isInfoEnabled()) {
                _logger.info("start scanning with " + _wifi.description());
            }

            // This is captured before starting, so a scan that fails while the radio is still
            // enabling is not counted as fresh in markScanComplete.
            _wifiEnabling = _wifi.isEnabling();

            _scanTimer = now;

            if (!_wifi.startScan()) {
                _logger.warn("couldn't start wifi scanning");

                markScanComplete(true);
            }
        }

        /**
         * Performs a cell scan.
         */
        private void performCellScan(Timer now)
        {
            if (_logger.isInfoEnabled()) {
                _logger.info("start scanning with " + _cell.description());
            }

            // A full cell scan is requested only when a cell sample is allowed.
            boolean scanAll = isCellSampleAllowed(now);

            if (!_cell.startScan(scanAll)) {
                _logger.warn("couldn't start cell scanning");
            }
        }

        /**
         * Gets the latest location from the GPS controller.
         */
        private HybridLocation getLatestGpsLocation()
        {
            HybridLocation latestGpsLocation = _gps.getLastLocation();

            // A null fix is returned as null, and a fix without both latitude and longitude is
            // dropped.
            if (latestGpsLocation == null) {
                return latestGpsLocation;
            }

            if (latestGpsLocation.hasLatitude() && latestGpsLocation.hasLongitude()) {
                return latestGpsLocation;
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("ignoring invalid GPS location: " + latestGpsLocation);
            }

            // ignore invalid GPS location
            return null;
        }

        /**
         * Saves Wi-Fi access points if the scan is not a cached result.
         *
         * @param scannedAPs The list to add new APs to
         */
        private void saveAPs(ArrayList<ScannedAccessPoint> scannedAPs)
        {
            _logger.debug("saving new scanned APs");

            ArrayList<ScannedAccessPoint> savedScannedAPs = new ArrayList<ScannedAccessPoint>();

            // The adapter's current results are read on every pass. An empty list neither
            // completes the scan nor adds anything.
            _wifi.getScannedAccessPoints(savedScannedAPs);

            if (savedScannedAPs.isEmpty()) {
                return;
            }

            // mark scan as complete, failed if it is a cached result
            boolean isScanCached = isScanCached(savedScannedAPs);

            markScanComplete(isScanCached);

            // update list if not a cached result
            if (!isScanCached) {
                scannedAPs.addAll(savedScannedAPs);
            }
        }

        /**
         * Reports to the callback that location setting is disabled.
         *
         * @param now the current time
         * @return <code>true</code> if the callback asked to stop reporting
         */
        private boolean notifyLocationSettingDisabled(Timer now)
        {
            // With a null time the callback reports at once; otherwise its grace period applies.
            assert !isLocationAllowed();

            _logger.debug("location is disabled by user");

            if (_callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED, now) == WPSContinuation.WPS_STOP) {
                _logger.debug("handleError(WPS_ERROR_LOCATION_SETTING_DISABLED) returned WPS_STOP");

                return true;
            }

            return false;
        }

        /**
         * Reports the supplied scan to the callback.
         *
         * @param scannedAPs the scanned access points
         * @param scannedCells the scanned cell towers
         * @param latestGpsLocation the latest GPS location
         * @param selector used to detect handler's events
         * @param now current time
         * @return <code>true</code> if the callback asked to stop reporting
         */
        private boolean notifyScan(ArrayList<ScannedAccessPoint> scannedAPs, ArrayList<ScannedCellTower> scannedCells, HybridLocation latestGpsLocation,
                                   EventSelector selector, Timer now)
        {
            assert isLocationAllowed();

            if (_callback.handleScan(
                       new Scan(scannedAPs, scannedCells, latestGpsLocation),
                       selector, _powerManager.isCellSampleAllowed(now), _wifiScanCompletedSinceLastSample, _accelerometer.getData()) == WPSContinuation.WPS_STOP) {
                _logger.debug("handleScan() returned WPS_STOP");

                return true;
            }

            return false;
        }

        /**
         * Reports scan to operation. Clears scannedAPs and saves APs from Wi-Fi
         * adaptor for next time.
         *
         * @param scannedAPs list to store scanned access points in
         * @param scannedCells list to store scanned cell towers in
         * @param selector used to detect handler's events
         * @param now the current time
         * @return <code>true</code> if scanning should stop
         */
        private boolean handleScan(ArrayList<ScannedAccessPoint> scannedAPs, ArrayList<ScannedCellTower> scannedCells, EventSelector selector, Timer now)
        {
            boolean isDebugEnabled = _logger.isDebugEnabled();

            _logger.debug("handling scan");

            // A scan running for 5000 ms or more is closed as failed, which also clears
            // _scanTimer.
            if (_scanTimer != null && _scanTimer.getElapsed(now) >= SCAN_TIMEOUT) {
                _logger.warn("wifi scan has timed out");

                markScanComplete(true);
            }

            // save the APs from Wi-Fi adaptor if it is not a cached result
            saveAPs(scannedAPs);

            // update the PowerManager if Wi-Fi scan completed
            if (_wifiScanCompleted) {
                // The power manager receives null for a failed scan. Both flags reset only after
                // it has been told.
                _powerManager.wifiScanCompleted(_wifiScanFailed ? null : new Scan(scannedAPs), now);

                _wifiScanFailed = false;
                _wifiScanCompleted = false;
            }

            // force a sample now if we processed a new Wi-Fi scan and are not tracking
            if (_wifiScanCompletedSinceLastSample && !_powerManager.isTrackingMode()) {
                _logger.debug("forcing sample since a Wi-Fi scan completed");

                _sampleTimer = Timer.getInstance(_samplePeriod, now);
            }

            // return if we haven't waited long enough
            if (_sampleTimer.getElapsed(now) < _samplePeriod) {
                return false;
            }

            // attempt to keep the sample timer steady
            long sample = _sampleTimer.getElapsed(now) % _samplePeriod;

            if (isDebugEnabled) {
                _logger.debug("starting sample timer with initial elapsed of " + sample + " (elapsed was " + _sampleTimer.getElapsed(now) + ")");
            }

            _sampleTimer = Timer.getInstance(sample);

            HybridLocation latestGpsLocation = getLatestGpsLocation();

            // The lists are sorted first; the assertions below require them sorted and free of
            // duplicates under the comparators given.
            Collections.sort(scannedAPs);
            Collections.sort(scannedCells);

            if (isDebugEnabled) {
                _logger.debug("APs scanned " + scannedAPs.size() + ": " + scannedAPs);
                _logger.debug("cells scanned " + scannedCells.size() + ": " + scannedCells);
                _logger.debug("GPS location: " + latestGpsLocation);
            }

            // collapse identical APs and cells
            Algorithms.unique(scannedAPs, HasMAC.COMPARATOR);
            Algorithms.unique(scannedCells, ScannedCellTower.CELL_COMPARATOR);

            if (isDebugEnabled) {
                _logger.debug("unique APs scanned " + scannedAPs.size() + ": " + scannedAPs);
                _logger.debug("unique cells scanned " + scannedCells.size() + ": " + scannedCells);
            }

            // check postconditions
            assert Algorithms.isSorted(scannedAPs, HasMAC.COMPARATOR);
            assert Algorithms.isSorted(scannedCells, HasCellTower.CELL_COMPARATOR);
            assert Algorithms.elementsAreUnique(scannedAPs, HasMAC.COMPARATOR);
            assert Algorithms.elementsAreUnique(scannedCells, HasCellTower.CELL_COMPARATOR);

            // update wifi connection state
            _powerManager.updateWifiConnected(_wifi.isConnected());

            // if location is disabled, notify the callback
            if (!isLocationAllowed()) {
                // When the callback answers WPS_STOP, the lists and flag are left as they are and
                // the run ends.
                if (notifyLocationSettingDisabled(now)) {
                    return true;
                }
            }
            // otherwise try to report the location
            else {
                if (notifyScan(scannedAPs, scannedCells, latestGpsLocation, selector, now)) {
                    return true;
                }
            }

            // The since-last-sample flag is reset only after a report that did not stop the run.
            _wifiScanCompletedSinceLastSample = false;

            // clear the list since we've handled the scan
            scannedAPs.clear();

            // save the previous APs
            saveAPs(scannedAPs);

            scannedCells.clear();
            // The adapter's current towers seed the next sample.
            _cell.getScannedCellTowers(scannedCells);

            if (isDebugEnabled) {
                if (scannedAPs.isEmpty()) {
                    _logger.debug("no APs from previous scan");
                }
                else {
                    _logger.debug("APs from previous scan " + scannedAPs.size() + ": " + scannedAPs);
                }

                if (scannedCells.isEmpty()) {
                    _logger.debug("no cells from previous scan");
                }
                else {
                    _logger.debug("cells from previous scan " + scannedCells.size() + ": " + scannedCells);
                }
            }

            return false;
        }

        /**
         * Lets the callback process events from its own sources.
         */
        private boolean handleEvents(List<EventSource> callbackEventSources, EventSelector selector)
        {
            // The list is cleared only when the callback continues, and left untouched when the
            // run is stopping.
            if (callbackEventSources.isEmpty()) {
                return false;
            }

            WPSContinuation cont = _callback.handleEvents(callbackEventSources, selector);

            if (cont == WPSContinuation.WPS_STOP) {
                _logger.debug("handleEvents() returned WPS_STOP");

                return true;
            }

            callbackEventSources.clear();

            return false;
        }

        /**
         * Controls wifi radio on or off based on policy and returns
         * the amount of time to next eligible policy
         * state change.
         *
         * @returns the amount of time to next power state change
         */
        private long enableWifi(Timer now)
        {
            // The first value is three-way: below 0 leaves the radio as it is, above 0 enables it,
            // and 0 disables it and drops any running scan. With network location off the radio is
            // left alone, but the time is still returned.
            Pair<Integer, Long> result = _powerManager.isWifiNeeded(now);
            int isWifiNeeded = result.first;
            long timeToNextChange = result.second;

            // if network location is disabled, then don't use wifi
            if (!isNetworkProviderAllowed()) {
                return timeToNextChange;
            }

            _wifi.open();

            if (isWifiNeeded < 0) {
                return timeToNextChange;
            }
            else if (isWifiNeeded > 0) {
                _wifi.enable();

                _wifiEnabling = _wifi.isEnabling();

                // keep Wi-Fi on
                return timeToNextChange;
            }
            else {
                _wifi.disable();

                _scanTimer = null;
                _wifiEnabling = false;

                // Wi-Fi turned off per power manager
                return timeToNextChange;
            }
        }

        /**
         * Opens the cell adapter if network location is allowed.
         *
         * @returns <code>Long.MAX_VALUE</code>
         */
        private long enableCell()
        {
            // if network location is disabled, then don't use cell
            if (isNetworkProviderAllowed()) {
                // If opening fails, the null adapter replaces the real one for the rest of the
                // run, so later passes do nothing.
                try {
                    _cell.open();
                }
                catch (CellNotAvailableException e) {
                    _logger.warn("couldn't open cell adapter", e);

                    _cell = CellAdapter.NULL_CELL_ADAPTER;
                }
            }

            return Long.MAX_VALUE;
        }

        /**
         * Controls GPS on or off based on policy and returns
         * the amount of time to next eligible policy state change.
         *
         * @returns the amount of time to next power state change
         */
        private long enableGps(Timer now)
        {
            Pair<Integer, Long> result = _powerManager.isGpsNeeded(now);
            int isGpsNeeded = result.first;
            long timeToNextChange = result.second;

            // if GPS location is not enabled, then return
            if (!isGpsProviderAllowed()) {
                return timeToNextChange;
            }

            // Positive means track with a 1000 ms interval. Zero stops tracking unless the
            // provider is in power-saving mode, and negative leaves it unchanged.
            if (isGpsNeeded > 0) {
                _gps.startTracking(1000);
            }
            else if (isGpsNeeded == 0 && !_gps.powerSaving()) {
                _gps.stopTracking();
            }

            // return power decision
            return timeToNextChange;
        }

        /**
         * Creates the Wi-Fi adapter.
         *
         * @return <code>true</code> if the operation should terminate
         */
        private boolean createWifi()
        {
            // A missing Wi-Fi adapter is reported as WPS_ERROR_WIFI_NOT_AVAILABLE. If the callback
            // continues, the run goes on with the null adapter.
            try {
                _wifi = WifiAdapter.getWifiAdapter(_environment);
            }
            catch (Throwable t) {
                // if aborted, return right away
                if (isAborted()) {
                    _logger.info("aborted");

                    return true;
                }

                _logger.info("couldn't open Wi-Fi adapter", t);

                // return error if errorHandler returns stop value
                if (invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_WIFI_NOT_AVAILABLE) == WPSContinuation.WPS_STOP) {
                    _logger.debug("handleError(WPSReturnCode.WPS_ERROR_WIFI_NOT_AVAILABLE) returned WPSContinuation.WPS_STOP");

                    return true;
                }
            }

            return false;
        }

        /**
         * Creates the cell adapter.
         *
         * @return <code>true</code> if aborted, else <code>false</code>
         */
        private boolean createCell()
        {
            try {
                _cell = CellAdapter.getCellAdapter(_environment);
            }
            catch (Throwable t) {
                // if aborted, return right away
                if (isAborted()) {
                    _logger.info("aborted");

                    return true;
                }

                // continue without cell
                _logger.info("couldn't create cell adapter", t);

                _cell = CellAdapter.NULL_CELL_ADAPTER;
            }

            return false;
        }

        /**
         * Creates the GPS and registers to receive updates.
         *
         * @return <code>true</code> if operation should terminate
         */
        private boolean createGps()
        {
            // if we're not allowed to enable gps return a null gps provider
            if (!_mayEnableGps) {
                _logger.info("not allowed to enable GPS");

                _gps = LocationProvider.NULL_LOCATION_PROVIDER;

                return false;
            }

            try {
                _gps = LocationProvider.getInstance(_environment, "GPS");

                _logger.info("GPS created");
            }
            catch (LocationProviderNotAvailableException e) {
                _logger.info("GPS not available", e);

                // user may not have GPS, continue normally
                _gps = LocationProvider.NULL_LOCATION_PROVIDER;

                return false;
            }

            // make sure background updates can be requested
            if (!_gps.powerSaving()) {
                _logger.warn("problem requesting background GPS updates");
            }

            return false;
        }

        /**
         * Controls accelerometer on or off based on policy.
         */
        private void enableAccelerometer(Timer now)
        {
            // do nothing if no accelerometer
            if (_accelerometer == AccelerometerAdapter.NULL_ACCELEROMETER_ADAPTER) {
                return;
            }

            int isAccelRequested = _powerManager.isAccelerometerNeeded(now);

            if (isAccelRequested < 0) {
                // do nothing if unsure
                return;
            }
            else if (isAccelRequested > 0) {
                _logger.debug("enabling accelerometer");

                try {
                    _accelerometer.open();
                }
                catch (AccelerometerNotAvailableException e) {
                    _accelerometer = AccelerometerAdapter.NULL_ACCELEROMETER_ADAPTER;

                    _logger.info("accelerometer not available");
                }
            }
            else {
                _logger.debug("disabling accelerometer");

                _accelerometer.close();
            }
        }

        /**
         * Creates the accelerometer.
         *
         * @return <code>false</code>
         */
        private boolean createAccelerometer()
        {
            // create the adapter
            _accelerometer = AccelerometerAdapter.getAccelerometerAdapter(_environment);

            _logger.info("accelerometer created");

            return false;
        }

        private void markScanComplete(boolean failed)
        {
            if (_logger.isDebugEnabled()) {
                _logger.debug("marking scan complete: " + (failed ? "failed" : "successful"));
            }

            // The failure flag is OR-ed, so one failure sticks until handleScan passes it to the
            // power manager. A successful scan always counts as completed since the last sample. A
            // failed one counts only if a scan was running and the radio was not still enabling.
            _wifiScanCompleted = true;
            _wifiScanFailed |= failed;

            // mark the scan as having just been completed if it was successful or the Wi-Fi adapter wasn't initializing
            if (!failed || (_scanTimer != null && !_wifiEnabling)) {
                _wifiScanCompletedSinceLastSample = true;
            }

            _scanTimer = null;
        }

        /**
         * The scan is considered a duplicate of the last scan if it has the
         * same access points with the same signal strengths.
         * @param scannedAPs the APs found in the most recent scan
         * @return true if two successive scans return the same set of APs
         */
        private boolean isScanCached(List<ScannedAccessPoint> scannedAPs)
        {
            // The order is MAC first, then signal strength, so two scans are equal only if they
            // match on both. The list passed in is sorted and trimmed in place.
            Comparator<ScannedAccessPoint> comparator = new Comparator<ScannedAccessPoint>()
                    {
                        public int compare(ScannedAccessPoint sap1, ScannedAccessPoint sap2)
                        {
                            // sort by MAC
                            int ret = sap1.getMAC().compareTo(sap2.getMAC());

                            if (ret != 0) {
                                return ret;
                            }

                            // then by signal strength
                            return sap1.getSignalStrength() - sap2.getSignalStrength();
                        }
                    };

            Collections.sort(scannedAPs, comparator);

            Algorithms.unique(scannedAPs, comparator);
            assert Algorithms.isSorted(scannedAPs, comparator);
            assert Algorithms.elementsAreUnique(scannedAPs, comparator);

            if (scannedAPs.isEmpty()) {
                _logger.debug("considering scan as new because it is empty");

                return false;
            }

            // if Wi-Fi is connected then act as though scan is new
            if (_wifi.isConnected()) {
                _logger.debug("considering scan as new because Wi-Fi is connected");

                _lastScan = scannedAPs;

                return false;
            }

            // if last scan had less than 4 APs then act as though scan is new
            if (_lastScan.size() < 4) {
                _logger.debug("considering scan as new because too few APs in saved scan");

                _lastScan = scannedAPs;

                return false;
            }

            // if the last Wi-Fi scan is 20 seconds old or more then act as though scan is new
            if (_lastScan.get(0).getAge().getElapsed() >= 20000) {
                _logger.debug("considering scan as new because the saved one is too old");

                _lastScan = scannedAPs;

                return false;
            }

            if (!Algorithms.equal(_lastScan, scannedAPs, comparator)) {
                _logger.debug("detected new scan");

                _lastScan = scannedAPs;

                return false;
            }

            _logger.debug("detected cached scan");

            return true;
        }

        private final class ProviderSettingsTracker
        {
            /**
             * Both flags start true, so settings that are off at the first check count as a
             * change.
             */
            public boolean wasDisabled()
            {
                boolean networkWasAllowed = _networkAllowed;
                boolean gpsWasAllowed = _gpsAllowed;

                _networkAllowed = isNetworkProviderAllowed();
                _gpsAllowed = isGpsProviderAllowed();

                if ((networkWasAllowed && !_networkAllowed) || (gpsWasAllowed && !_gpsAllowed)) {
                    return true;
                }

                return false;
            }

            private boolean _networkAllowed = true;
            private boolean _gpsAllowed = true;
        }

        // the number of milliseconds to wait for a scan to complete
        private final int SCAN_TIMEOUT = 5000;

        // our logger
        private final Logger _logger = Logger.getLogger(PeriodicScanRunnable.class);

        // our factory provider
        private final Environment _environment;

        // handles power savings
        private final PowerManager _powerManager;

        // handles GeoFencing
        private final GeoFencing _geofencing;

        // whether we've been aborted
        private boolean _aborted;

        // aborts us if needed
        private final ExternalEventSource _abortEventSource;

        // triggers an interrupt for certain event
        private final ExternalEventSource _interruptEventSource;

        // used to track changes in the provider settings
        private final ProviderSettingsTracker _providerSettingsTracker;

        // the parameters and callback passed in
        private final WPSPeriodicScanCallback _callback;

        // sampling rate in ms
        private long _samplePeriod;

        // the WifiAdapter we're using
        private WifiAdapter _wifi;

        // the cell we're using
        private CellAdapter _cell;

        // the GPS we're using
        private LocationProvider _gps;

        // power status
        private PowerStatus _power;

        // connectivity monitoring
        private ConnectivityStateMonitor _connectivity;

        // keeps the device awake
        private WakeLock _wakeLock;

        // used to keep track of location setting
        private LocationProviderSettings _providerSettings;

        // used to track permissions for some providers
        private final ApplicationPermissions _appPermissions;

        // accelerometer adaptor
        private AccelerometerAdapter _accelerometer;

        // whether we are allowed to enable the GPS
        private final boolean _mayEnableGps;

        // the most recently scanned access points
        private List<ScannedAccessPoint> _lastScan;

        // the time the current Wi-Fi scan started
        private Timer _scanTimer;

        // the last time we sampled the scan
        private Timer _sampleTimer;

        // the last time we sampled the cell scanner to get all of the towers
        private Timer _lastCellSample;

        // used to verify that we callback at least every user period
        private Timer _totalTimer;

        // flag that specifies if we were previously enabling wifi or if we were already enabled
        private boolean _wifiEnabling;

        // flag that specifies if we completed a wi-fi scan since the last call to handleScan
        private boolean _wifiScanCompletedSinceLastSample;

        // flag that specifies if we completed a Wi-Fi scan
        private boolean _wifiScanCompleted;

        // flag that specifies if that scan failed
        private boolean _wifiScanFailed;
    }

    /**
     * Thread for registering users with the server.
     */
    private final class RegistrationRunnable implements AbortableRunnable
    {
        /**
         * This runs on the caller's thread, before the worker starts. In automatic mode a
         * temporary username is published at once, so location requests have one while
         * registration runs. Saved usernames are preferred when every generated name is among
         * them.
         */
        private RegistrationRunnable(WPSAuthentication auth, WPSAuthentication newAuth, RegistrationCallback callback)
        {
            _logger = Logger.getLogger(getClass());
            _utils = new RegistrationUtils(_environment, RESTClient.getServerUrl());
            _remote = new LocationDeterminationRemote();
            _abortEventSource = new ExternalEventSource();

            _authentication = auth;
            _newAuth = newAuth;
            _callback = callback;
            _moreUsernamesPossible = false;

            // if we are not explicitly registering, then generate some
            if (_newAuth == null) {
                // generate some usernames
                _generatedUsernames = new ArrayList<String>();
                _moreUsernamesPossible = _utils.generateUsernames(_generatedUsernames);

                // consult the local cache
                _savedUsernames = _utils.readUsernames(auth);

                // set the username to use temporarily while we try to register something
                if (!_generatedUsernames.isEmpty()) {
                    // use saved usernames if the generated usernames are a subset of them
                    if (!_savedUsernames.isEmpty() && Algorithms.isSubsetOfAnother(_generatedUsernames, _savedUsernames)) {
                        _logger.debug("using saved authentication");

                        setUsername(_savedUsernames.get(0));
                    }
                    else {
                        _logger.debug("using generated authentication");

                        setUsername(_generatedUsernames.get(0));
                    }
                }
                else if (!_savedUsernames.isEmpty()) {
                    _logger.debug("using saved authentication");

                    setUsername(_savedUsernames.get(0));
                }
                else {
                    _logger.debug("using no authentication (temporarily)");

                    // With nothing generated or saved, the username stays empty until registration
                    // succeeds.
                    setUsername("");
                }
            }
        }

        public void abort()
        {
            // The network call is aborted first so a blocked request returns. The flag and event
            // then wake the wait.
            _remote.abort();

            synchronized(this) {
                _aborted = true;

                _abortEventSource.event();
            }
        }

        private synchronized boolean isAborted()
        {
            return _aborted;
        }

        public void run()
        {
            WPSReturnCode rc;
            ConnectivityStateMonitor connectivity = null;

            // used to time out waiting for more usernames
            Timer timer = Timer.getInstance();

            // The URL is fixed for this attempt and compared with the current one before each
            // request.
            String serverUrl = _utils.getServerUrl();

            try {
                // monitor connectivity
                connectivity = ConnectivityStateMonitor.getConnectivityMonitor(_environment);

                // Only CONNECTED and IDLE connectivity changes wake the wait, so a regained
                // connection triggers a retry early.
                connectivity.setEventFilter(new ConnectionStateEventFilter(EnumSet.of(ConnectionInfo.State.CONNECTED,
                                                                                      ConnectionInfo.State.IDLE)));
                connectivity.start();

                // wakes up on abort or connectivity changes
                EventSelector selector = new EventSelector(_abortEventSource, connectivity);

                String mac = null;
                boolean triedSavedUsernames = false;
                WPSAuthentication authentication = _newAuth;

                // try to register
                while (true) {
                    // if the user has no username
                    if (authentication == null) {
                        // generate usernames if there are none yet, or if more are possible once done waiting
                        if (_generatedUsernames.isEmpty() || (triedSavedUsernames && _moreUsernamesPossible)) {
                            _moreUsernamesPossible = _utils.generateUsernames(_generatedUsernames);
                        }

                        // try to switch to a locally cached username
                        if (!_generatedUsernames.isEmpty()) {
                            // Until the fallback timeout passes, and while more names may appear,
                            // the thread waits rather than committing to a name.
                            boolean waitingForMoreUsernames = !triedSavedUsernames && _moreUsernamesPossible;

                            if (!_savedUsernames.isEmpty() && Algorithms.isSubsetOfAnother(_generatedUsernames, _savedUsernames)) {
                                _logger.debug("switching to saved authentication");

                                setUsername(_savedUsernames.get(0));

                                if (!waitingForMoreUsernames) {
                                    // saved usernames confirmed, also save any new generated usernames
                                    _logger.debug("saved authentication confirmed");

                                    // When generation has produced more names than were saved, the
                                    // merged list is written back.
                                    if (_generatedUsernames.size() > _savedUsernames.size()) {
                                        _utils.writeUsernames(_authentication, Algorithms.mergeListsStable(_savedUsernames, _generatedUsernames));
                                    }

                                    invokeHandleSuccess();

                                    break;
                                }

                                _logger.debug("waiting for more usernames to confirm saved authentication");
                            }
                            else if (!waitingForMoreUsernames) {
                                _logger.debug("switching to generated authentication");

                                // try to register with a username we've generated
                                authentication = new WPSAuthentication(_authentication.getKey(), _generatedUsernames.get(0), _authentication.getRealm());

                                setUsername(authentication.getUsername());
                            }
                            else {
                                _logger.debug("waiting for more usernames before registering");
                            }
                        }
                    }
                    else {
                        // Explicit new credentials carry no key, so they always go through the
                        // server.
                        assert !authentication.hasKey();
                    }

                    if (authentication != null) {
                        // username generated for a key, so we are done
                        if (authentication.hasKey()) {
                            assert _newAuth == null;

                            _logger.debug("successfully generated username for key");

                            // save for later
                            _utils.writeUsernames(_authentication, _generatedUsernames);

                            // clear requests that were sent with unregistered user if necessary
                            _periodicRemote.clearUnauthorized();

                            // return success
                            invokeHandleSuccess();

                            break;
                        }
                        else {
                            // lazily fetch MAC prefix
                            if (mac == null) {
                                mac = _utils.getMacPrefix();
                            }

                            if (_logger.isDebugEnabled()) {
                                _logger.debug("registering " + authentication + " with " + _authentication);
                            }

                            // An empty server URL ends the attempt with
                            // WPS_ERROR_SERVER_UNAVAILABLE.
                            if (serverUrl.length() == 0) {
                                _logger.debug("server url is not set");

                                invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE);

                                break;
                            }

                            // check that server url has not changed out from under us
                            if (!serverUrl.equals(RESTClient.getServerUrl())) {
                                _logger.error("server url changed during registration");

                                invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE);

                                break;
                            }

                            // make the call
                            rc = _remote.registerUser(_authentication, authentication, mac);

                            if (rc == WPSReturnCode.WPS_OK) {
                                _logger.debug("successfully registered");

                                // save generated usernames for later
                                if (_newAuth == null) {
                                    _utils.writeUsernames(_authentication, _generatedUsernames);
                                }

                                // clear requests that were sent with unregistered user if necessary
                                _periodicRemote.clearUnauthorized();

                                invokeHandleSuccess();

                                break;
                            }
                            else if (isAborted()) {
                                _logger.debug("aborted during request");

                                setUsername("");

                                break;
                            }

                            if (_logger.isDebugEnabled()) {
                                _logger.debug("invoking registration handleError: " + rc);
                            }

                            WPSContinuation cont = invokeHandleError(_logger, _callback, rc);
                            if (cont == WPSContinuation.WPS_STOP) {
                                _logger.debug("stop returned from callback");

                                setUsername("");

                                break;
                            }

                            // give up if authentication was incorrect
                            if (rc == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
                                _logger.debug("WPS_ERROR_UNAUTHORIZED: stopping");

                                setUsername("");

                                break;
                            }
                        }
                    }
                    // if not waiting for more usernames, report an error
                    else if (triedSavedUsernames) {
                        // With no name to try after the fallback timeout, WPS_ERROR is reported on
                        // every cycle until the callback stops.
                        rc = WPSReturnCode.WPS_ERROR;

                        if (_logger.isDebugEnabled()) {
                            _logger.debug("invoking registration handleError: " + rc);
                        }

                        WPSContinuation cont = invokeHandleError(_logger, _callback, rc);
                        if (cont == WPSContinuation.WPS_STOP) {
                            _logger.debug("stop returned from callback");

                            break;
                        }
                    }

                    // once we are done waiting for more usernames, retry every 10 to 20 seconds
                    long sleep;

                    if (triedSavedUsernames) {
                        // The cast truncates to whole seconds, so retries come after 10000 to
                        // 19000 ms.
                        sleep = (long)(10 + 10 * Math.random()) * 1000;
                    }
                    else {
                        // wait until the fallback timeout for more usernames
                        sleep = Math.max(Tunables.getMacFallbackTimeout() - timer.getElapsed(), 0);
                    }

                    if (_logger.isDebugEnabled()) {
                        _logger.debug((triedSavedUsernames ? "not " : "") + "waiting for IMEI, will retry registration in " + sleep + "ms");
                    }

                    List<EventSource> ready = selector.select(sleep);

                    if (ready.isEmpty()) {
                        _logger.debug("sleep time reached without an event");
                    }
                    else {
                        _logger.debug("woken from sleep because of event");
                    }

                    // stop waiting for more usernames?
                    if (!triedSavedUsernames && timer.getElapsed() >= Tunables.getMacFallbackTimeout()) {
                        _logger.debug("timed out waiting for IMEI");

                        triedSavedUsernames = true;
                    }

                    // stop if the user asked us to
                    if (isAborted()) {
                        _logger.debug("aborted while sleeping");

                        break;
                    }
                }
            }
            catch (Throwable t) {
                _logger.error("RegistrationRunnable failed with exception", t);

                invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR);
            }
            finally {
                if (connectivity != null) {
                    connectivity.stop();
                }
            }

            _logger.debug("invoking registration done");
            // Errors were already reported above, so only done() is called here, once, after the
            // monitor is stopped.
            finishCallback(_callback);
        }

        private void setUsername(String username)
        {
            // Explicit registration never changes the published username. Otherwise
            // setAuthentication stores the new name and pushes it into a running periodic scan.
            if (_newAuth != null) {
                return;
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("new username: " + username);
            }

            setAuthentication(_authentication, new WPSAuthentication(_authentication.getKey(), username, _authentication.getRealm()));
        }

        private void invokeHandleSuccess()
        {
            try {
                _callback.handleSuccess();
            }
            catch (Throwable t) {
                _logger.warn("", t);
            }
        }

        // our logger
        private final Logger _logger;

        private final RegistrationUtils _utils;

        // object to handle network stuff
        private final LocationDeterminationRemote _remote;

        // the authentication registering with
        private final WPSAuthentication _authentication;

        // the new authentication that may be explicitly registered
        private final WPSAuthentication _newAuth;

        // callback for response notification
        private final RegistrationCallback _callback;

        // source that triggers aborts
        private final ExternalEventSource _abortEventSource;

        // true if we're supposed to stop
        private boolean _aborted;

        // list of saved usernames
        private List<String> _savedUsernames;

        // list of generated usernames
        private List<String> _generatedUsernames;

        // flag that marks when more generated usernames are possible
        private boolean _moreUsernamesPossible;
    }

    /**
     * Thread for tuning the location with one supplied by the application.
     */
    private final class TuneLocationRunnable implements AbortableRunnable
    {
        /**
         * Sets tuned location to that supplied by the application.
         * @param newLocation the location supplied by the application
         * @param callback will notify whether calls succeed or fail
         */
        private TuneLocationRunnable(Environment environment, WPSAuthentication auth, WPSLocation newLocation, TuneLocationCallback callback)
        {
            _environment = environment;
            _authentication = auth;
            _newLocation = newLocation;
            _callback = callback;
            _logger = Logger.getLogger(TuneLocationRunnable.class);
            _remote = new LocationDeterminationRemote();
            _abortEventSource = new ExternalEventSource();
            _providerSettings = LocationProviderSettings.getInstance(_environment);

            _wifi = WifiAdapter.NULL_WIFI_ADAPTER;
            _cell = CellAdapter.NULL_CELL_ADAPTER;

            _aborted = false;
        }

        public void run()
        {
            try {
                boolean isDebugEnabled = _logger.isDebugEnabled();

                _logger.debug("tuning location...");

                // if network location is disabled, then don't use wifi
                if (!_providerSettings.isAllowed("NETWORK")) {
                    invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED);

                    return;
                }

                // create wifi
                if (createWifi()) {
                    return;
                }

                EventSelector selector = new EventSelector(_wifi, _abortEventSource);

                _wifi.open();

                Scan totalScan = new Scan();
                int numScansCompleted = 0;

                Timer overallTimer;
                Timer gettingScanTimeTimer = null;
                Timer lastUpdateTimer;

                overallTimer = Timer.getInstance();
                lastUpdateTimer = overallTimer;

                // open cell adaptor
                openCell();

                List<ScannedAccessPoint> curWifiScans = new ArrayList<ScannedAccessPoint>();
                List<ScannedCellTower> curCellScans = new ArrayList<ScannedCellTower>();

                // while we haven't done enough scans and it hasn't taken us too long
                while (true) {
                    // Scanning ends after 4 scans with APs, after 15000 ms in total, or 5000 ms
                    // after the first scan with APs. A first AP scan at 3 s therefore ends the
                    // loop by about 8 s.
                    if (numScansCompleted >= 4 || overallTimer.getElapsed(lastUpdateTimer) >= 15000 ||
                            (gettingScanTimeTimer != null && gettingScanTimeTimer.getElapsed(lastUpdateTimer) >= SCAN_TIMEOUT)) {
                        // break
                        break;
                    }

                    // If the Wi-Fi scan fails to start, the loop waits the one-shot period instead
                    // of the maximum scan length.
                    long scanTime = (_wifi.startScan() ? Tunables.getWifiMaxScanLength() : Tunables.getOneShotPeriod());
                    // start a cell scan
                    _cell.startScan(false);

                    if (isDebugEnabled) {
                        _logger.debug("waiting for next scan for up to " + scanTime);
                        lastUpdateTimer = Timer.getInstance();
                    }

                    List<EventSource> ready = selector.select(scanTime);

                    if (isDebugEnabled) {
                        _logger.debug("slept for " + lastUpdateTimer.getElapsed());

                        if (ready.isEmpty()) {
                            _logger.debug("sleep time reached without an event");
                        }

                        for (EventSource eventSource : ready) {
                            _logger.debug("got event from " + eventSource);
                        }
                    }

                    // stop at the first opportunity
                    if (isAborted()) {
                        _logger.info("aborted");

                        return;
                    }

                    // take all scans
                    _wifi.getScannedAccessPoints(curWifiScans);
                    _cell.getScannedCellTowers(curCellScans);

                    if (isDebugEnabled) {
                        _logger.debug("received scan with " + curWifiScans.size() + "/" + curCellScans.size() + " APs/cells");
                    }

                    // if the scan was successful, increment counter and update scan time timer
                    if (!curWifiScans.isEmpty()) {
                        numScansCompleted++;

                        // if gettingScanTimeTimer is not already set, set it
                        if (gettingScanTimeTimer == null) {
                            gettingScanTimeTimer = Timer.getInstance();
                        }
                    }

                    // add the scan to totalScan
                    totalScan = totalScan.merge(new Scan(curWifiScans, curCellScans));

                    // clear the temp lists
                    curWifiScans.clear();
                    curCellScans.clear();

                    // update the timer
                    lastUpdateTimer = Timer.getInstance();
                }

                if (isDebugEnabled) {
                    _logger.debug("number of scans that completed for tuning: " + numScansCompleted);
                    _logger.debug("number of APs/cells scanned for tuning: " + totalScan.getAPs().size() + "/" + totalScan.getCells().size());
                }

                // The request is sent only if any scan produced beacons.
                if (totalScan.hasBeacons()) {
                    // send the tuning request
                    WPSReturnCode rc = _remote.tuneLocation(_authentication, _newLocation, totalScan);

                    // if tuning succeeded
                    if (rc == WPSReturnCode.WPS_OK) {
                        // retrieve the tuned data cache
                        _local.fetchTunedData(totalScan);

                        // purge stale data from cache
                        _periodicRemote.purge(totalScan);

                        _wifi.startScan();

                        // force a new location determination calculation
                        forceLocationUpdate();

                        if (_logger.isInfoEnabled()) {
                            _logger.info("tuning completed successfully in " + overallTimer.getElapsed() + " ms");
                        }

                        // report failure when tuning a good GPS fix
                        if (_newLocation.getNSat() > Tunables.getGpsSatThreshold()) {
                            _logger.warn("marking tuning as failed because attempted to tune a good GPS fix");

                            invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_NOT_TUNED);

                            return;
                        }

                        invokeHandleSuccess();

                        return;
                    }
                    // else tuning failed
                    else {
                        // log the fact
                        _logger.error("tuning failed: " + rc);

                        invokeHandleError(_logger, _callback, rc);

                        return;
                    }
                }
                // else we couldn't scan anything
                else {
                    // log the fact
                    _logger.error("tuning failed since no APs scanned");

                    // pass that up to the handler
                    invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE);

                    return;
                }
            }
            catch (Throwable t) {
                if (isAborted()) {
                    _logger.info("aborted");

                    return;
                }
                else {
                    _logger.error("TuneLocationRunnable failed with exception", t);

                    // report the failure to the callback
                    invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR);
                }
            }
            finally {
                // we should tell the adaptors we're done
                _cell.close();
                _cell = null;

                _wifi.close();
                _wifi = null;

                _providerSettings.destroy();

                finishCallback(_logger, _callback);
            }
        }

        public void abort()
        {
            _remote.abort();

            synchronized(this) {
                _aborted = true;

                _abortEventSource.event();
            }
        }

        private synchronized boolean isAborted()
        {
            return _aborted;
        }

        /**
         * Creates the Wi-Fi adapter.
         *
         * @return <code>true</code> if the operation should terminate
         */
        private boolean createWifi()
        {
            try {
                _wifi = WifiAdapter.getWifiAdapter(_environment);
            }
            catch (Throwable t) {
                // if aborted, return right away
                if (isAborted()) {
                    _logger.info("aborted");

                    return true;
                }

                _logger.error("couldn't open Wi-Fi adapter", t);

                invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR_WIFI_NOT_AVAILABLE);

                return true;
            }

            return false;
        }

        /**
         * Creates and opens the cell adapter.
         *
         * @return <code>true</code> if aborted, else <code>false</code>
         */
        private boolean openCell()
        {
            try {
                _cell = CellAdapter.getCellAdapter(_environment);

                _cell.open();
            }
            catch (Throwable t) {
                // if aborted, return right away
                if (isAborted()) {
                    _logger.info("aborted");

                    return true;
                }

                // continue without cell
                _logger.info("couldn't open cell adapter", t);

                _cell = CellAdapter.NULL_CELL_ADAPTER;
            }

            return false;
        }

        private void invokeHandleSuccess()
        {
            try {
                _callback.handleSuccess();
            }
            catch (Throwable t) {
                _logger.warn("", t);
            }
        }

        // the number of milliseconds to keep scanning after the first successful scan
        private final int SCAN_TIMEOUT = 5000;

        // our factory provider
        private final Environment _environment;

        // the authentication to use
        private final WPSAuthentication _authentication;

        // our shiny new location
        private final WPSLocation _newLocation;

        // our callback
        private final TuneLocationCallback _callback;

        // our logger
        private final Logger _logger;

        // object to handle network stuff
        private final LocationDeterminationRemote _remote;

        // wakes up the selector when aborted
        private final ExternalEventSource _abortEventSource;

        // used to keep track of location setting
        private final LocationProviderSettings _providerSettings;

        // the WifiAdapter we're using
        private WifiAdapter _wifi;

        // the cell adapter we're using
        private CellAdapter _cell;

        // true if we're supposed to stop
        private boolean _aborted;
    }

    /**
     * Wraps the user callback in a PeriodicCallbackTracker. The CDMA provider starts tracking at
     * once, while the inflight and NETWORK providers start idle. Unavailable providers become the
     * null provider, so no null checks are needed.
     */
    private class PeriodicLocationCallback extends WPSPeriodicScanCallback
    {
        PeriodicLocationCallback(Environment environment, WPSPeriodicLocationCallback delegate, WPSPeriodicScanCallback.Parameters params)
        {
            super(params);

            _callback = new PeriodicCallbackTracker(delegate, WPSContinuation.WPS_CONTINUE, _powerManager);

            _scanIteration = 0;
            _scansCompleted = _scansCompletedLast = _periodicRemote.numScansCompleted();
            _allScans = new Scan();
            _cellLocationAllowed = false;

            _oneShotModeTimer = null;
            _lastResult = null;
            _lastCdmaResult = null;

            _cdmaProvider = getLocationProvider(environment, "CDMA");
            _cdmaProvider.startTracking(getParams().userPeriod);

            _inflightProvider = getLocationProvider(environment, "INFLIGHT");

            _googleProvider = getLocationProvider(environment, "NETWORK");

            _lastGoogleLocation = null;
        }

        @Override
        public void abort()
        {
            _periodicRemote.abort();
        }

        @Override
        public void clear()
        {
            _local.clear();
            _allScans = new Scan();
        }

        public void done()
        {
            // A saved successful result, or else a saved CDMA result, is reported once more before
            // finishing. This matters when one-shot tracking mode ended before it could report.
            if (_lastResult != null && _lastResult.code == WPSReturnCode.WPS_OK) {
                _logger.debug("invoking user callback from done");
                invokeUserCallback(_lastResult, Timer.getInstance());
            }
            else if (_lastCdmaResult != null && _lastCdmaResult.code == WPSReturnCode.WPS_OK) {
                _logger.debug("invoking user callback from done with CDMA location");
                invokeUserCallback(_lastCdmaResult, Timer.getInstance());
            }

            _geofencing.clearLastLocation();

            stopLocationProvider(_cdmaProvider);
            stopLocationProvider(_inflightProvider);
            stopLocationProvider(_googleProvider);

            _periodicRemote.cancel();
            _registration.cancel();
            _local.postTilingRQ();
            // Providers, remote requests and registration are released before done() reaches the
            // user.
            finishCallback(_logger, _callback);

            _logger.debug("stopped");
        }

        @Override
        public boolean reportedFirstFix(Timer now)
        {
            // A fix counts as reported only if one exists and is younger than two user periods:
            // with a 1000 ms period, younger than 2000 ms.
            return _callback.foundFirstLocation() && (_callback.elapsedSinceLocation(now) < 2 * getParams().userPeriod);
        }

        public WPSContinuation handleError(WPSReturnCode error)
        {
            return handleError(error, null);
        }

        @Override
        public WPSContinuation handleError(WPSReturnCode error, Timer now)
        {
            // do not report error until a period has elapsed if no location was reported yet
            if (now != null && _callback.getLastLocation() == null && _callback.elapsed(now) < getParams().userPeriod - 200) {
                _logger.debug("not reporting error to user since a period hasn't elapsed");

                return WPSContinuation.WPS_CONTINUE;
            }

            // record offline token for what we do have
            setOfflineToken();

            return invokeHandleError(_logger, _callback, toUserErrorCode(error));
        }

        /**
         * Returns the error code to report to the user callback.
         */
        private WPSReturnCode toUserErrorCode(WPSReturnCode error)
        {
            // Only WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED is rewritten. It becomes
            // WPS_ERROR_UNAUTHORIZED when automatic registration failed or the remote is marked
            // unauthorized. It is left as is in manual mode or while registration is pending.
            if (error != WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
                return error;
            }

            if (_registration.isInManualMode()) {
                _logger.debug("reporting no-location in manual registration mode");

                return error;
            }

            WPSReturnCode result = _registration.getLastResult();

            if (result == null) {
                _logger.debug("registration hasn't completed yet, not reporting unauthorized error");

                return error;
            }

            if (result != WPSReturnCode.WPS_OK) {
                _logger.debug("registration failed, reporting unauthorized error");

                return WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
            }

            if (_locationRemote.isUnauthorized(Timer.getInstance())) {
                _logger.debug("remote is unauthorized, reporting unauthorized error");

                return WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
            }

            _logger.debug("reporting no-location");

            return error;
        }

        private LocationProvider getLocationProvider(Environment environment, String locationProviderType)
        {
            LocationProvider provider;

            try {
                provider = LocationProvider.getInstance(environment, locationProviderType);
            }
            catch (LocationProviderNotAvailableException e) {
                _logger.debug(locationProviderType + " location provider not available for fallback", e);

                provider = LocationProvider.NULL_LOCATION_PROVIDER;
            }

            return provider;
        }

        private void stopLocationProvider(LocationProvider provider)
        {
            try {
                provider.stopTracking();
            }
            catch (Throwable t) {
                _logger.error("couldn't stop " + provider + " tracking", t);
            }
        }

        //
        // subroutines
        //

        /**
         * Report the result of a request back to the user.
         *
         * @param result the result of the request
         */
        private WPSContinuation handleLocation(HybridLocation result)
        {
            saveLocation(result);
            setOfflineToken();

            return _callback.handleWPSPeriodicLocation(result);
        }

        /**
         * Report the result of a tracking request back to the user.
         *
         * @param result the result of the request
         */
        private WPSContinuation handleLocation(HybridLocation result, int scanIteration)
        {
            saveLocation(result);
            setOfflineToken();

            return _callback.handleWPSPeriodicLocationTrack(result, scanIteration);
        }

        /**
         * Sets the offline token to the accumulated scans.
         */
        private void setOfflineToken()
        {
            AbstractWPS.this.setOfflineToken(OfflineToken.newInstance(_allScans, System.currentTimeMillis()));
        }

        private void saveLocation(HybridLocation result)
        {
            // A one-element unmodifiable list replaces the previous one, which the certified
            // callback reads.
            _previousLocations = Collections.unmodifiableList(Arrays.asList(result));
        }

        private void postTilingRQ()
        {
            // After a stop the tiling request is always posted. Otherwise it is posted only once a
            // remote request completed or a location was found.
            if (_callback.getLastContinuation() == WPSContinuation.WPS_STOP) {
                _local.postTilingRQ();

                _logger.debug("stopping");
            }
            // only post a tiling RQ if a remote request completed or a location was found
            else if (_periodicRemote.numRequestsCompleted() > 0 || _callback.foundFirstLocation()) {
                _local.postTilingRQ();
            }
        }

        @Override
        public WPSContinuation handleEvents(List<EventSource> eventSources, EventSelector selector)
        {
            // Remote responses go through the same keep-the-better rule as scans. The best kept
            // result goes to local determination, which also makes _lastResult non-null for
            // checkLastResult.
            PeriodicLocationResult result = _periodicRemote.processResponses(eventSources);

            // save the result and pass the best result to local location determination
            saveLastResult(result);
            result = _lastResult;
            _local.injectLocation(result.location);

            Timer now = Timer.getInstance();

            if (checkLastResult(now)) {
                if (isInOneShotMode()) {
                    leaveOneShotMode();
                }

                // Saved results are cleared before reporting so done() does not report them a
                // second time.
                _lastCdmaResult = null;
                _lastResult = null;

                // return whatever our callback gives back to pass along
                return invokeUserCallback(result, now);
            }

            return WPSContinuation.WPS_CONTINUE;
        }

        /**
         * Called before each scan iteration.
         */
        @Override
        public void init()
        {
            _local.init(null);
        }

        /**
         * Called when the scan starts.
         */
        @Override
        public void restart()
        {
            _local.restart();
        }

        /**
         * @return <code>true</code> if the update was accepted
         */
        @Override
        boolean updateParams(WPSPeriodicScanCallback.Parameters params)
        {
            // Null means reapply the current parameters; forceLocationUpdate relies on this.
            if (params == null) {
                params = getParams();
            }

            // only accept updates for the same callback
            if (getParams().callback != params.callback) {
                return false;
            }

            return super.updateParams(params);
        }

        @Override
        boolean applyUpdate()
        {
            if (!super.applyUpdate()) {
                return false;
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("applied parameter update: " + getParams());
            }

            // update local location client authentication to parameter update
            _local.setAuthentication(getParams().authentication);

            // CDMA tracking always restarts with the new period; the other providers restart only
            // if already tracking.
            _cdmaProvider.startTracking(getParams().userPeriod);

            if (_googleProvider.isTracking()) {
                _googleProvider.startTracking(getParams().userPeriod);
            }

            if (_inflightProvider.isTracking()) {
                _inflightProvider.startTracking(getParams().userPeriod);
            }

            return true;
        }

        @Override
        boolean isWakeLockRequired()
        {
            return _local.isTilingActive() || _periodicRemote.isActive();
        }

        @Override
        public void updatePowerSource(PowerStatus.Source source)
        {
            _local.updatePowerSource(source);
        }

        @Override
        public void updateConnectivity(Collection<ConnectionInfo> connectivityInfo)
        {
            _local.updateConnectivity(connectivityInfo);
        }

        /**
         * Let the handler process the new scan.
         *
         * @return whether scanning should continue
         */
        @Override
        public WPSContinuation handleScan(Scan currentScan, EventSelector selector, boolean forceCellLocation, boolean wifiScanCompleted, List<AccelerometerAdapter.Acceleration> accelerometerSamples)
        {
            // Each sample nudges registration and refreshes credentials, so registration progress
            // reaches the running scan.
            triggerRegistration();

            updatePeriodicScanAuth();

            // accumulate state
            _scanIteration++;

            Timer now = Timer.getInstance();

            if (!isInOneShotMode()) {
                _scansCompletedLast = _periodicRemote.numScansCompleted();
            }

            // update counters
            if (wifiScanCompleted) {
                // Cell locations are permitted only after a Wi-Fi scan completes; see
                // checkLastResult.
                _scansCompleted++;
                _cellLocationAllowed = true;
            }

            // accumulate scans, dropping old ones
            _allScans = _allScans.merge(currentScan).filterOld(now);

            if (_logger.isDebugEnabled()) {
                _logger.debug("scan iteration: " + _scanIteration);
                _logger.debug("number of completed Wi-Fi scans: " + _scansCompleted);

                _logger.debug("accumulated APs " + _allScans.getAPs().size() + ": " + _allScans.getAPs());
                _logger.debug("accumulated cells " + _allScans.getCells().size() + ": " + _allScans.getCells());
            }

            // if its a cell only scan, notify the geofence about the results
            if (forceCellLocation && !wifiScanCompleted && isCellOnlyScan(_allScans)) {
                _logger.debug("cell only scan completed and cell sample is allowed, not entering one shot mode");

                return handleCellOnlySample(_allScans, selector, accelerometerSamples, now);
            }

            // check for one shot mode at the very beginning if necessary
            if (!isInOneShotMode()) {
                _scansCompletedLast = _periodicRemote.numScansCompleted();

                // record whether one shot mode is needed
                if (isOneShotModeNeeded(now)) {
                    enterOneShotMode(now);
                }
            }

            // attempt to find a cached location
            PeriodicLocationResult remoteResult = _periodicRemote.findLocation(_allScans, wifiScanCompleted, _scanIteration, _scansCompleted, getParams());
            _local.injectLocation(remoteResult.location);

            // check for one shot mode termination
            if (isInOneShotMode() && isLocationGood(remoteResult.location)) {
                _logger.debug("found a good cached remote location in one shot mode");

                leaveOneShotMode();
            }

            // attempt local location determination
            PeriodicLocationResult localResult = findLocationLocally(_allScans, accelerometerSamples, false, isNetworkRequestAllowed(now), _scanIteration);

            // avoid unnecessary remote calls if local was successful
            if (isRemoteNeeded(localResult, now)) {
                // request location determination remotely
                _periodicRemote.postRequest(selector);
            }
            else {
                // cancel outstanding request if any
                _periodicRemote.cancelRequest();
            }

            saveLastResult(chooseLocalOrRemote(localResult, remoteResult));

            // let user know if result is desired
            if (checkLastResult(now)) {
                if (isInOneShotMode()) {
                    leaveOneShotMode();

                    // update local location client with our current determination even if it wasn't very good
                    _local.injectLocation(_lastResult.location);
                }

                PeriodicLocationResult result = _lastResult;

                // clear saved results
                _lastCdmaResult = null;

                _lastResult = null;

                return invokeUserCallback(result, now);
            }

            // unsure at this point - return error
            return invokeUserCallback(new PeriodicLocationResult(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null, _scanIteration), now);
        }

        /**
         * Returns true if this is a cell-only scan.
         */
        private boolean isCellOnlyScan(Scan scans)
        {
            // A scan is cell-only when it has at least one cell, no APs and no GPS fix.
            return scans.getCells().size() > 0 && scans.getAPs().isEmpty() && scans.getGpsLocations().isEmpty();
        }

        /**
         * Locate using a cell-only scan.
         */
        private HybridLocation findCellOnlyLocation(Scan scan, List<AccelerometerAdapter.Acceleration> accelerationSamples)
        {
            // check for exact match(es) in remote cache
            Pair<WPSReturnCode, HybridLocation> result = _periodicRemote.cacheGet(scan);

            // use accurate result immediately
            if (result.first == WPSReturnCode.WPS_OK) {
                _logger.debug("using cell-only location from remote cache (exact match)");

                return result.second;
            }

            // check if tiles exist
            PeriodicLocationResult localResult = findLocationLocally(scan, accelerationSamples, true, true, _scanIteration);

            if (localResult.code == WPSReturnCode.WPS_OK) {
                _logger.debug("using cell-only location from tiles");

                adjustCellHpe(localResult.location);

                return localResult.location;
            }

            // otherwise check for inexact matches of location in remote cache
            result = _periodicRemote.cacheSearch(scan);

            if (result.first == WPSReturnCode.WPS_OK) {
                _logger.debug("using cell-only location from remote cache (inexact match)");

                return result.second;
            }

            // give up at this point
            _logger.debug("couldn't determine cell-only location");

            return null;
        }

        /**
         * Handle cell-only scan.
         */
        private WPSContinuation handleCellOnlySample(Scan scans, EventSelector selector, List<AccelerometerAdapter.Acceleration> accelerometerSamples, Timer now)
        {
            // Cell-only locations are worked out only when the power manager wants an external
            // location.
            if (_powerManager.isExternalLocationNeeded()) {
                _logger.debug("attempting to determine cell-only location because geofences are configured");

                HybridLocation result = findCellOnlyLocation(scans, accelerometerSamples);

                // update geofence last location
                if (result != null) {
                    _logger.debug("updating geofence with cell location: " + result);

                    _geofencing.updateLocation(result);

                    boolean locationNeeded = _geofencing.getTimeUntilLocationNeeded(now) <= 0;

                    // The power manager learns whether geofencing still needs a location now.
                    _powerManager.cellSampleCompleted(now, !locationNeeded);
                }
            }
            else {
                _logger.warn("not determining cell location because no geofences are configured");
            }

            return WPSContinuation.WPS_CONTINUE;
        }

        /**
         * Scales the HPE of a cell location by the configured multiplier.
         *
         * @param hybridLocation the location result
         */
        private void adjustCellHpe(HybridLocation hybridLocation)
        {
            int hpe = hybridLocation.getHPE();
            float multiplier = Tunables.getGeofenceCellHpeMultiplier();

            // Example with multiplier 1.5 and ceiling 1000: HPE 400 becomes 600, 1200 becomes
            // max(1500, 1200) = 1500, and 2000 stays 2000. A multiplier of 1 or less changes
            // nothing, and the result is never below the input.
            if (multiplier > 1) {
                if (hpe <= Tunables.getGeofenceCellHpeMultiplierInputCeiling()) {
                    hybridLocation.setHPE(Math.round(hpe * multiplier));
                }
                else {
                    int maxAdjustedHpe = Math.round(multiplier * Tunables.getGeofenceCellHpeMultiplierInputCeiling());

                    hybridLocation.setHPE(Math.max(maxAdjustedHpe, hpe));
                }
            }
        }

        /**
         * Save the result of determining location. If the saved result is
         * successful, the new result replaces it only if it is successful,
         * is not from an earlier iteration, and is not worse.
         */
        private void saveLastResult(PeriodicLocationResult result)
        {
            assert result != null;

            // The empty branch falls through to save, so any result replaces a missing or failed
            // one.
            if (_lastResult == null || _lastResult.code != WPSReturnCode.WPS_OK) {
                // save new result
            }
            else {
                // drop save if computed error
                if (result.code != WPSReturnCode.WPS_OK) {
                    return;
                }
                // drop save if new result is from an earlier iteration
                else if (result.iteration < _lastResult.iteration) {
                    _logger.debug("not saving result from an earlier iteration");

                    return;
                }

                int newNAP = result.location.getNAP();
                int newNSat = result.location.getNSat();
                int oldNAP = _lastResult.location.getNAP();
                int oldNSat = _lastResult.location.getNSat();

                // drop save if old result is better
                if (ComparablePair.create(newNSat, newNAP).compareTo(ComparablePair.create(oldNSat, oldNAP)) < 0) {
                    _logger.debug("not saving result because the previous one is better");

                    return;
                }
            }

            // save result
            _lastResult = result;
        }

        private PeriodicLocationResult findLocationLocally(Scan allScans, List<AccelerometerAdapter.Acceleration> accelerometerSamples,
                boolean cellOnly, boolean isNetworkRequestAllowed,
                int iteration)
        {
            _logger.debug("trying to determine location locally...");

            Pair<WPSReturnCode, HybridLocation> result = _local.determineLocationLocally(allScans, accelerometerSamples, cellOnly, !isInOneShotMode(), isNetworkRequestAllowed,
                                                         _geofencing.getNumGeoFences() > 0, false, null);

            if (result.second != null) {
                // The accumulated scan is attached to the located result.
                result.second._scan = allScans;
            }

            if (_logger.isDebugEnabled()) {
                if (result.first == WPSReturnCode.WPS_OK) {
                    _logger.debug("location request succeeded locally: extrapolating=" + result.second.isExtrapolated());
                }
                else {
                    _logger.debug("couldn't determine location locally: " + result.first);
                }
            }

            return new PeriodicLocationResult(result.first, result.second, iteration);
        }

        private boolean isNetworkRequestAllowed(Timer now)
        {
            if (_powerManager == null) {
                return true;
            }
            else {
                return _powerManager.isNetworkRequestAllowed(now);
            }
        }

        /**
         * @param localResult the result of local location determination
         * @param now the current time
         * @return <code>true</code> if remote is needed
         */
        private boolean isRemoteNeeded(PeriodicLocationResult localResult, Timer now)
        {
            assert localResult != null;

            // a street address in a one shot call always needs the remote
            if (isStreetAddressNeeded() && isOneShot()) {
                _logger.debug("remote is needed for street address in one shot call");

                return true;
            }

            // save the need for a street address fetch
            boolean isStreetAddressFetchNeeded = isStreetAddressNeeded() && !_powerManager.isTrackingMode();

            if (isStreetAddressFetchNeeded) {
                // always fetch until a first street address was found
                if (!_callback.foundFirstStreetAddress()) {
                    _logger.debug("remote is needed for a first street address");
                    return true;
                }

                // the remote is needed if more time has elapsed than the user period
                long elapsedSinceStreetAddress = _callback.elapsedSinceStreetAddress(now);
                if (elapsedSinceStreetAddress >= getParams().userPeriod) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("remote is needed because more than the period elapsed since last street address (" + elapsedSinceStreetAddress + " ms)");
                    }

                    return true;
                }
            }

            if (!_powerManager.isNetworkRequestAllowed(now)) {
                _logger.debug("remote request is not allowed");

                return false;
            }

            // if we need a street address, then fetch remotely
            if (isStreetAddressFetchNeeded) {
                _logger.debug("remote is needed for street address");

                return true;
            }

            // continue if local determination failed
            if (localResult.code != WPSReturnCode.WPS_OK) {
                _logger.debug("remote is needed because local failed");

                return true;
            }

            _logger.debug("remote is not needed");

            return false;
        }

        /**
         * @return <code>true</code> if a street address is needed
         */
        private boolean isStreetAddressNeeded()
        {
            return getParams().streetAddressLookup != WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;
        }

        /**
         * @return <code>true</code> if supplied parameters imply the call will end soon
         */
        private boolean isOneShot()
        {
            long duration = getParams().userPeriod * getParams().iterations;

            // Zero iterations, meaning unbounded, is never one-shot. Otherwise the call is
            // one-shot when period times iterations is at most Tunables.getOneShotTimeout().
            if (duration <= 0) {
                return false;
            }

            return duration <= Tunables.getOneShotTimeout();
        }

        /**
         * @param localResult describes location determined locally
         * @param remoteResult describes location determined remotely
         * @return the best location available
         */
        private PeriodicLocationResult chooseLocalOrRemote(PeriodicLocationResult localResult, PeriodicLocationResult remoteResult)
        {
            assert localResult != null;
            assert remoteResult != null;

            // prefer local to remote in general
            PeriodicLocationResult result = localResult;

            // use local if remote didn't work
            if (remoteResult.code != WPSReturnCode.WPS_OK) {
                result = localResult;
            }
            else if (localResult.code != WPSReturnCode.WPS_OK) {
                result = remoteResult;
            }
            // prefer remote if we need a street address and it has one and at least one AP
            else if (isStreetAddressNeeded() && remoteResult.location.getStreetAddress() != null && remoteResult.location.getNAP() > 0) {
                _logger.debug("using location from remote because street address is needed");

                result = remoteResult;
            }
            else {
                _logger.debug("using location from local");
            }

            return result;
        }

        /**
         * @param location the location passed in
         * @return <code>true</code> if location is there, is considered good, and
         *         at least meets the requirements of the caller
         */
        private boolean isLocationGood(HybridLocation location)
        {
            // A good location qualifies if tracking outside a one-shot call, if no address is
            // needed, or if it carries an address.
            return location != null && location.isGood() &&
                   ((_powerManager.isTrackingMode() && !isOneShot()) ||
                    !isStreetAddressNeeded() || location.getStreetAddress() != null);

        }

        private boolean isInOneShotMode()
        {
            return _oneShotModeTimer != null;
        }

        private void enterOneShotMode(Timer now)
        {
            assert !isInOneShotMode();

            _logger.debug("entering one shot mode");

            _oneShotModeTimer = now;
        }

        private void leaveOneShotMode()
        {
            assert isInOneShotMode();

            _logger.debug("leaving one shot mode");

            _oneShotModeTimer = null;
        }

        private boolean isOneShotModeNeeded(Timer now)
        {
            assert !isInOneShotMode();

            if (!_callback.foundFirstLocation()) {
                _logger.debug("no location has been found yet");

                return true;
            }

            long elapsed = _callback.elapsedSinceLocation(now);

            if (_logger.isDebugEnabled()) {
                _logger.debug("elapsed since last location: " + elapsed);
            }

            return elapsed > Tunables.getMaxElapsedTime();
        }

        private boolean isOneShotModeExpired(Timer now)
        {
            assert isInOneShotMode();
            assert _lastResult != null;

            long elapsed = _oneShotModeTimer.getElapsed(now);
            int totalAdditionalScans = _periodicRemote.numScansCompleted() - _scansCompletedLast;

            if (_logger.isDebugEnabled()) {
                _logger.debug(elapsed + " ms elapsed, " + totalAdditionalScans + " scans completed in one shot mode");
                _logger.debug("latest result: " + _lastResult);
            }

            boolean isTracking = _powerManager.isTrackingMode();

            // in tracking mode, keep going until a location is found
            if (isTracking && _lastResult.code != WPSReturnCode.WPS_OK) {
                return false;
            }

            // It ends after 2 new remote scans in tracking mode, 1 otherwise, or after
            // Tunables.getOneShotTimeout().
            return totalAdditionalScans >= (isTracking ? 2 : 1) ||
                   elapsed >= Tunables.getOneShotTimeout();
        }

        /**
         * @param now the current time
         * @return <code>true</code> if the last result should be reported, else <code>false</code>
         */
        private boolean checkLastResult(Timer now)
        {
            assert _lastResult != null;

            if (_logger.isDebugEnabled()) {
                _logger.debug("one shot mode is " + (isInOneShotMode() ? "on" : "off"));
            }

            // in one shot mode, report only a good location or when it expires
            if (isInOneShotMode()) {
                if (isLocationGood(_lastResult.location)) {
                    _logger.debug("found a good location in one shot mode");

                    return true;
                }
                // check timeout
                else if (isOneShotModeExpired(now)) {
                    _logger.debug("one shot mode expired");

                    return true;
                }

                // keep trying
                return false;
            }
            else {
                if (_lastResult.code == WPSReturnCode.WPS_OK) {
                    HybridLocation location = _lastResult.location;

                    // A Wi-Fi location with HPE within Tunables.getMaxHPE() is always reported and
                    // resets the cell allowance. Cell-based or coarser results wait for a
                    // completed Wi-Fi scan. Failed results are always reported.
                    boolean isCellLocationNeeded = location.isCellBased() || (location.getHPE() > Tunables.getMaxHPE());

                    if (!isCellLocationNeeded) {
                        // reset without reporting
                        _cellLocationAllowed = false;

                        // good Wi-Fi location always allowed
                        return true;
                    }

                    // defer reporting a cell location until a Wi-Fi scan completes
                    if (!_cellLocationAllowed) {
                        _logger.debug("not reporting cell location before a new wifi scan completed");

                        return false;
                    }
                }

                return true;
            }
        }

        /**
         * Reports the result to the user and posts a tiling request if needed.
         */
        private WPSContinuation invokeUserCallback(PeriodicLocationResult result, Timer now)
        {
            WPSContinuation cont = invokeUserCallbackAux(result, now);

            // A tiling request may be posted after every report, whatever the continuation.
            postTilingRQ();

            return cont;
        }

        private WPSContinuation invokeUserCallbackAux(PeriodicLocationResult result, Timer now)
        {
            assert result != null;

            // Results from an earlier iteration than one already delivered are skipped.
            if (!_callback.checkIteration(result.iteration, result.location)) {
                _logger.debug("skipping call to user because the location is from an earlier iteration");

                return WPSContinuation.WPS_CONTINUE;
            }

            // fall back to cdma/inflight when our determination fails
            if (result.code != WPSReturnCode.WPS_OK) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("couldn't determine location: " + result.location);
                }

                HybridLocation location;

                // report cdma location if available
                location = _cdmaProvider.getLastLocation();
                // A CDMA fix is never used to mask WPS_ERROR_UNAUTHORIZED. In one-shot tracking
                // mode it is saved for done() instead of being reported now.
                if (location != null && result.code != WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
                    if (_oneShotModeTimer == null || !_powerManager.isTrackingMode()) {
                        _logger.debug("reporting cdma location as fallback");

                        return handleLocation(location);
                    }

                    // in one shot tracking mode, save it to report when done
                    _lastCdmaResult = new PeriodicLocationResult(WPSReturnCode.WPS_OK, location, _scanIteration);
                }

                // start inflight location if necessary
                if (!_inflightProvider.isTracking()) {
                    _logger.debug("enabling inflight location fallback");

                    _inflightProvider.startTracking(getParams().userPeriod);
                }

                // report inflight location if available
                location = _inflightProvider.getLastLocation();
                if (location != null) {
                    _logger.debug("received inflight location: " + location);

                    return handleLocation(location.clone());
                }

                return handleError(result.code, now);
            }

            if (_logger.isInfoEnabled()) {
                _logger.info("location: " + result.location);
            }

            // disable google fallback if enabled
            if (_googleProvider.isTracking()) {
                _logger.debug("disabling google location fallback");

                _googleProvider.stopTracking();
            }

            // report back success otherwise
            WPSContinuation cont = handleLocation(result.location, result.iteration);

            // terminate if told to
            if (cont == WPSContinuation.WPS_STOP) {
                _logger.info("user location callback returned WPS_STOP");

                return WPSContinuation.WPS_STOP;
            }

            // Geofencing is updated only when the user callback asked to continue.
            _geofencing.updateLocation(_callback.getLastLocation());

            return WPSContinuation.WPS_CONTINUE;
        }

        /** Used for logging. */
        private final Logger _logger = Logger.getLogger(PeriodicLocationCallback.class);

        /** The callback to call with results. */
        private final PeriodicCallbackTracker _callback;

        /** Number of scan iterations. */
        private int _scanIteration;

        /** Number of scans completed. */
        private int _scansCompleted;

        /** Number of remote scans completed when one shot mode was last checked. */
        private int _scansCompletedLast;

        /** The total location data we currently have available. */
        private Scan _allScans;

        /** Only updated when a Wi-Fi scan completes. */
        private boolean _cellLocationAllowed;

        /** Record when one-shot mode started or <code>null</code> if not in one-shot mode. */
        private Timer _oneShotModeTimer;

        /** Most recently computed location. */
        private PeriodicLocationResult _lastResult;

        /** Save last cdma result in tracking mode for when one shot completes. */
        private PeriodicLocationResult _lastCdmaResult;

        /** Source of cdma-based location estimates. */
        private final LocationProvider _cdmaProvider;

        /** Source of inflight location estimates. */
        private final LocationProvider _inflightProvider;

        /** Source of google location estimates. */
        private final LocationProvider _googleProvider;

        /** Last google location. */
        private HybridLocation _lastGoogleLocation;
    }

    /**
     * Certified requests use _locationRemote and report lists of locations. reportedFirstFix is
     * always false, so Wi-Fi and GPS events always end the scan loop's wait. Errors reach the user
     * with no grace period and no code rewriting.
     */
    private class CertifiedLocationCallback extends WPSPeriodicScanCallback
    {
        CertifiedLocationCallback(Environment environment, WPSCertifiedLocationCallback callback, WPSPeriodicScanCallback.Parameters params)
        {
            super(params);

            _callback = callback;
            _allScans = new Scan();
            _cdmaProvider = getLocationProvider(environment, "CDMA");
            _cdmaProvider.startTracking(getParams().userPeriod);

            _networkProvider = getLocationProvider(environment, "NETWORK");
        }

        public WPSContinuation handleError(WPSReturnCode error)
        {
            return handleError(error, null);
        }

        @Override
        public WPSContinuation handleError(WPSReturnCode error, Timer now)
        {
            return invokeHandleError(_logger, _callback, error);
        }

        @Override
        void abort()
        {
            _locationRemote.abort();
        }

        @Override
        void clear()
        {
            _allScans = new Scan();
        }

        public void done()
        {
            stopLocationProvider(_cdmaProvider);
            stopLocationProvider(_networkProvider);

            _locationRemote.cancel();
            _registration.cancel();

            finishCallback(_logger, _callback);

            _logger.debug("stopped");
        }

        @Override
        boolean reportedFirstFix(Timer now)
        {
            return false;
        }

        @Override
        void init()
        {
        }

        @Override
        void restart()
        {
        }

        @Override
        void updatePowerSource(PowerStatus.Source source)
        {
        }

        @Override
        void updateConnectivity(Collection<ConnectionInfo> state)
        {
        }

        @Override
        boolean isWakeLockRequired()
        {
            return _locationRemote.isActive();
        }

        @Override
        boolean updateParams(WPSPeriodicScanCallback.Parameters params)
        {
            // only accept updates for the same callback
            if (getParams().callback != params.callback) {
                return false;
            }

            return super.updateParams(params);
        }

        private HybridLocation getLocationFromProvider(LocationProvider provider, HybridLocation curValue, Timer now)
        {
            // don't use location if remote is unauthorized
            if (_locationRemote.isUnauthorized(now)) {
                return null;
            }

            if (!provider.isTracking()) {
                return curValue;
            }

            HybridLocation locn = provider.getLastLocation();

            if (locn == null) {
                return curValue;
            }

            if (!locn.hasLatitude() || !locn.hasLongitude()) {
                _logger.debug("ignoring location without latitude or longitude");

                return curValue;
            }

            return locn;
        }

        @Override
        WPSContinuation handleScan(Scan currentScan, EventSelector selector, boolean forceCellLocation, boolean wifiScanCompleted,
                                   List<AccelerometerAdapter.Acceleration> accelerometerSamples)
        {
            triggerRegistration();

            updatePeriodicScanAuth();

            // This callback expects forceCellLocation to be false.
            assert !forceCellLocation;

            Timer now = Timer.getInstance();

            // Provider locations refresh on every call, even when no request is sent.
            _lastNetworkLocation = getLocationFromProvider(_networkProvider, _lastNetworkLocation, now);
            _lastCdmaLocation = getLocationFromProvider(_cdmaProvider, _lastCdmaLocation, now);
            _scanIteration++;

            // requests are only sent after a Wi-Fi scan completes
            if (!wifiScanCompleted) {
                _logger.debug("not sending request because a Wi-Fi scan didn't complete");

                return WPSContinuation.WPS_CONTINUE;
            }

            // track successful scans
            _scansCompleted++;

            // track overall scans
            _allScans = _allScans.merge(currentScan).filterOld(now);

            if (_logger.isDebugEnabled()) {
                _logger.debug("scan iteration: " + _scanIteration);
                _logger.debug("number of successful Wi-Fi scans that completed: " + _scansCompleted);

                _logger.debug("accumulated APs " + _allScans.getAPs().size() + ": " + _allScans.getAPs());
                _logger.debug("accumulated cells " + _allScans.getCells().size() + ": " + _allScans.getCells());
            }

            // request that the remote locate the scan, along with previous and other provider locations
            _locationRemote.postRequest(getParams(), selector,
                                        new ScanInfo(_allScans, _previousLocations, _lastNetworkLocation, _lastCdmaLocation),
                                        _scanIteration, _scansCompleted, true);

            return WPSContinuation.WPS_CONTINUE;
        }

        @Override
        WPSContinuation handleEvents(List<EventSource> eventSources, EventSelector selector)
        {
            for (RemoteResult response : _locationRemote.processResponses(eventSources)) {
                // no result to report
                if (response.code == null) {
                    continue;
                }
                // error result - report to callback
                else if (response.code != WPSReturnCode.WPS_OK) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("couldn't determine location: " + response.code);
                    }

                    if (handleError(response.code) == WPSContinuation.WPS_STOP) {
                        _logger.debug("user callback returned stop after error");

                        return WPSContinuation.WPS_STOP;
                    }

                    continue;
                }

                assert !response.locations.isEmpty();

                // save the locations and send them to the callback
                _previousLocations = Collections.unmodifiableList(cloneList(response.locations));

                if (_logger.isInfoEnabled()) {
                    _logger.info("locations: " + response.locations);
                }

                if (_callback.handleWPSCertifiedLocation(response.locations.toArray(EMPTY_ARRAY)) == WPSContinuation.WPS_STOP) {
                    _logger.debug("user callback returned stop after success");

                    return WPSContinuation.WPS_STOP;
                }
            }

            // NETWORK tracking is started after each batch of responses is handled.
            _networkProvider.startTracking(getParams().userPeriod);

            return WPSContinuation.WPS_CONTINUE;
        }

        private LocationProvider getLocationProvider(Environment environment, String locationProviderType)
        {
            LocationProvider provider;

            try {
                provider = LocationProvider.getInstance(environment, locationProviderType);
            }
            catch (LocationProviderNotAvailableException e) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(locationProviderType + " location provider not available", e);
                }

                provider = LocationProvider.NULL_LOCATION_PROVIDER;
            }

            return provider;
        }

        private void stopLocationProvider(LocationProvider provider)
        {
            try {
                provider.stopTracking();
            }
            catch (Throwable t) {
                _logger.error("couldn't stop " + provider + " tracking", t);
            }
        }

        /**
         * A zero-length array only gives toArray the element type; it sizes the result itself.
         */
        private final HybridLocation[] EMPTY_ARRAY = new HybridLocation[0];

        /** Used for logging. */
        private final Logger _logger = Logger.getLogger(CertifiedLocationCallback.class);

        /** The callback to call with results. */
        private final WPSCertifiedLocationCallback _callback;

        /** Number of scan iterations. */
        private int _scanIteration;

        /** Number of scans completed. */
        private int _scansCompleted;

        /** The total location data we currently have available. */
        private Scan _allScans;

        /** Source of cdma-based location estimates. */
        private final LocationProvider _cdmaProvider;

        /** Source of network-based location estimates. */
        private final LocationProvider _networkProvider;

        /** Last network location. */
        private HybridLocation _lastNetworkLocation;

        /** Last cdma location. */
        private HybridLocation _lastCdmaLocation;
    }

    /**
     * Adapts a single-result callback. The first location stops the run. Errors are remembered and
     * reported once from done(), and only WPS_ERROR_LOCATION_SETTING_DISABLED stops early.
     */
    private final class OneShotLocationCallback implements WPSPeriodicLocationCallback
    {
        private OneShotLocationCallback(WPSLocationCallback callback)
        {
            _callback = callback;
            // A run that ends with no location and no error reports
            // WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED.
            _rc = WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED;
        }

        public WPSContinuation handleWPSPeriodicLocation(WPSLocation location)
        {
            _callback.handleWPSLocation(location);

            _rc = WPSReturnCode.WPS_OK;

            return WPSContinuation.WPS_STOP;
        }

        public void done()
        {
            if (_rc != WPSReturnCode.WPS_OK) {
                invokeHandleError(_callback, _rc);
            }

            finishCallback(_callback);
        }

        public WPSContinuation handleError(WPSReturnCode rc)
        {
            _rc = rc;

            if (rc == WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED) {
                return WPSContinuation.WPS_STOP;
            }

            return WPSContinuation.WPS_CONTINUE;
        }

        private final WPSLocationCallback _callback;

        private WPSReturnCode _rc;
    }

    private static final class OfflineLocationRunnable extends AbortableLDRRunnable
    {
        private OfflineLocationRunnable(WPSAuthentication auth, byte[] key, byte[] offlineToken, WPSLocationCallback callback)
        {
            _authentication = auth;
            // The arrays are copied so changes the caller makes after this call do not reach the
            // thread.
            _key = (key == null ? null : key.clone());
            _token = (offlineToken == null ? null : offlineToken.clone());
            _callback = callback;
        }

        public void run()
        {
            try {
                _logger.debug("trying to determine location from offline token...");

                // No registration wait happens here; the token is restored with the credentials
                // given.
                Pair<WPSReturnCode, HybridLocation> result = _remote.getLocationRemotely(OfflineToken.restore(_authentication, _key, _token), WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP);

                if (result.first == WPSReturnCode.WPS_OK) {
                    if (_logger.isInfoEnabled()) {
                        _logger.info("location: " + result.second);
                    }

                    // return the hybrid location
                    _callback.handleWPSLocation(result.second);
                }
                else {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("couldn't determine location: " + result.first);
                    }

                    // nothing to return
                    invokeHandleError(_logger, _callback, result.first);
                }
            }
            catch (Throwable t) {
                _logger.error("OfflineLocationRunnable failed with exception", t);

                // report the failure to the callback
                invokeHandleError(_logger, _callback, WPSReturnCode.WPS_ERROR);
            }
            finally {
                // done() runs exactly once, after success, error or exception.
                finishCallback(_logger, _callback);
            }
        }

        // the authentication to use
        private final WPSAuthentication _authentication;

        // callback to use to communicate result
        private final WPSLocationCallback _callback;


        private final byte[] _key;
        private final byte[] _token;
    }

    /** The environment passed in. */
    protected final Environment _environment;

    /** Registration status wrapper. */
    private final RegistrationWrapper _registration;

    /** For location requests. */
    private final AbortableThreadWrapper _thread = new AbortableThreadWrapper();

    /** For RegistrationRunnables. */
    private final AbortableThreadWrapper _registrationThread = new AbortableThreadWrapper();

    /** For getOfflineLocation() requests. */
    private final AbortableThreadWrapper _offlineThread = new AbortableThreadWrapper();

    /** For tuneLocations. */
    private final AbortableThreadWrapper _tuningThread  = new AbortableThreadWrapper();

    /** Used to handle all power policy computations in background. */
    protected final BackgroundPowerManager _backgroundManager;

    /** Used to handle all power policy computations. */
    protected final PowerManager _powerManager;

    /** Handles local location determination. */
    protected final LocationDeterminationLocal _local;

    /** Handles remote location determination. */
    private final LocationRemote _locationRemote;

    /** Handles periodic remote location determination. */
    private final PeriodicRemoteLocation _periodicRemote;

    /** Handles GeoFences. */
    private final GeoFencing _geofencing;

    /** Current registered user. */
    private WPSAuthentication _registrationAuth;

    /** Current registered user's authentication. */
    private WPSAuthentication _authentication;

    /** The last offline token saved. */
    private OfflineToken _offlineToken;

    /** Last previously got locations. */
    private volatile List<HybridLocation> _previousLocations = Collections.emptyList();

    /** Interrupts the periodic scan when settings change. */
    private final ExternalEventSource _interruptEventSource = new ExternalEventSource();

    /** Used for logging. */
    private final Logger _logger;
}
