package com.fenbetia.wps.geofencing;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.AbstractExtractorComparator;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.Predicate;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Tunables;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSReturnCode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Framework that handles only geofencing/velocity related logic.
 */
public class GeoFencing
{

    /**
     * Creates class instance.
     */

    public static GeoFencing newInstance()
    {
        return new GeoFencing();
    }

    /**
     * Adds a new geofence.
     * 
     * @param geofence
     *            the geofence to add
     * @param callback
     *            the callback invoked when the geofence triggers
     * @return the handle of the added geofence, or null if it could not be created
     */

    public synchronized WPSGeoFence.Handle set(final WPSGeoFence geofence, final GeoFenceCallback callback)
    {
        final GeoFenceHandle handle = GeoFenceHandle.newInstance(geofence, callback);

        if (handle == null) {
            return null;
        }

        _geofences.add(handle);

        if (_lastKnownLocation != null) {
            // A new fence is seeded from the last location only if it is already triggered or the
            // location is within the tunable age window.
            if (handle.isTriggered() || ageIsValid(_lastKnownLocation)) {
                _logger.debug("updating new geofence using last location: " + _lastKnownLocation);

                updateGeoFence(handle, _lastKnownLocation);
            }
        }

        // While any handle stays here, initialized() is false and the timing methods act as if no
        // location is known.
        if (!handle.isInitialized()) {
            _unknownState.add(handle);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("added geofence handle: " + handle);
        }

        return handle;
    }

    private boolean ageIsValid(final HybridLocation location)
    {
        final long window = Tunables.getGeofenceLastLocationWindow();

        // A window of 0 or less disables reuse. With a window of 30000, age 30000 qualifies and
        // age 30001 does not.
        return window > 0 && location.getAge().getElapsed() <= window;
    }

    /**
     * Cancel the geofence with given geofence handle.
     * 
     * @param handle
     *            geofence to cancel
     * @return WPS_OK if cancellation succeeded, WPS_GEOFENCE_ERROR if it failed
     */

    public synchronized WPSReturnCode cancel(final WPSGeoFence.Handle handle)
    {
        if (!_geofences.remove(handle)) {
            if (_logger.isErrorEnabled()) {
                _logger.error("trying to remove a nonexistent geofence: " + handle);
            }

            return WPSReturnCode.WPS_GEOFENCE_ERROR;
        }

        // The handle must also leave _unknownState, or initialized() would stay false after the
        // fence is gone.
        _unknownState.remove(handle);

        if (_logger.isDebugEnabled()) {
            _logger.debug("removed geofence handle: " + handle);
        }

        return WPSReturnCode.WPS_OK;
    }

    /**
     * Cancel all geo-fences.
     */

    public synchronized void cancelAll()
    {
        _logger.debug("cancelling all geofences");

        _geofences.clear();
        _unknownState.clear();
    }

    /**
     * Updates user location period.
     * 
     * @param period
     *            user location period
     */

    public synchronized void updateUserPeriod(final long period)
    {
        _logger.debug("user period was updated");

        _userPeriod = period;
    }

    /**
     * Updates location and checks registered geofence to see if any should fire.
     * 
     * @param location
     *            the latest location identified by the location framework
     */

    public synchronized void updateLocation(final HybridLocation location)
    {
        if (location == null) {
            _logger.debug("no location available for geofencing");

            return;
        }

        // Extrapolated locations are dropped before being stored, so they never become
        // _lastKnownLocation.
        if (location.isExtrapolated()) {
            _logger.debug("discarding extrapolated location");

            return;
        }

        _logger.debug("location was updated");

        _lastKnownLocation = location;

        // Getting a shallow copy of the set to avoid modification during iteration exception

        final Set<GeoFenceHandle> fences = new HashSet<>(_geofences);

        // A copy is needed because updateGeoFence can call cancel, which removes the fence from
        // _geofences.
        for (final GeoFenceHandle fence : fences) {
            updateGeoFence(fence, location);
        }
    }

    /**
     * Clears the last known location.
     */

    public synchronized void clearLastLocation()
    {
        _lastKnownLocation = null;
    }

    /**
     * Returns length of maximum time interval to use before next search.
     * 
     * @param now
     *            the Timer to use for subtracting the age of last known location
     * @return The length of maximum time interval to use before next search.
     */

