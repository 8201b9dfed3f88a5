package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedAccessPoint;
import com.fenbetia.wps.local.LocatedCellTower;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The local XPS algorithm. It computes a Wi-Fi fix with WPSAlgorithm, chooses between it and the
 * latest GPS fix, smooths the chosen fix against history and holds it steady while stationary. In
 * tracking mode every call also feeds the tracking power manager. Cells are not used here; the
 * cell-only path is CellAlgorithm.
 */
final class XPSSwitchingAlgorithm extends LocationDeterminationAlgorithm {
  XPSSwitchingAlgorithm(TrackingPowerManager trackingPowerManager, PowerManager powerManager) {
    super();
    _trackingPowerManager = trackingPowerManager;
    _powerManager = powerManager;
    clear(true);
  }

  @Override
  public Pair<WPSReturnCode, HybridLocation> calculateLocation(List<ScannedAccessPoint> scannedAPs, LocatedAPCollection locatedAPs, Collection<ScannedCellTower> scannedCells, Collection<LocatedCellTower> locatedCells, HybridLocation latestGpsLocation, List<AccelerometerAdapter.Acceleration> acceleration, boolean trackingMode, Timer timerNow) {
    _locationHistory.age(timerNow);

    // WPSAlgorithm needs MAC-sorted lists and edits them in place, so it gets sorted copies.
    final List<ScannedAccessPoint> sAPs = new ArrayList<ScannedAccessPoint>(scannedAPs);
    Collections.sort(sAPs, HasMAC.COMPARATOR);
    _scanObservation.update(sAPs, acceleration, timerNow, null);

    final Pair<WPSReturnCode, HybridLocation> wps = _wpsAlgorithm.calculateLocation(_lastRemoteLocation, sAPs, mergeLocatedAPs(locatedAPs), timerNow, !trackingMode);
    final HybridLocation wpsLocation = wps.second;
    final HybridLocation gpsLocation = updateGps(latestGpsLocation, timerNow);
    final boolean gpsChosen = isGpsChosen(wpsLocation, gpsLocation, timerNow);
    // null means the stationary state is not known yet.
    final Boolean isStationary = _scanObservation.hasStationary() ? Boolean.valueOf(_scanObservation.isStationary()) : null;

    if (_logger.isDebugEnabled()) {
      _logger.debug("wps: " + wpsLocation + ", gps: " + gpsLocation + ", gps chosen: " + gpsChosen);
    }

    // The tracking power manager decides only while the power manager is in tracking mode.
    if (_powerManager.isTrackingMode()) {
      _trackingPowerManager.updateState(wpsLocation, gpsLocation, gpsChosen, Boolean.TRUE.equals(isStationary), timerNow);
    }

    final HybridLocation location = gpsChosen ? gpsLocation : wpsLocation;
    if (location == null) {
      // no fix at all: the stationary cache is dropped and the Wi-Fi error goes out
      _stationarySmoothing.smoothLocation(isStationary, null);
      return Pair.create(wps.first, null);
    }

    // StationarySmoothing may return its cached object and the caller edits the result, so a copy
    // goes out.
    final HybridLocation result = _stationarySmoothing.smoothLocation(isStationary, smooth(location, gpsChosen, timerNow));
    return Pair.create(WPSReturnCode.WPS_OK, result.clone());
  }

  /**
   * Keeps an outside (remote) fix with APs as the clustering hint for the next Wi-Fi fix. Null and
   * fixes without APs are ignored.
   */
  @Override
  public void injectLocation(HybridLocation location) {
    if (location != null && location.getNAP() > 0 && location.getAge() != null) {
      _lastRemoteLocation = location.clone();
    }
  }

  /**
   * Rebuilds the Wi-Fi state and history, so tunables changed since take effect. The last GPS fix
   * is dropped only when clearGps is true.
   */
  @Override
  public void clear(boolean clearGps) {
    _scanObservation = new ScanObservation();
    _locationHistory = new LocationHistory(Tunables.getLocationHistoryThreshold());
    _wpsAlgorithm = new WPSAlgorithm(_scanObservation, _locationHistory);
    _smoothingFilter = new SmoothingFilter(_scanObservation, _locationHistory);
    _stationarySmoothing.clear();
    _lastRemoteLocation = null;
    if (clearGps) {
      _lastGpsLocation = null;
    }
  }

