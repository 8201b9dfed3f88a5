/*
 * Provides GPS and NETWORK locations from the Android LocationManager. startTracking requests
 * updates with the given period. It goes through a LocationRequest carrying the environment's
 * WorkSource when LocationRequestFactory and the reflected requestLocationUpdates overload exist,
 * and through the plain API otherwise; powerSaving swaps a GPS request for the passive provider.
 * Updates arrive in LocationEventListener, which filters them and, for GPS, pairs each location
 * with the satellite count that GpsStatusListener delivers to onSatelliteStatusChanged. When no
 * recent count exists, a new location is held for up to 200 ms. Location and satellite state is
 * guarded by this object's monitor.
 */
package com.fenbetia.spi.locationprovider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.WorkSource;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.utils.AndroidLocationUtils;
import com.fenbetia.spi.utils.ReflectionUtils;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.HybridLocation;

final class LocationProviderImpl extends LocationProvider implements GpsStatusListener.Listener {
  /**
   * Maps GPS to "gps" and NETWORK to "network" and rejects any other name. A provider present in
   * getAllProviders but missing from getProviders(false) is reported as a permission problem; one
   * missing from both is reported as unavailable.
   */
  LocationProviderImpl(final Environment environment, final String provider)
      throws LocationProviderNotAvailableException {
    _environment = (AndroidEnvironment) environment;
    _context = ((AndroidEnvironment) environment).getContext();
    // we use _trackingPeriod == -1L as the default state for calculations
    _trackingPeriod = -1L;
    _isPowerSavingMode = false;

    if (GPS.equals(provider)) {
      _type = "gps";
    } else if (NETWORK.equals(provider)) {
      _type = "network";
    } else {
      throw new LocationProviderNotAvailableException("no " + provider + " provider available");
    }

    _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

    if (_locationManager == null) {
      throw new LocationProviderNotAvailableException("location not found");
    }

    if ("gps".equals(_type)) {
      _gpsStatusListener = new GpsStatusListener(_locationManager, this);
    } else {
      _gpsStatusListener = null;
    }

    _locationListener = new LocationEventListener();

    if (!_locationManager.getProviders(false).contains(_type)) {
      if (_locationManager.getAllProviders().contains(_type)) {
        throw new LocationProviderNotAvailableException(
            "activity doesn't have permission to use provider " + _type);
      }

      throw new LocationProviderNotAvailableException("no " + _type + " provider available");
    }

    // the factory is null when LocationRequest is not available
    _requestFactory = LocationRequestFactory.newInstance();

    // Null whenever the factory is null, which makes requestLocationUpdates always use the plain
    // overload.
    _requestLocationWithWorkSource =
        _requestFactory != null ? new ReflectionUtils.MethodWrapper<Void>(_logger, LocationManager.class,
            "requestLocationUpdates", _requestFactory.getLocationRequestClass(),
            LocationListener.class, Looper.class) : null;
  }

  @Override
  public LocationProvider clone(final Environment environment, final String provider)
      throws LocationProviderNotAvailableException {
    return new LocationProviderImpl(environment, provider);
  }

  public synchronized HybridLocation getLastLocation() {
    if (_location == null) {
      return null;
    }

    return _location.clone();
  }

  /**
   * Rejects negative periods and skips a period equal to the current one, e.g. a second
   * startTracking(1000) returns at once. Otherwise the old request is dropped first. If the new
   * request throws, _trackingPeriod stays at -1, so isTracking reports false.
   */
  public void startTracking(final long period) {
    if (period < 0) {
      throw new IllegalArgumentException("invalid period: " + period);
    }

    if (period == _trackingPeriod) {
      _logger.debug("tracking period was not changed");
      return;
    }

    stopTracking();

    try {
      requestLocationUpdates(_type, period);
      _trackingPeriod = period;
    } catch (final Throwable t) {
      _logger.info("couldn't get location updates for provider " + _type, t);
    }
  }

  /**
   * Only a GPS provider on a device with a passive provider switches. The current request is
   * stopped, which also clears the stored location, and a passive request with period 0 replaces
   * it. _trackingPeriod stays -1 in this mode, so isTracking is false while power saving;
   * stopTracking or startTracking leaves the mode. Returns true when the mode is already or now
   * active.
   */
  @Override
  public boolean powerSaving() {
    if (_isPowerSavingMode) {
      return true;
    }

    if ("gps".equals(_type) && _locationManager.getProvider(PASSIVE_PROVIDER) != null) {
      try {
        stopTracking();

        _logger.debug("switching to power saving mode");

        requestLocationUpdates(PASSIVE_PROVIDER, 0);

        _isPowerSavingMode = true;
      } catch (final Throwable t) {
        _logger.debug("couldn't switch to power saving mode", t);
      }
    }

    return _isPowerSavingMode;
  }

