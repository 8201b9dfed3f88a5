/*
 * Smooths the position, bearing and speed of a new HybridLocation and writes the results into
 * smoothedLocation, leaving a field unchanged when there is too little data. Position and bearing
 * are weighted means of the new fix and the history fixes within a window. Each weight comes from
 * the fix's age, passed through a smoothing function, so the weight lists stay index-aligned with
 * the value lists. Speed is first blended with the last smoothed speed, then possibly overridden
 * by the motion class that ScanObservation computed at its last update.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.StatisticMath;

import java.util.ArrayList;
import java.util.List;

final class SmoothingFilter {
  SmoothingFilter(ScanObservation scanObservation, LocationHistory locationHistory) {
    _scanObservation = scanObservation;
    _locationHistory = locationHistory;
  }

  void smoothPosition(HybridLocation location, HybridLocation smoothedLocation) {
    final HybridLocation lastSmoothedLocation = _locationHistory.getLastSmoothedLocation();

    if (lastSmoothedLocation == null) {
      // no history, nothing to smooth.
      return;
    }

    // A last smoothed fix without speed counts as low speed, which picks the stationary filter
    // length and uniform weights.
    final boolean lowSpeed = !lastSmoothedLocation.hasSpeed() || lastSmoothedLocation.isLowSpeed();
    final long maxAge =
        lowSpeed ? Tunables.getGkStationaryFilterLength() : Tunables.getGkFilterLength();

    List<Double> latitudes = new ArrayList<Double>();
    List<Double> longitudes = new ArrayList<Double>();
    List<Double> weights = new ArrayList<Double>();

    final ISmoothingFunc smoothingFunc = lowSpeed ? _averageSmoothing : _positionSmoothing;

    // The window length is converted from milliseconds to seconds to match x in addWeight, which
    // also divides by 1000.
    double length = maxAge / 1000.0;

    // add the estimate, then add values from history and weigh them according to
    // their age
    addPosition(location, length, location.getAge(), smoothingFunc, latitudes, longitudes, weights);

    // Only history fixes within maxAge of the new fix's time take part.
    for (HybridLocation loc : _locationHistory.getLocations(location.getAge(), maxAge)) {
      addPosition(loc, length, location.getAge(), smoothingFunc, latitudes, longitudes, weights);
    }

    // With only the new fix, the mean would just reproduce it.
    if (weights.size() < 2) {
      // not enough samples to smooth
      return;
    }

    // perform smoothing on the new location
    final Double smoothedLatitude = StatisticMath.calcWeightedMean(latitudes, weights);
    final Double smoothedLongitude = StatisticMath.calcWeightedMean(longitudes, weights);

    // If either mean is null, both coordinates stay as they are, so latitude and longitude never
    // change one without the other.
    if (smoothedLatitude != null && smoothedLongitude != null) {
      smoothedLocation.setLatitude(smoothedLatitude);
      smoothedLocation.setLongitude(smoothedLongitude);
    }
  }

  void smoothBearing(HybridLocation location, HybridLocation smoothedLocation) {
    final long maxAge = Tunables.getGbFilterLength();

    List<Double> bearings = new ArrayList<Double>();
    List<Double> weights = new ArrayList<Double>();

    double length = maxAge / 1000.0;

    // Unlike position smoothing, there is no low-speed switch here: it always uses the bearing
    // function and the Gb filter length.
    addBearing(location, length, location.getAge(), _bearingSmoothing, bearings, weights);

    for (HybridLocation loc : _locationHistory.getLocations(location.getAge(), maxAge)) {
      addBearing(loc, length, location.getAge(), _bearingSmoothing, bearings, weights);
    }

    // Weights are added only for fixes that have a bearing, so this counts bearings, not fixes.
    if (weights.size() < 2) {
      // not enough samples to smooth
      return;
    }

    // The bearings are rewritten by normalizeDegreeRange before averaging, and the mean is mapped
    // back with changeDegreeRange before it is stored.
    GeoMath.normalizeDegreeRange(bearings, true);

    final Double smoothedBearing = StatisticMath.calcWeightedMean(bearings, weights);

    if (smoothedBearing != null) {
      smoothedLocation.setBearing(GeoMath.changeDegreeRange(smoothedBearing, false));
    }
  }

  void smoothVelocity(HybridLocation location, HybridLocation smoothedLocation) {
    if (location.hasSpeed()) {
      final HybridLocation lastSmoothedLocation = _locationHistory.getLastSmoothedLocation();

      if (lastSmoothedLocation != null && lastSmoothedLocation.hasSpeed()) {
        // take a weighted average of the new value and the last smoothed value
        final double f = Tunables.getVelocityForgettingFactor();

        // This is exponential smoothing; for example, f = 0.3 with a new speed of 10 and a last
        // speed of 5 gives 3 + 3.5 = 6.5.
        smoothedLocation.setSpeed(
            (location.getSpeed() * f) + (lastSmoothedLocation.getSpeed() * (1 - f)));
      }
    }

    // The checks run as walking, then stationary, then low speed, and the first match overrides
    // the blended speed set above. The walking clamp starts from the raw speed of location, and
    // stationary sets 0 even when location has no speed.
    if (_scanObservation.hasWalking() && _scanObservation.isWalking()) {
      _logger.debug("user is probably walking");

      if (location.hasSpeed()) {
        smoothedLocation.setSpeed(
            StatisticMath.fixToRange(
                location.getSpeed(),
                Tunables.getMinWalkingVelocity(),
                Tunables.getMaxWalkingVelocity()));
      }
    } else if (_scanObservation.hasStationary() && _scanObservation.isStationary()) {
      _logger.debug("user is probably stationary (based on scan observation)");

      smoothedLocation.setSpeed(0.0);
    } else if (_scanObservation.hasLowSpeed() && _scanObservation.isLowSpeed()) {
      _logger.debug("user is probably moving slowly (based on scan observation)");

      if (location.hasSpeed()) {
        // This caps the raw speed at the low-velocity limit and never raises it.
        smoothedLocation.setSpeed(Math.min(location.getSpeed(), Tunables.getLowVelocity()));
      }
    }
  }

  private interface ISmoothingFunc {
    double smooth(double x, double length);
  }

  /**
   * The weight is triangular, rising with age up to half the window and then falling; with length
   * 10, x = 2 gives 2, x = 7 gives 3 and x = 10 gives 0.
   */
  private static double medianSmoothing(double x, double length) {
    // not interested in the actual distribution, just the shape - the larger the
    // weight value, the more dominant the location

    return x < (length / 2.0) ? x : length - x;
  }

  private static void addWeight(
      HybridLocation location,
      double length,
      Timer now,
      ISmoothingFunc smoothing,
      List<Double> weights) {
    // x is the time from this fix to the new fix, in seconds.
    final double x = location.getAge().getElapsed(now) / 1000.0;

    final double weight = smoothing.smooth(x, length);
    assert weight >= 0.0;

    weights.add(weight);
  }

  private static void addPosition(
      HybridLocation location,
      double length,
      Timer now,
      ISmoothingFunc smoothing,
      List<Double> latitudes,
      List<Double> longitudes,
      List<Double> weights) {
    // The weight is added before the coordinates so that index i of all three lists refers to the
    // same fix.
    addWeight(location, length, now, smoothing, weights);

    latitudes.add(location.getLatitude());
    longitudes.add(location.getLongitude());
  }

  private static void addBearing(
      HybridLocation location,
      double length,
      Timer now,
      ISmoothingFunc smoothing,
      List<Double> bearings,
      List<Double> weights) {
    // only locations that have a bearing contribute a bearing and a weight

    if (location.hasBearing()) {
      // The bearing and its weight are added together, so the two lists stay aligned.
      bearings.add(location.getBearing());

      addWeight(location, length, now, smoothing, weights);
    }
  }

  private final ISmoothingFunc _positionSmoothing =
      new ISmoothingFunc() {
        public double smooth(double x, double length) {
          // The offset keeps the weights positive; with length 10, x = 0 gives 2, x = 5 gives 7
          // and x = 9 gives 3.
          return medianSmoothing(x, length) + 2.0;
        }
      };

  private final ISmoothingFunc _averageSmoothing =
      new ISmoothingFunc() {
        public double smooth(double x, double length) {
          // Equal weights make the weighted mean a plain average.
          return 1.0;
        }
      };

  private final ISmoothingFunc _bearingSmoothing =
      new ISmoothingFunc() {
        public double smooth(double x, double length) {
          // This is the same shape as position smoothing with a smaller offset, so the new fix
          // weighs 1.
          return medianSmoothing(x, length) + 1.0;
        }
      };

  private final Logger _logger = Logger.getLogger(SmoothingFilter.class);
  private final ScanObservation _scanObservation;
  private final LocationHistory _locationHistory;
}