  /**
   * As in Tiling: venue APs, then user APs, then public APs, sorted by MAC; the stable sort and
   * unique keep the first of each MAC, so venue beats user beats public.
   */
  private static List<LocatedAccessPoint> mergeLocatedAPs(LocatedAPCollection locatedAPs) {
    final List<LocatedAccessPoint> aps = new ArrayList<LocatedAccessPoint>();
    for (List<LocatedAccessPoint> venueAPs : locatedAPs.getVenueAPs().values()) {
      aps.addAll(venueAPs);
    }
    aps.addAll(locatedAPs.getUserAPs());
    aps.addAll(locatedAPs.getAPs());
    Collections.sort(aps, HasMAC.COMPARATOR);
    Algorithms.unique(aps, HasMAC.COMPARATOR);
    return aps;
  }

  /**
   * Stores a newer GPS fix (with the untrustworthy HPE floor when it reports none) and returns the
   * stored fix while it may be carried over, else null. A fix seeing no satellites counts only if
   * WpsOverZeroSatGps allows it.
   */
  private HybridLocation updateGps(HybridLocation latestGps, Timer now) {
    if (latestGps != null && !latestGps.isNull()
        && (_lastGpsLocation == null || latestGps.getAge().compareTo(_lastGpsLocation.getAge()) < 0)) {
      _lastGpsLocation = latestGps.clone();
      if (!_lastGpsLocation.hasHPE()) {
        _lastGpsLocation.setHPE(Tunables.getUntrustworthyGpsHpeFloor());
      }
    }

    final long carryOver = _powerManager.isTrackingMode() ? Tunables.getTrackingGpsCarryOverThreshold() : Tunables.getGpsCarryOverThreshold();
    if (_lastGpsLocation == null || _lastGpsLocation.getAge().getElapsed(now) >= carryOver) {
      return null;
    }
    if (_lastGpsLocation.getSatellites() == 0 && !Tunables.getWpsOverZeroSatGps()) {
      return null;
    }
    return _lastGpsLocation;
  }

  /**
   * GPS rescues a missing Wi-Fi fix. Against a Wi-Fi fix, a GPS fix seeing no satellites loses;
   * otherwise GPS wins when it is younger than the reuse threshold, when the Wi-Fi fix is older than
   * the relevance threshold, or when its HPE is not larger.
   */
  private static boolean isGpsChosen(HybridLocation wps, HybridLocation gps, Timer now) {
    if (gps == null) {
      return false;
    }
    if (wps == null) {
      return true;
    }
    if (gps.getSatellites() == 0) {
      return false;
    }
    return gps.getAge().getElapsed(now) < Tunables.getGpsReuseThreshold()
        || wps.getAge().getElapsed(now) > Tunables.getWpsRelevanceThreshold()
        || gps.getHPE() <= wps.getHPE();
  }

  /**
   * Returns a smoothed copy of a new fix and adds both to the history. A jump beyond the smoothing
   * jump threshold resets the history; a jump beyond the source's jump threshold, or a last
   * smoothed fix older than the smoothing threshold, skips position smoothing. A fix not newer than
   * the last one is not smoothed again: the same fix gets its last smoothed copy, an older one a
   * plain copy.
   */
  private HybridLocation smooth(HybridLocation location, boolean isGps, Timer now) {
    final HybridLocation lastRaw = _locationHistory.getLastLocation();
    if (lastRaw != null && location.getAge().compareTo(lastRaw.getAge()) >= 0) {
      return lastRaw.getAge().equals(location.getAge()) ? _locationHistory.getLastSmoothedLocation().clone() : location.clone();
    }

    final HybridLocation smoothed = location.clone();
    final HybridLocation last = _locationHistory.getLastSmoothedLocationWithin(now, Tunables.getSmoothingThreshold());
    if (last != null) {
      final double jump = GeoMath.distance(last, location);
      if (jump > Tunables.getSmoothingJumpThreshold()) {
        _logger.debug("resetting smoothing after a jump of " + jump + " m");
        _locationHistory.clear();
        _stationarySmoothing.clear();
      } else if (jump <= (isGps ? Tunables.getGpsJumpThreshold() : Tunables.getWpsJumpThreshold())) {
        _smoothingFilter.smoothPosition(location, smoothed);
      }
    }
    _smoothingFilter.smoothBearing(location, smoothed);
    _smoothingFilter.smoothVelocity(location, smoothed);

    _locationHistory.add(location, smoothed);
    return smoothed;
  }

  private final Logger _logger = Logger.getLogger(XPSSwitchingAlgorithm.class);
  private final TrackingPowerManager _trackingPowerManager;
  private final PowerManager _powerManager;
  private final StationarySmoothing _stationarySmoothing = new StationarySmoothing();
  private ScanObservation _scanObservation;
  private LocationHistory _locationHistory;
  private WPSAlgorithm _wpsAlgorithm;
  private SmoothingFilter _smoothingFilter;
  private HybridLocation _lastRemoteLocation;
  private HybridLocation _lastGpsLocation;
}