    public synchronized long getTimeBetweenSearches(final Timer now)
    {
        // && binds tighter than ||, so this branch runs when a location is known and every fence
        // is initialized, or when no fences exist. With no fences, closestFence returns null, so
        // _lastKnownLocation is never dereferenced.
        if (_lastKnownLocation != null && initialized() || _geofences.isEmpty()) {
            final GeoFenceHandle handle = closestFence();

            if (handle == null) {
                _logger.debug("no non-triggered geofences exist");

                return Long.MAX_VALUE;
            }

            if (!isTriggerable(handle, now)) {
                /*
                 * Not in any geofence but the handle has the _closest_ geofence, so time between
                 * scans is the scan period for that geofence.
                 */

                _logger.debug("closest geofence is not triggerable, so using its period");

                return extractPeriod(handle);
            }

            /*
             * In triggerable but maybe there are triggerable geofences with smaller period, so we
             * should go with the lowest period.
             */

            _logger.debug("using smallest period of triggerable geofences");

            // The closest fence passes both filters, so the filtered set is never empty here.
            return extractPeriod(Algorithms.minLast(
                    Algorithms.iterateIf(_geofences,
                            Algorithms.And.apply(Algorithms.Not.apply(new TriggeredPredicate()), new TriggerablePredicate(now))),
                    new PeriodComparator()));
        }

        /*
         * If there's no location yet, use the lowest period of all existing geofences.
         */

        _logger.debug("no last known location when geofences exist");

        // Reached only when fences exist, because an empty set takes the branch above, so
        // Collections.min has elements.
        return extractPeriod(Collections.min(_geofences, new PeriodComparator()));
    }

    /**
     * Returns length of time interval before location is needed for geofencing.
     * 
     * @param now
     *            the Timer to use for subtracting the age of last known location
     * @return The length of maximum time interval to use before next location is needed.
     */

    public synchronized long getTimeUntilLocationNeeded(final Timer now)
    {
        if (_lastKnownLocation != null && initialized() || _geofences.isEmpty()) {
            final GeoFenceHandle handle = closestFence();

            if (handle == null) {
                return Long.MAX_VALUE;
            }

            return extractTimeToReach(handle, now);
        } else {
            /*
             * A location is needed right away, so return zero.
             */

            return 0L;
        }
    }

    /**
     * Returns a time interval to next geofence-affecting change taking place.
     * 
     * @param now
     *            the Timer to use for subtracting the age of last known location
     * @return The length of maximum time interval to use before next geofence affecting change.
     */

    public synchronized long getTimeToNextChange(final Timer now)
    {
        if (_lastKnownLocation != null && initialized()) {
            /*
             * Want to pick closest from non-triggerable geofences.
             */

            final List<GeoFenceHandle> matches = Algorithms
                    .createList(Algorithms.iterateIf(_geofences, Algorithms.Not.apply(new TriggerablePredicate(now))));

            if (matches.isEmpty()) {
                _logger.debug("no non-triggerable geofences exist, so using max time to next change");

                return Long.MAX_VALUE;
            }

            // The candidates are fences whose time to reach has not yet elapsed.
            final long result = extractTimeToReach(Collections.min(matches, new TimeToReachComparator()), now);

            if (_logger.isDebugEnabled()) {
                _logger.debug("time to next change is " + result);
            }

            return result;
        }

        _logger.debug("no last known location, so using max time to next change");

        /*
         * If there's no location yet, we have no way of knowing when the next change will happen,
         * so just search for the max time.
         */

        return Long.MAX_VALUE;
    }

    /**
     * Returns current number of geo-fences.
     * 
     * @return the current number of geo-fences registered with GeoFencing module
     */

    public synchronized int getNumGeoFences()
    {
        return _geofences.size();
    }

    private GeoFenceHandle closestFence()
    {
        final List<GeoFenceHandle> matches = Algorithms
                .createList(Algorithms.iterateIf(_geofences, Algorithms.Not.apply(new TriggeredPredicate())));

        // Triggered fences are excluded. Returns null when all fences are triggered or none exist.
        return matches.isEmpty() ? null : Collections.min(matches, new TimeToReachComparator());
    }

