package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.GeoMath;

/**
 * While the user is stationary, holds a cached fix and decides for each new fix whether to report
 * it or the cached one. Startup mode treats an unknown stationary state as stationary for up to
 * STARTUP_MODE_TIME after a gap in fixes.
 */
class StationarySmoothing {

  HybridLocation smoothLocation(Boolean isStationary, HybridLocation location) {
    if (location == null) {
      _logger.debug("got no location");

      // A missing fix drops the cache but keeps _lastLocationTimer, so the gap is still measured
      // from the last real fix.
      _lastLocation = null;

      return location;
    }

    final Timer locationTimer = location.getAge();

    final HybridLocation result = smoothLocation(isStationary, location, locationTimer);

    // Set only after smoothing, so checkStartupMode sees the previous fix's time rather than this
    // one's.
    _lastLocationTimer = locationTimer;

    return result;
  }

  // returns a location that might be either the same object as the parameter given,
  // or a different location object.
  private HybridLocation smoothLocation(
      Boolean isStationary, HybridLocation location, Timer now) {
    assert location != null;

    // HPE should always be set
    assert location.hasHPE();

    if (isStationary != null) {
      // we got a known value
      if (isInStartupMode()) {
        _logger.debug("got known stationary value");

        // A known value ends startup mode at once. It is re-entered only through checkStartupMode
        // after a later unknown value.
        leaveStartupMode();
      }
    } else {
      // we got an unknown value, so pretend that we have
      // a stationary state while in startup mode
      _logger.debug("stationary value is unknown");

      if (checkStartupMode(now)) {
        _logger.debug("considering unknown as stationary in startup mode");

        isStationary = true;

        // Discard previous location if it is too old.
        if (_lastLocation != null && (_lastLocation.getAge().getElapsed(now) >= STARTUP_MODE_TIME)) {
          _logger.debug("discarding last location since it is too old");

          _lastLocation = null;
        }
      } else {
        _logger.debug("not in startup mode");

        _lastLocation = null;

        return location;
      }
    }

    // do nothing if not stationary
    if (!isStationary) {
      _logger.debug("not stationary");

      _lastLocation = null;

      return location;
    }

    // store this location
    if (_lastLocation == null) {
      _logger.debug("got first stationary location");

      _lastLocation = location.clone();

      return location;
    }

    // if both the new & cached locations are GPS, keep only the new one
    if (location.isGPS() && _lastLocation.isGPS()) {
      _logger.debug("both new and cached are GPS locations");

      _lastLocation = location.clone();

      return location;
    }

    // detect whether there's an overlap between the new & cached locations
    final int lastHPE = _lastLocation.getHPE();
    final int newHPE = location.getHPE();

    final double distance = GeoMath.distance(_lastLocation, location);

    // The fixes overlap when their HPE circles touch or intersect. Example: HPEs of 30 and 50
    // overlap at any distance up to 80.
    if (distance <= lastHPE + newHPE) {
      _logger.debug("new location overlaps the cached one");

      // The larger cell count is kept on both the cache and the result.
      final int nCell = Math.max(location.getNCell(), _lastLocation.getNCell());

      // there is an overlap.
      //
      // if our last location is old enough, it no longer has more accuracy,
      // so go with the new location in that case.
      //
      // if new location has lower HPE, prefer that one.

      final HybridLocation result;
      if (newHPE < lastHPE) {
        result = _lastLocation = location.clone();

        _logger.info("reporting new location because smaller HPE");
      } else if (distance + lastHPE > newHPE
          && _lastLocation.getAge().getElapsed(now) >= MAX_CARRYOVER_TIME) {
        result = _lastLocation = location.clone();

        _logger.info("reporting new location because previous location is too old");
      } else {
        // keep the cached location, only taking over the new speed
        if (location.hasSpeed()) {
          _lastLocation.setSpeed(location.getSpeed());
        }

        // The result gets the new fix's age and time while the cache keeps its own age, so
        // MAX_CARRYOVER_TIME can still expire the cache.
        result = _lastLocation.clone();

        // its age is somewhere in the past, but we return the new one
        result.setAge(location.getAge());

        // same for the time
        result.setTime(location.getTime());

        _logger.info("reporting cached location as new");
      }

      _lastLocation.setNCell(nCell);
      result.setNCell(nCell);

      return result;
    }

    _logger.debug("new location doesn't overlap the cached one");

    // there's no overlap. take the new location if the cached one is too old,
    // otherwise prefer the location with satellites, then cells, then more APs.

    final boolean isInfoEnabled = _logger.isInfoEnabled();

    final long lastLocationAge = _lastLocation.getAge().getElapsed(now);

    // Preference order: cache age, then satellites, then cells, then 3 or more APs, then more APs.
    // At each level the new fix is checked first, so it wins when both qualify.
    if (lastLocationAge >= MAX_CARRYOVER_TIME) {
      if (isInfoEnabled) {
        _logger.info("reporting new location (" + lastLocationAge + " ms old)");
      }

      _lastLocation = location.clone();

      // From here on the cache object itself is returned, not a copy, so callers must not modify
      // it.
      return _lastLocation;
    }

    if (location.getSatellites() >= 1) {
      if (isInfoEnabled) {
        _logger.info("reporting new location (with " + location.getSatellites() + " sats)");
      }

      _lastLocation = location.clone();

      return _lastLocation;
    }

    if (_lastLocation.getSatellites() >= 1) {
      if (isInfoEnabled) {
        _logger.info("reporting previous location (with " + _lastLocation.getSatellites() + " sats)");
      }

      return _lastLocation;
    }

    // try to pick a location with cells
    if (location.getNCell() >= 1) {
      if (isInfoEnabled) {
        _logger.info("reporting new location ( with " + location.getNCell() + " cells)");
      }

      _lastLocation = location.clone();

      return _lastLocation;
    }

    if (_lastLocation.getNCell() >= 1) {
      if (isInfoEnabled) {
        _logger.info("reporting previous location (with " + _lastLocation.getNCell() + " cells)");
      }

      return _lastLocation;
    }

    if (location.getNAP() >= 3) {
      if (isInfoEnabled) {
        _logger.info("reporting new location (with " + location.getNAP() + " aps)");
      }

      _lastLocation = location.clone();

      return _lastLocation;
    }

    if (_lastLocation.getNAP() >= 3) {
      if (isInfoEnabled) {
        _logger.info("reporting previous location (with " + _lastLocation.getNAP() + " aps)");
      }

      return _lastLocation;
    }

    // With equal AP counts the cached fix is kept.
    if (location.getNAP() > _lastLocation.getNAP()) {
      if (isInfoEnabled) {
        _logger.info("reporting new location (with " + location.getNAP() + " aps)");
      }

      _lastLocation = location.clone();

      return _lastLocation;
    }

    if (isInfoEnabled) {
      _logger.info("reporting previous location (with " + _lastLocation.getNAP() + " aps)");
    }

    return _lastLocation;
  }

