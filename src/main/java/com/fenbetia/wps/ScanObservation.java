/*
 * Keeps a rolling history of Wi-Fi scans and accelerometer readings, and derives three motion
 * statistics from it: a sample-weighted RSSI standard deviation, the average share of scans in
 * which each AP was seen, and the variance of the acceleration magnitude. update must run first,
 * because it recomputes all three and caches them in fields. Any statistic with too few samples is
 * cached as null. Each has* method says whether its statistic exists, and each is* method asserts
 * that before comparing the statistic with a threshold, so callers check has* first.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.sensors.AccelerometerAdapter.Acceleration;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.StatisticMath;

import java.util.List;

class ScanObservation {
  void update(
      List<ScannedAccessPoint> scannedAPs,
      List<Acceleration> acceleration,
      Timer now,
      List<ScannedAccessPoint> newAPs) {
    // Only APs that differ from the latest stored sample for their MAC are added to newAPs; the
    // trace also drops samples older than its window.
    _scanTrace.add(scannedAPs, now, newAPs);
    if (_logger.isTraceEnabled()) {
      _logger.trace(_scanTrace.toString());
    }

    if (acceleration != null) {
      _accelHistory.addAll(acceleration);
    }

    // Aging after the add drops readings past the history threshold relative to now, so the
    // variance covers only the recent window.
    _accelHistory.age(now);

    // All three values are replaced on every update, so one that drops below its sample minimum
    // becomes null instead of keeping its old value.
    _rssiDeviation = calcRssiDeviation(now);
    _apObservation = calcAPObservation(now);
    _accelVariance = calcAccelVariance();
  }

  boolean hasStationary() {
    return _rssiDeviation != null && _apObservation != null;
  }

  boolean hasLowSpeed() {
    return hasStationary();
  }

  boolean hasWalking() {
    return _accelVariance != null;
  }

  boolean isStationary() {
    assert hasStationary();

    if (hasWalking() && isWalking()) {
      // walking rules out being stationary
      return false;
    }

    // Either condition is enough: steady signals (mean deviation under 2.0) or APs seen in a large
    // share of recent scans.
    return _rssiDeviation < 2.0
        || _apObservation > 0.38095238095238093;
  }

  boolean isLowSpeed() {
    assert hasLowSpeed();

    // The threshold is slightly lower than the one in isStationary, so every ratio that passes the
    // stationary AP test also passes this one.
    return _apObservation > 0.35714285714285715;
  }

  boolean isWalking() {
    assert hasWalking();

    return _accelVariance > 1.0;
  }

  // returns null if we didn't get enough power samples to make a decision
  private Double calcRssiDeviation(Timer now) {
    int numSamples = 0;
    double totalDeviation = 0.0;

    for (List<Integer> rssiTrace :
        _scanTrace.getAllRssiTracesInWindow(Tunables.getPowerStdDevPeriod(), now)) {
      int n = rssiTrace.size();
      // A trace with one sample has no spread, so it adds nothing to the deviation or to the
      // sample count.
      if (n > 1) {
        // Each AP's standard deviation is weighted by its sample count; for example, 4 samples
        // with deviation 3 and 2 samples with deviation 0 give (12 + 0) / 6 = 2.0.
        totalDeviation += Math.sqrt(StatisticMath.calcVariance(rssiTrace)) * n;
        numSamples += n;
      }
    }

    if (numSamples < Tunables.getMinPowerSamples()) {
      _logger.debug(String.format("not enough power samples (%d) to detect stationary", numSamples));

      return null;
    }

    double weightedDeviation = totalDeviation / numSamples;

    return weightedDeviation;
  }

  // returns null if we didn't get enough AP samples to make a decision
  private Double calcAPObservation(Timer now) {
    int totalAPSamples = _scanTrace.getNumTotalSamples();

    int numScans = _scanTrace.getNumScans();

    if (totalAPSamples < Tunables.getMinApSamples()) {
      if (_logger.isDebugEnabled()) {
        _logger.debug(String.format("not enough AP samples (%d) in history", totalAPSamples));
      }

      return null;
    }

    // returns the ratio of scans in which the average AP was observed
    double averageSamplesPerAP = (double) totalAPSamples / _scanTrace.size();

    double averageObservationRatio = averageSamplesPerAP / numScans;

    return averageObservationRatio;
  }

  // returns null if we didn't get enough acceleration samples to make a decision
  private Double calcAccelVariance() {
    int minAccelSamples = Tunables.getMinAccelSamples();
    int numAccelSamples = _accelHistory.size();

    if (numAccelSamples < minAccelSamples) {
      if (_logger.isDebugEnabled()) {
        _logger.debug(
            String.format("not enough acceleration samples (%d) in history", numAccelSamples));
      }

      return null;
    }

    // Welford's running algorithm: m is the running mean and s the sum of squared deviations, so
    // no second pass is needed.
    long n = 0;
    double m = 0.0;
    double s = 0.0;
    for (Acceleration acceleration : _accelHistory) {
      double x = acceleration.getMagnitude();

      n++;
      double nextM = m + ((x - m) / n);
      s += (x - m) * (x - nextM);
      m = nextM;
    }
    // This is the sample variance (n - 1); one sample gives 0.
    double totalAccelVariance = n > 1 ? s / (n - 1) : 0.0;

    if (_logger.isDebugEnabled()) {
      _logger.debug(
          String.format(
              "total acceleration variance is %f (over %d samples in history)",
              totalAccelVariance, numAccelSamples));
    }

    return totalAccelVariance;
  }

  private final Logger _logger = Logger.getLogger(getClass());
  private final ScanTrace _scanTrace = new ScanTrace(Tunables.getScanObservationPeriod());
  private final AgedList<Acceleration> _accelHistory =
      new AgedList<Acceleration>(Tunables.getAccelHistoryThreshold());
  /**
   * These are null before the first update and whenever their sample minimum is not met.
   */
  private Double _rssiDeviation;
  private Double _apObservation;
  private Double _accelVariance;
}