  public boolean isTracking() {
    return (_trackingPeriod > -1L);
  }

  /**
   * Runs when tracking or in power-saving mode. It unregisters the satellite and location
   * listeners first, then resets all tracking state under the lock, so a location still waiting
   * for a satellite count is discarded.
   */
  public void stopTracking() {
    if (!_isPowerSavingMode && !isTracking()) {
      return;
    }

    if ("gps".equals(_type)) {
      _gpsStatusListener.stopListening();
    }

    try {
      _locationManager.removeUpdates(_locationListener);

      if (_logger.isDebugEnabled()) {
        _logger.debug("stopped tracking " + _type + " with period " + _trackingPeriod);
      }
    } catch (final Throwable t) {
      _logger.warn("couldn't remove updates", t);
    }

    synchronized (this) {
      _trackingPeriod = -1L;

      _location = null;
      _locationNoSat = null;
      _satsInUse = 0;
      _satsInUseAge = null;

      _isPowerSavingMode = false;
    }
  }

  @Override
  public String toString() {
    return "[Android LocationProviderImpl(" + _type + ")]";
  }

  /**
   * Throws whatever the plain requestLocationUpdates throws; callers catch it. The WorkSource path
   * is taken only when all of these hold: the environment has a WorkSource, the reflected overload
   * exists, the factory builds a request, and result.first is true. Any miss falls back to the
   * plain call with minimum distance 0. Both paths deliver callbacks on the AndroidExecutor
   * looper.
   */
  private void requestLocationUpdates(final String provider, final long period) throws Throwable {
    final WorkSource workSource = _environment.getWorkSource();

    if (workSource != null && _requestLocationWithWorkSource != null) {
      final Object request = _requestFactory.getLocationRequest(provider, period, workSource);

      if (request != null) {
        if (_logger.isDebugEnabled()) {
          _logger.debug("requestLocationUpdates(" + request + ", " + workSource + ")");
        }

        final Pair<Boolean, Void> result =
            _requestLocationWithWorkSource.invoke(_locationManager, request, _locationListener,
                AndroidExecutor.getLooper());

        if (result.first.booleanValue()) {
          requestLocationUpdatesAux(provider, period);

          return;
        }
      }
    }

    // worksource-based request is not supported - do a regular location request

    _locationManager.requestLocationUpdates(provider, period, 0.0f, _locationListener,
        AndroidExecutor.getLooper());

    requestLocationUpdatesAux(provider, period);
  }