    private void updateGeoFence(final GeoFenceHandle handle, final HybridLocation location)
    {
        final boolean isDebugEnabled = _logger.isDebugEnabled();
        final WPSGeoFence geofence = handle.getGeofence();
        // Both flags are read before handle.updateLocation so that state transitions can be
        // detected.
        final boolean oldIsInitialized = handle.isInitialized();
        final boolean oldIsTriggered = handle.isTriggered();

        handle.updateLocation(location);

        // A fence's first initialization never fires the callback, even if it starts out
        // triggered. Only an initialized fence going from not triggered to triggered fires.
        if (!oldIsInitialized) {
            if (!handle.isInitialized()) {
                if (isDebugEnabled) {
                    _logger.debug("geofence is still not initialized");
                }
            } else {
                if (isDebugEnabled) {
                    _logger.debug(
                            "geofence is initialized to " + (handle.isTriggered() ? "triggered" : "not triggered"));
                }

                _unknownState.remove(handle);
            }

            return;
        }

        assert !_unknownState.contains(handle);
        assert handle.isInitialized();

        if (!handle.isTriggered()) {
            if (isDebugEnabled) {
                if (oldIsTriggered) {
                    _logger.debug("geofence " + geofence + " became not triggered");
                } else {
                    _logger.debug("geofence " + geofence + " is still not triggered");
                }
            }

            return;
        }

        if (oldIsTriggered) {
            if (isDebugEnabled) {
                _logger.debug("geofence " + geofence + " already triggered");
            }

            return;
        }

        if (_logger.isInfoEnabled()) {
            _logger.info("triggering geofence " + geofence);
        }

        try {
            // Both a WPS_STOP result and any Throwable from the callback cancel the fence.
            // updateLocation loops over a copy, so this removal does not disturb that loop.
            if (handle.getCallback().handleGeoFence(geofence, location) == WPSContinuation.WPS_STOP) {
                _logger.debug("user callback returned WPS_STOP for geofence " + geofence);

                cancel(handle);
            }
        } catch (final Throwable t) {
            _logger.debug("user callback failed with exception", t);

            cancel(handle);
        }
    }

    private boolean initialized()
    {
        return _unknownState.isEmpty();
    }

    private long extractPeriod(final GeoFenceHandle handle)
    {
        // A fence period of 0 falls back to the user period. With period 0 and user period 60000,
        // the result is 60000.
        if (_userPeriod <= 0) {
            throw new IllegalStateException("user period must be greater than zero");
        }

        final long period = handle.getGeofence().getPeriod();

        return period == 0 ? _userPeriod : period;
    }

    private long extractTimeToReach(final GeoFenceHandle handle, final Timer now)
    {
        // With time to reach 120000 and a location age of 50000 at now, this gives 70000. The
        // result goes negative once the location is older than the time to reach.
        return handle.getTimeToReach() - _lastKnownLocation.getAge().getElapsed(now);
    }

    private boolean isTriggerable(final GeoFenceHandle handle, final Timer now)
    {
        // Zero or negative means the fence may already have been reached since the last location.
        return extractTimeToReach(handle, now) <= 0;
    }

    private static class TriggeredPredicate implements Predicate<GeoFenceHandle>
    {

        @Override
        public boolean eval(final GeoFenceHandle handle)
        {
            return handle.isTriggered();
        }
    }

    private class TriggerablePredicate implements Predicate<GeoFenceHandle>
    {
        private final Timer __now;

        TriggerablePredicate(final Timer now)
        {
            __now = now;
        }

        @Override
        public boolean eval(final GeoFenceHandle handle)
        {
            return isTriggerable(handle, __now);
        }
    }

    private class PeriodComparator extends AbstractExtractorComparator<GeoFenceHandle, Long>
    {

        @Override
        public Long extract(final GeoFenceHandle handle)
        {
            return extractPeriod(handle);
        }
    }

    private class TimeToReachComparator extends AbstractExtractorComparator<GeoFenceHandle, ComparablePair<Long, Long>>
    {

        @Override
        public ComparablePair<Long, Long> extract(final GeoFenceHandle handle)
        {
            // The key includes the effective period, so ordering fences throws
            // IllegalStateException until a positive user period is set.
            return ComparablePair.create(Long.valueOf(handle.getTimeToReach()), Long.valueOf(extractPeriod(handle)));
        }
    }

    private final Logger _logger;

    private final Set<GeoFenceHandle> _geofences;
    /**
     * Holds registered handles whose placement is not yet known, always a subset of _geofences.
     */
    private final Set<GeoFenceHandle> _unknownState;
    private HybridLocation _lastKnownLocation;
    private long _userPeriod;

    /**
     * Creates GeoFencing instance.
     */

    private GeoFencing()
    {
        super();

        _logger = Logger.getLogger(GeoFencing.class);

        _geofences = new HashSet<>();
        _unknownState = new HashSet<>();
        _lastKnownLocation = null;
        // -1 marks the user period as unset, and extractPeriod rejects it.
        _userPeriod = -1;
    }
}
