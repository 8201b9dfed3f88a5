/*
 * Counts satellites from GPS status events and reports the counts to a single Listener.
 * startListening registers this object with the LocationManager on the AndroidExecutor thread and
 * waits up to two seconds for the result. stopListening removes the registration again.
 * Satellite-status events are counted only while _listening is set, and the flag and the counting
 * are both serialised by this object's monitor.
 */
package com.fenbetia.spi.locationprovider;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.wps.Tunables;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GpsStatusListener implements GpsStatus.Listener {
  /**
   * Receives the counts from each satellite-status event; satsInUse never exceeds satsInView
   * because both come from the same pass, and a satellite is counted in use only when it is also
   * counted in view.
   */
  public interface Listener {
    void onSatelliteStatusChanged(int satsInUse, int satsInView);
  }

  public GpsStatusListener(final LocationManager locationManager, final Listener listener) {
    _locationManager = locationManager;
    _listener = listener;
  }

  /**
   * Returns true at once when already registered. Otherwise addGpsStatusListener runs as a
   * Callable on the AndroidExecutor thread while this thread blocks on its Future, so its boolean
   * becomes the new _listening value. A timeout, interruption or failure leaves _listening false
   * and queues a removal in case the registration still runs later.
   */
  public synchronized boolean startListening() {
    if (_listening) {
      return true;
    }

    try {
      // the listener is added on the Android executor thread
      final Future<Boolean> future = AndroidExecutor.submit(new Callable<Boolean>() {
        public Boolean call() throws Exception {
          return _locationManager.addGpsStatusListener(GpsStatusListener.this);
        }
      });

      // Waits at most two seconds; on expiry get throws TimeoutException, which the catch below
      // handles.
      _listening = future.get(2, TimeUnit.SECONDS);

      if (_listening) {
        _logger.debug("added gps status (satellite) listener");
      } else {
        _logger.warn("couldn't add gps status listener (returned false)");
      }
    } catch (final Throwable t) {
      _logger.warn("couldn't add gps status listener", t);

      // a registration still pending on the executor thread runs before this removal
      try {
        AndroidExecutor.submit(new Callable<Boolean>() {
          public Boolean call() throws Exception {
            _locationManager.removeGpsStatusListener(GpsStatusListener.this);
            return true;
          }
        });
      } catch (final Throwable t2) {
        _logger.warn("couldn't remove gps status listener", t2);
      }
    }

    return _listening;
  }

  /**
   * Does nothing unless a registration succeeded. The flag is cleared even when removal throws, so
   * a later startListening will try to register again.
   */
  public synchronized void stopListening() {
    if (!_listening) {
      return;
    }

    try {
      _locationManager.removeGpsStatusListener(GpsStatusListener.this);
      _logger.debug("removed gps status (satellite) listener");
    } catch (final Throwable t) {
      _logger.warn("couldn't remove gps status listener", t);
    }

    _listening = false;
  }

  /**
   * Called for every GPS status event; only satellite-status events are counted, and only while
   * registered.
   */
  public void onGpsStatusChanged(final int event) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("onGpsStatusChanged(" + event + ')');
    }

    synchronized (this) {
      // currently, we only care about this particular event

      if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
        if (!_listening) {
          _logger.debug("not listening for updates");
          return;
        }

        LocationManager locationManager = _locationManager;

        if (locationManager == null) {
          _logger.debug("no LocationManager instance available");
          return;
        }

        // Example: three satellites with PRN 0, two of them used, leave hasPrn false and report
        // the totals 2/3. If any satellite has a PRN above zero, only satellites whose PRN lies in
        // the GPS range are reported.
        int gpsSatsInUse = 0, gpsSatsInView = 0, totalSatsInUse = 0, totalSatsInView = 0;
        boolean hasPrn = false;

        for (final GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()) {
          final int prn = satellite.getPrn();
          hasPrn |= (prn > 0);

          // Both bounds are inclusive.
          if (GPS_PRN_MIN <= prn && prn <= GPS_PRN_MAX) {
            gpsSatsInView++;

            if (satellite.usedInFix()) {
              gpsSatsInUse++;
            }
          }

          totalSatsInView++;

          if (satellite.usedInFix()) {
            totalSatsInUse++;
          }
        }

        if (_logger.isDebugEnabled()) {
          _logger.debug("satellite count is now " + gpsSatsInUse + '/' + gpsSatsInView + " of total "
              + totalSatsInUse + "/" + totalSatsInView);
        }

        if (hasPrn) {
          // we were able to get the PRN - we'll talk about GPS satellites only

          _listener.onSatelliteStatusChanged(gpsSatsInUse, gpsSatsInView);
        } else {
          // we couldn't get PRN for some reason - we don't know which satellite system is used,
          // so we'll use counts over all satellites, GPS and others, like GLONASS

          _listener.onSatelliteStatusChanged(totalSatsInUse, totalSatsInView);
        }
      }
    }
  }

  /**
   * Inclusive PRN range that counts as GPS, read from Tunables once when the class loads.
   */
  private static final int GPS_PRN_MIN, GPS_PRN_MAX;

  static {
    GPS_PRN_MIN = Tunables.getGpsPrnMin();
    GPS_PRN_MAX = Tunables.getGpsPrnMax();
  }

  private final Logger _logger = Logger.getLogger(GpsStatusListener.class);
  private final LocationManager _locationManager;
  private final Listener _listener;
  /**
   * True only after addGpsStatusListener returned true and until stopListening; read and written
   * under this object's monitor.
   */
  private boolean _listening;
}