  /**
   * After this, the next unknown value enters startup mode because no last-fix time remains.
   */
  public void clear() {
    _lastLocation = null;
    _startingUpTimer = null;
    _lastLocationTimer = null;
  }

  private boolean isInStartupMode() {
    return _startingUpTimer != null;
  }

  private void enterStartupMode(Timer now) {
    _logger.debug("entering startup mode");

    _startingUpTimer = now;
  }

  private void leaveStartupMode() {
    _logger.debug("leaving startup mode");

    _startingUpTimer = null;
  }

  /**
   * Expires startup mode after STARTUP_MODE_TIME, then re-enters it when the last fix is at least
   * that old or never existed, restarting the window at now. Returns whether an unknown value
   * counts as stationary.
   */
  private boolean checkStartupMode(Timer now) {
    if (isInStartupMode() && _startingUpTimer.getElapsed(now) >= STARTUP_MODE_TIME) {
      // startup mode is expired
      _logger.debug("startup mode expired");

      leaveStartupMode();
    }

    if (!isInStartupMode()
        && (_lastLocationTimer == null
            || _lastLocationTimer.getElapsed(now) >= STARTUP_MODE_TIME)) {
      // the last location was too long ago (or just plain never existed)
      _logger.debug("last location was too long ago (or never)");

      enterStartupMode(now);
    }

    return isInStartupMode();
  }

  private HybridLocation _lastLocation;
  private Timer _lastLocationTimer;
  private Timer _startingUpTimer;

  // if we don't get any locations for this long without knowing if the
  // user is stationary, we don't report unless we get a known stationary
  // value.
  // (in milliseconds)
  private static final long STARTUP_MODE_TIME = 20000;

  // if we're stationary and we have two fixes that don't overlap, we only carry over
  // the old fix if its age is lower than this threshold.
  // (in milliseconds)
  private static final long MAX_CARRYOVER_TIME = 15000;

  private static final Logger _logger = Logger.getLogger(StationarySmoothing.class);
}