  /**
   * Starts satellite counting for a GPS provider after either request path, including the passive
   * request of power-saving mode.
   */
  private void requestLocationUpdatesAux(final String provider, final long period) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("started tracking " + provider + " with period " + period + " instead of "
          + _trackingPeriod);
    }

    if ("gps".equals(_type)) {
      _gpsStatusListener.startListening();
    }
  }

  //
  // GpsStatusListener.Listener implementation
  //

  public synchronized void onSatelliteStatusChanged(final int satsInUse, final int satsInView) {
    // Records the latest count and its time for locations arriving within the next 200 ms. A held
    // location is published with this count when it is at most GPS_SAT_UPDATE_FUDGE old. For
    // example, held 150 ms it is published; held 250 ms only a warning is logged, and the location
    // stays held until the next location update discards it.
    final Timer now = Timer.getInstance();

    _satsInUse = satsInUse;
    _satsInUseAge = now;

    if (_locationNoSat != null) {
      final long elapsed = _locationNoSat.getAge().getElapsed(now);

      if (_logger.isDebugEnabled()) {
        _logger.debug("got a satellite update in " + elapsed + "ms after gps fix");
      }

      if (elapsed <= GPS_SAT_UPDATE_FUDGE) {
        _location = _locationNoSat;
        _location.setSatellites(_satsInUse);

        event();

        _locationNoSat = null;
      } else {
        _logger.warn("satellite update came too late");
      }
    }
  }

  /**
   * Receives updates on the executor looper and makes each accepted one the stored location,
   * calling event() for it.
   */
  private final class LocationEventListener implements LocationListener {
    public void onLocationChanged(final Location providerLocation) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("onLocationChanged(" + _type + "," + providerLocation + ")");
      }

      // we disregard valid but artificial 0, 0 locations

      if (providerLocation == null
          || (providerLocation.getLatitude() == 0 && providerLocation.getLongitude() == 0)) {
        _logger.debug("ignoring invalid location");
        return;
      }

      // mock locations are ignored

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && providerLocation.isFromMockProvider()) {
        _logger.debug("ignoring location from mock provider");
        return;
      }

      synchronized (LocationProviderImpl.this) {
        final HybridLocation xpsLocation =
            AndroidLocationUtils.androidToXPSLocation(providerLocation);

        if (xpsLocation.hasTime() && _location != null && _location.hasTime()
            && _location.getTime() == xpsLocation.getTime()) {
          // this is a cached location - we don't want to report it back to the client

          _logger.debug("ignoring cached location");
          return;
        }

        xpsLocation.setAge(Timer.getInstance());

        if ("gps".equals(_type)) {
          // ensure we're not receiving unsolicited network fix in the power saving mode
          if (_isPowerSavingMode && !"gps".equals(providerLocation.getProvider())) {
            _logger.debug("ignoring non-gps location in power saving mode");
            return;
          }

          // we're only doing fancy processing for gps; for others we just
          // fall through and update our location with it

          final Timer now = Timer.getInstance();

          // Example with period 1000: a location arriving when the stored one is 2500 ms old, with
          // no satellite count in the last 200 ms, is held in _locationNoSat and not published. In
          // power-saving mode the period is -1, so the age limit is -2 and any stored location
          // counts as old. A recent count, or a stored location younger than twice the period,
          // lets the location through at once with _satsInUse.
          if (_gpsStatusListener != null) {
            // track the number of satellites used in the fix

            if (_locationNoSat == null) {
              // we have a location update, but we don't know the satellite number for the fix yet
              // - we'll wait for up to GPS_SAT_UPDATE_FUDGE ms for "satellite status changed"
              // callback and associate that deadline with this new location

              if ((_location == null
                  || (_location.getAge().getElapsed(now) > (2 * _trackingPeriod)))
                  && (_satsInUseAge == null || _satsInUseAge.getElapsed(now) > GPS_SAT_UPDATE_FUDGE)) {
                // we've got a potential first location fix or a long pause in our fixes, so we'll
                // wait for the sat update to come in

                _logger
                    .debug("will wait for a satellite update after acquiring gps fix");

                // The count is reset so only a satellite update after this location can supply its
                // satellites.
                _locationNoSat = xpsLocation;
                _satsInUse = 0;
                _satsInUseAge = null;
                return;
              }
            } else {
              _logger
                  .warn("timed out waiting for a satellite update for the first gps fix");

              // The held location is dropped unpublished, and this newer one proceeds with the
              // last known count.
              _locationNoSat = null;
            }

            xpsLocation.setSatellites(_satsInUse);
          }

          // a GPS fix with 0 satellites is ignored shortly after a fix with satellites

          if (xpsLocation.getSatellites() == 0 && _location != null && _location.getSatellites() > 0
              && _location.getAge().getElapsed(now) < 2000L) {
            _logger.debug("ignoring 0-sat fix");
            return;
          }
        }

        // Non-GPS providers reach this point directly after the duplicate-time check.
        _location = xpsLocation;

        event();
      }
    }

    /**
     * The three remaining callbacks only log.
     */
    public void onProviderDisabled(final String provider) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("onProviderDisabled(" + provider + ")");
      }
    }

    public void onProviderEnabled(final String provider) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("onProviderEnabled(" + provider + ")");
      }
    }

    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("onStatusChanged(" + provider + "," + status + "," + extras + ")");
      }
    }
  }

  private final Logger _logger = Logger.getLogger(LocationProviderImpl.class);
  private final AndroidEnvironment _environment;
  private final Context _context;
  private final LocationManager _locationManager;
  private final LocationEventListener _locationListener;
  private final GpsStatusListener _gpsStatusListener;
  private final LocationRequestFactory _requestFactory;
  private final ReflectionUtils.MethodWrapper<Void> _requestLocationWithWorkSource;
  private final String _type;
  /**
   * -1 while not tracking, including power-saving mode; otherwise the period last requested
   * successfully.
   */
  private long _trackingPeriod;
  private HybridLocation _location;
  /**
   * GPS location held until a satellite count arrives or the next location replaces it.
   */
  private HybridLocation _locationNoSat;
  private int _satsInUse;
  /**
   * Time of the last satellite count; null until one arrives and after each reset.
   */
  private Timer _satsInUseAge;
  private boolean _isPowerSavingMode;

  private static final String PASSIVE_PROVIDER = "passive";
  /**
   * Milliseconds a satellite count may trail a held location and still be attached to it.
   */
  private static final long GPS_SAT_UPDATE_FUDGE = 200;
}
