package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.power.PowerStatus;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.Pair;

/**
 * This class manages the low-level details of when to start and stop different subservices
 */
class PowerManager {
  private final Logger _logger;

  private final IPowerManager _trackingManager;
  private final IPowerManager _backgroundManager;

  private Timer _locationTimer;
  private Timer _externalLocationNeededTimer;
  private Timer _scanSequenceTimer;
  private Timer _scanTimer;
  private Timer _lastScanTimer;
  private Timer _lastCellSampleTimer;
  private Timer _lastActiveScanTimer;
  private Timer _lastBackgroundScanTimer;

  private boolean _externalPower;
  private boolean _isWifiConnected;
  private long _userPeriod;
  private long _externalTimeBetweenSearches;
  private long _externalTimeUntilLocationNeeded;

  PowerManager(final IPowerManager trackingManager,
               final IPowerManager backgroundManager) {
    this._logger = Logger.getLogger(PowerManager.class);

    this._trackingManager = trackingManager;
    this._backgroundManager = backgroundManager;

    _lastBackgroundScanTimer = null;
    _lastActiveScanTimer = null;
    _externalLocationNeededTimer = null;
    _isWifiConnected = false;
    _externalPower = false;
    _externalTimeUntilLocationNeeded = Long.MAX_VALUE;

    // reset the state, including any scan in progress
    reset();

    // Starts with a period of 1000 and no external cap. Long.MAX_VALUE for the external time means
    // no external location is requested.
    updateUserPeriod(1000L);
    updateTimeBetweenSearches(Long.MAX_VALUE);

    // Clears alignment, so the first scan is not delayed by a period.
    align();
  }

  /**
   * reset the state to cancel any scan sequence in progress
   */
  void reset() {
    reset(true);
  }

  /**
   * remove all alignment information
   */
  void align() {
    _logger.debug("aligning power managers");

    _lastCellSampleTimer = null;
    _scanSequenceTimer = null;
    _lastScanTimer = null;
    _locationTimer = null;
    _trackingManager.align(null);
    _backgroundManager.align(null);
  }

  /**
   * return whether Wi-Fi should be enabled
   *
   * @param now the current time
   *
   * @return 1 to enable Wi-Fi, 0 to disable it, -1 to leave it unchanged, paired with the time
   *         until the next change
   */
  Pair<Integer, Long> isWifiNeeded(final Timer now) {
    // always enable Wi-Fi on external power
    if (_externalPower) {
      _logger.debug("enable Wi-Fi because on external power");
      return Pair.create(1, Long.MAX_VALUE);
    }

    final long timeToScan = timeToNextWifiScan(now);
    final long timeToEnable = timeToEnableWifi(timeToScan);

    // These thresholds form a hysteresis band. For example, with a state change time of 2000,
    // Wi-Fi is enabled when the scan is within 2000 ms, disabled beyond 6000 ms, and left alone in
    // between.
    if (timeToEnable <= 0) {
      _logger.debug("enable Wi-Fi because next scan is soon");
      return Pair.create(1, Long.MAX_VALUE);
    } else if (timeToScan > 3 * Tunables.getWifiStateChangeTime()) {
      // if the next scan is far enough away, reset the scan state
      if (_logger.isDebugEnabled())
        _logger.debug("disable Wi-Fi because next scan is far away (time to enable: " + timeToEnable + ")");

      // Dropping both timers means the next scan starts a new sequence and is no longer blocked by
      // a scan in progress.
      _scanSequenceTimer = null;
      _scanTimer = null;

      return Pair.create(0, timeToEnable);
    } else {
      // next Wi-Fi scan is not that far away, but not close enough to force a Wi-Fi enablement
      if (_logger.isDebugEnabled())
        _logger.debug("leave Wi-Fi state the same (time to enable: " + timeToEnable + ")");

      return Pair.create(-1, timeToEnable);
    }
  }

  private long timeToEnableWifi(final long timeToScan) {
    // Wi-Fi must be switched on this long before the scan so the radio is ready.
    return timeToScan - Tunables.getWifiStateChangeTime();
  }

  /**
   * return whether GPS should be enabled
   *
   * @param now the current time
   *
   * @return 1 to enable GPS or 0 to disable it, paired with the time until the next change
   */
  Pair<Integer, Long> isGpsNeeded(final Timer now) {
    if (_externalPower) {
      _logger.debug("enable GPS because on external power");
      return Pair.create(1, Long.MAX_VALUE);
    }

    final Pair<Boolean, Long> status =
        manager().isGpsNeeded(getTimeUntilLocationNeeded(now),
                              getTimeBetweenSearches(now, false),
                              now);

    final boolean enable = status.first;
    final long timeToNext = status.second;

    if (enable) {
      if (_logger.isDebugEnabled())
        _logger.debug("enable GPS (time to disable: " + timeToNext + ")");

      return Pair.create(1, timeToNext);
    } else {
      if (_logger.isDebugEnabled())
        _logger.debug("disable GPS (time to enable: " + timeToNext + ")");

      return Pair.create(0, timeToNext);
    }
  }

  /**
   * return whether the accelerometer should be enabled
   *
   * @param now the current time
   *
   * @return a non-zero value if the accelerometer should be enabled
   */
  int isAccelerometerNeeded(final Timer now) {
    final boolean enable = manager().isAccelerometerNeeded(getTimeUntilLocationNeeded(now));
    if (enable) {
      _logger.debug("enable accelerometer");
      return 1;
    } else {
      _logger.debug("disable accelerometer");
      return 0;
    }
  }

  /**
   * return whether a network request should be allowed
   *
   * @param now the current time
   *
   * @return true if a network request should be allowed
   */
  boolean isNetworkRequestAllowed(final Timer now) {
    // Both conditions are required. External power alone still defers to the manager.
    if (_externalPower && _isWifiConnected) {
      _logger.debug("allow network requests because on external power and connected over Wi-Fi");
      return true;
    }

    final boolean result = manager().isNetworkRequestAllowed(getTimeUntilLocationNeeded(now));

    if (_logger.isDebugEnabled())
      _logger.debug((result ? "allow" : "disallow") + " network requests");

    return result;
  }

  /**
   * return whether a Wi-Fi scan should be triggered
   *
   * @param now the current time
   *
   * @return true if a Wi-Fi scan should be triggered
   */
  boolean isWifiScanNeeded(final Timer now) {
    // don't start another scan while one is in progress
    if (_scanTimer != null) {
      if (_logger.isDebugEnabled())
        _logger.debug("a Wi-Fi scan is in progress: " + _scanTimer.getElapsed(now));

      return false;
    }

    final long timeToNext = timeToNextWifiScan(now);
    if (timeToNext > 0)
      return false;

    _logger.debug("a Wi-Fi scan is needed");

    _scanTimer = now;
    if (_scanSequenceTimer == null) {
      if (_logger.isDebugEnabled())
        _logger.debug("starting new Wi-Fi scan sequence with initial elapsed of " + (-timeToNext));

      // The first scan of a sequence starts its timer already showing the overdue amount. For
      // example, timeToNext of -3000 gives an elapsed of 3000 now. Later retries keep this timer,
      // so the max failed scan time check counts every retry.
      _scanSequenceTimer = Timer.getInstance(-timeToNext, now);
    }

    return true;
  }

  /**
   * return whether a cell sample is allowed to occur now, i.e. whether the cell window has started
   *
   * @param now the current time
   *
   * @return whether a cell sample is allowed to occur now
   */
  boolean isCellSampleAllowed(final Timer now) {
    final long timeToNextCellScan = timeToNextCellSampleStart(now);
    // A zero or negative value means the window has already opened.
    final boolean allowCellSample = timeToNextCellScan <= 0;

    if (_logger.isDebugEnabled())
      _logger.debug((allowCellSample ? "allow" : "disallow") + " cell sample because " + timeToNextCellScan + "ms until start of cell window");

    return allowCellSample;
  }

  /**
   * return the time until a new Wi-Fi scan should occur
   *
   * @param now the current time
   *
   * @return the time until a new Wi-Fi scan should occur
   */
  long timeToNextWifiScan(final Timer now) {
    final Pair<Boolean, Long> timeBetweenSearches = getTimeBetweenSearches(now, false);
    final long period = getWifiPeriod(now, timeBetweenSearches.second);

    if (_logger.isDebugEnabled())
      _logger.debug("current Wi-Fi period: " + period);

    return timeToNextWifiScan(now,
                              period,
                              timeBetweenSearches.first.booleanValue(),
                              getTimeUntilLocationNeeded(now));
  }

  /**
   * return the time in milliseconds until the next Wi-Fi scan
   *
   * @param period the period at which the API would like to do scans
   * @param isExternal whether this period was solicited externally
   * @param timeUntilLocationNeeded the time until a location response is needed
   *
   * @return the time in milliseconds until the next Wi-Fi scan
   */
  private long timeToNextWifiScan(final Timer now,
                                  final long period,
                                  final boolean isExternal,
                                  final long timeUntilLocationNeeded) {
    // A non-positive period means Wi-Fi is disabled, so no scan is ever due.
    if (period <= 0) {
      _logger.debug("Wi-Fi is disabled, so using maximum time to next Wi-Fi scan");
      return Long.MAX_VALUE;
    }

    // the longer of (1) time indicated by the power manager and (2) time to the next period
    long result =
      Math.max(manager().timeUntilScanNeeded(timeUntilLocationNeeded),
               (_lastScanTimer == null) ? 0 : period - getLastScanEvent(isExternal).getElapsed(now));

    // if this is ever negative, we need to adjust by the period
    if (result < 0)
      result %= period;

    if (_logger.isDebugEnabled())
      _logger.debug("time to next Wi-Fi scan: " + result);
    return result;
  }

  private Timer getLastScanEvent(final boolean isExternal) {
    // these need to be measured from the most recent scan event so that we can stagger the
    // application scans and the API scans
    if (isExternal)
      return (_lastCellSampleTimer != null && _lastScanTimer.compareTo(_lastCellSampleTimer) >= 0) ? _lastCellSampleTimer : _lastScanTimer;
    else
      return _lastScanTimer;
  }

  /**
   * get the time in milliseconds until the next cell sample window from now
   *
   * @return the time in milliseconds, MAX_VALUE if no cell sample is needed
   */
  long timeToNextCellSampleStart(final Timer now) {
    final boolean debug = _logger.isDebugEnabled();

    // Cell windows exist only in background mode, only while an external location is requested,
    // and never during a scan.
    if (isTrackingMode()) {
      if (debug)
        _logger.debug("we are in tracking mode, time to next cell window is " + Long.MAX_VALUE + "ms");
      return Long.MAX_VALUE;
    }

    if (!isExternalLocationNeeded()) {
      if (debug)
        _logger.debug("external location is not required, time to next cell window is " + Long.MAX_VALUE + "ms");
      return Long.MAX_VALUE;
    }

    if (_scanTimer != null) {
      if (debug)
        _logger.debug("scan is in progress, time to next cell window is " + Long.MAX_VALUE + "ms");

      return Long.MAX_VALUE;
    }

    // time to the next Wi-Fi scan, assuming we do Wi-Fi scans to support the application's period
    final long timeToNextScan =
      timeToNextWifiScan(now,
                         getWifiPeriod(now, _externalTimeBetweenSearches),
                         true,
                         _externalTimeUntilLocationNeeded);

    // A scan due now takes precedence over a cell window.
    if (timeToNextScan <= 0) {
      if (debug)
        _logger.debug("it is time for a wifi scan, time to next cell window is " + Long.MAX_VALUE + "ms");

      return Long.MAX_VALUE;
    }

    final long timeToCellSampleStart =
        timeToEnableWifi(timeToNextScan) - Tunables.getCellScanPadding();

    if (debug)
      _logger.debug("time to cell window start: " + timeToCellSampleStart + "ms");

    return timeToCellSampleStart;
  }

  /**
   * return whether the last period specified was for tracking purposes
   *
   * @return true if the last period specified was for tracking purposes
   */
  boolean isTrackingMode() {
    return _userPeriod <= Tunables.getMaxTrackingPeriod();
  }

  /**
   * update the period specified by the API user
   *
   * @param period the period specified by the API user
   */
  void updateUserPeriod(final long period) {
    if (_logger.isDebugEnabled())
      _logger.debug("user period was updated from " + _userPeriod + " to " + period);

    // Validated after logging but before any state changes, so a rejected period leaves everything
    // as it was.
    if (period <= 0)
      throw new IllegalArgumentException("period must be greater than zero: " + period);

    // Mode is read before _userPeriod changes so a crossing of the tracking threshold can be
    // detected.
    final boolean oldTrackingMode = isTrackingMode();
    _userPeriod = period;

    // reset the power managers only when switching between tracking mode and background mode
    if (isTrackingMode() != oldTrackingMode)
      reset(false);

    _trackingManager.updateUserPeriod(period);
    _backgroundManager.updateUserPeriod(period);
  }

  /**
   * update the time between searches. this corresponds to the maximum period
   *
   * @param timeBetweenSearches the time between searches in milliseconds
   */
  void updateTimeBetweenSearches(final long timeBetweenSearches) {
    if (_logger.isDebugEnabled())
      _logger.debug("external time between searches was updated from " + _externalTimeBetweenSearches + " to " + timeBetweenSearches);

    if (timeBetweenSearches <= 0)
      throw new IllegalArgumentException("time between searches must be greater than zero: " + timeBetweenSearches);

    _externalTimeBetweenSearches = timeBetweenSearches;
  }

  /**
   * specify the time until a location is desired, to provide an additional hint to the power
   * manager about when the next Wi-Fi scan will be needed.
   *
   * @param timeUntilLocationNeeded the time until a location is certainly needed in millisecond
   * @param now the current time
   */
  void updateTimeUntilLocationNeeded(final long timeUntilLocationNeeded, final Timer now) {
    // The old values are only logged, so they are computed only when debug is on and before being
    // overwritten.
    long old = 0L, oldFull = 0L;
    if (_logger.isDebugEnabled()) {
      old = _externalTimeUntilLocationNeeded;
      oldFull = externalTimeUntilLocationNeeded(now);
    }

    _externalTimeUntilLocationNeeded = timeUntilLocationNeeded;
    _externalLocationNeededTimer = now;

    if (_logger.isDebugEnabled())
      _logger.debug("external time until location needed was updated from " + old + " to " + timeUntilLocationNeeded + " (" + oldFull + " to " + externalTimeUntilLocationNeeded(now) + ")");
  }

  /**
   * update the current location
   *
   * @param location the new location; null or inadequate locations are ignored
   * @param now the current time
   */
  void updateLocation(final HybridLocation location, final Timer now) {
    if (location == null || !location.isAdequate()) {
      _logger.debug("ignoring inadequate location");
      return;
    }

    // a WPS location based on a background scan that is newer than the last active scan
    // realigns to that scan
    if (location.getNAP() > 0 &&
        _lastBackgroundScanTimer != null &&
        location.getAge().compareTo(_lastBackgroundScanTimer) <= 0 &&
        (_lastActiveScanTimer == null || _lastBackgroundScanTimer.compareTo(_lastActiveScanTimer) < 0)) {
        _logger.debug("received adequate background WPS location, so aligning to it");

        // we end the scan sequence to mute any future scans that were meant to complete this
        // sequence but are now obsolete because of the background scan that just took place
        stopScanSequence(now);

        // Assigned after stopScanSequence, which would otherwise overwrite _lastScanTimer with the
        // sequence start.
        _locationTimer = _lastScanTimer = location.getAge();
    } else if (location.getNAP() > 0) {
        _logger.debug("received adequate active WPS location, so keeping same alignment");

        _locationTimer = _lastScanTimer;
    } else {
      if (!isTrackingMode()) {
        // we end the scan sequence if it is still in progress for non-tracking clients to avoid
        // swamping the Wi-Fi radio
        stopScanSequence(now);
      }

      // it is ambiguous whether a GPS fix duplicates our exact alignment or was simply received
      // independently
      if (_lastScanTimer == null) {
        _logger.debug("received adequate active GPS location and aligning to it since no saved alignment");

        _locationTimer = _lastScanTimer = location.getAge();
      } else {
        _logger.debug("received adequate active GPS location and keeping same alignment");

        _locationTimer = _lastScanTimer;
      }
    }

    // Every adequate location ends GPS searches and realigns both managers, including the inactive
    // one, so a later mode switch keeps the same alignment.
    _trackingManager.stopGpsSearch();
    _backgroundManager.stopGpsSearch();
    _trackingManager.align(_lastScanTimer);
    _backgroundManager.align(_lastScanTimer);
  }

  /**
   * update the power source
   *
   * @param source the power source
   */
  void updatePowerSource(final PowerStatus.Source source) {
    if (_logger.isDebugEnabled())
      _logger.debug("power source was updated to " + source);

    _externalPower = (source == PowerStatus.Source.EXTERNAL);
  }

  /**
   * update the Wi-Fi connection state
   *
   * @param isWifiConnected whether we are connected over Wi-Fi
   */
  void updateWifiConnected(final boolean isWifiConnected) {
    if (_logger.isDebugEnabled())
      _logger.debug("Wi-Fi connection state was updated from " + _isWifiConnected + " to " + isWifiConnected);

    _isWifiConnected = isWifiConnected;

    _trackingManager.updateWifiConnected(isWifiConnected);
    _backgroundManager.updateWifiConnected(isWifiConnected);
  }

  /**
   * notify the power manager that a Wi-Fi scan has completed
   *
   * @param scan the new scan, or null if the scan failed
   * @param now the current time
   */
  void wifiScanCompleted(final Scan scan, final Timer now) {
    _trackingManager.wifiScanCompleted(scan);
    _backgroundManager.wifiScanCompleted(scan);

    // Saved before clearing, to tell a failed scan that was started here from one that was not.
    final Timer oldScanTimer = _scanTimer;
    _scanTimer = null;

    if (scan != null) {
      // scan is not null, so the scan was a success
      // if there are no APs in the scan, the location effectively is "here and now"
      final Timer endTimer = (scan.getAPs().size() == 0) ? now :
          Algorithms.findYoungest(scan.getAPs()).getAge();

      // Without a sequence, this scan was not started by isWifiScanNeeded, so it counts as
      // background.
      if (_scanSequenceTimer == null) {
        _logger.debug("successful background scan completed");

        _lastBackgroundScanTimer = endTimer;
      } else {
        _logger.debug("successful active scan completed");

        _lastActiveScanTimer = endTimer;
      }

      stopScanSequence(now);
    } else {
      // scan is null, so the scan failed

      if (oldScanTimer == null) {
        // with no scan in progress and a failed scan, we should not update any alignment information
        _logger.debug("failed background scan completed");
        return;
      }

      _logger.debug("failed active scan completed");

      // A realignment cleared the sequence while this scan was running, so no retry is scheduled.
      if (_scanSequenceTimer == null) {
        // the scan sequence was cancelled while the scan was running
        _logger.debug("no scan sequence in progress since a realignment occurred");
        return;
      }

      // the next scan of the sequence follows the failed one after at most one second
      final long timeBetweenSearches = getTimeBetweenSearches(now);
      // A retry waits at most one second, or less if the time between searches is shorter,
      // measured from when the failed scan started. For example, a scan that ran 300 ms with time
      // between searches of 5000 gives 700 ms, and a scan that ran past that limit gives 0.
      final long timeToNextScan = Math.max(0, Math.min(1000, timeBetweenSearches) - oldScanTimer.getElapsed(now));
      final long timeScanNeeded = Math.max(0, timeToNextWifiScan(now));
      final long period = getWifiPeriod(now, timeBetweenSearches);
      // A period of 0 means Wi-Fi is disabled, so this check ends the sequence instead of retrying
      // forever.
      if (timeScanNeeded <= timeToNextScan && period > 0) {
        // a scan is still needed soon, so continue the sequence. we check period here to ensure
        // that if the period is 0, we won't continue scanning forever.

        // we can only do scans for so long before we give up (required in low signal areas)
        if (_scanSequenceTimer.getElapsed(now) > Tunables.getMaxFailedScanTime()) {
          _logger.warn("wifi scans failed for too much time");
          stopScanSequence(now);
          return;
        }

        if (_logger.isDebugEnabled())
          _logger.debug("scheduling next scan to occur in " + timeToNextScan + " ms");

        // set the last scan time so that the next period ends timeToNextScan from now
        _lastScanTimer = Timer.getInstance(period - timeToNextScan, now);
      } else {
        // we want to stop a scan sequence due to a failed scan without realigning to the failed
        // scan, so simply cancel the sequence and don't do anything else
        _logger.debug("cancelling scan sequence without changing alignment since scan is no longer needed right away");
        _scanSequenceTimer = null;
        }
    }
  }

  /**
   * notify the power manager that a cell sample has completed
   *
   * @param now the current time
   * @param success whether the sample call succeeded
   */
  void cellSampleCompleted(final Timer now, final boolean success) {
    if (success) {
      _logger.debug("saving cell sample timer");
      // Only successful samples move the cell timer, but both managers hear about every attempt.
      _lastCellSampleTimer = now;
    }

    _backgroundManager.cellSampleCompleted(now, success);
    _trackingManager.cellSampleCompleted(now, success);
  }

  /**
   * return the time between searches, which corresponds to the maximum period
   *
   * @return the time between searches in milliseconds
   */
  long getTimeBetweenSearches(final Timer now) {
    return this.getTimeBetweenSearches(now, true).second;
  }

  /**
   * return whether an external location is requested
   *
   * @return whether an external location is requested
   */
  boolean isExternalLocationNeeded() {
    // Long.MAX_VALUE marks the absence of an external request, as set in the constructor.
    return _externalTimeUntilLocationNeeded != Long.MAX_VALUE;
  }

  /**
   * return the appropriate time between searches, and whether it differs from the user period
   */
  private Pair<Boolean, Long> getTimeBetweenSearches(final Timer now, final boolean log) {
    final long internal = internalTimeUntilLocationNeeded(now);
    final long external = externalTimeUntilLocationNeeded(now);

    // Negative times until needed are clamped to 0 before the two candidates are compared.
    final long result =
        Algorithms.min(ComparablePair.create(Math.max(internal, 0), _userPeriod),
                       ComparablePair.create(Math.max(external, 0), _externalTimeBetweenSearches)).second;

    if (log && _logger.isDebugEnabled()) {
      _logger.debug("internal time until location needed is " + internal);
      _logger.debug("external time until location needed is " + external);
      _logger.debug("time between searches is " + result);
    }

    // The flag is true whenever the chosen value differs from _userPeriod, so an external period
    // equal to the user period counts as internal.
    return Pair.create(result != _userPeriod, result);
  }

  /**
   * get the time in milliseconds until the next power policy change from now
   *
   * @return the time in milliseconds, MAX_VALUE if no change is needed
   */
  long getTimeToNextChange(final Timer now) {
    final long time = internalTimeUntilLocationNeeded(now);
    // A non-positive time, including the "needed now" sentinel, means no change is scheduled.
    final long result = (time > 0) ? time : Long.MAX_VALUE;

    if (_logger.isDebugEnabled())
      _logger.debug("time to next change is " + result);

    return result;
  }

  /**
   * reset the power managers
   *
   * @param clearScanTimer whether to clear the scan timer
   */
  private void reset(final boolean clearScanTimer) {
    _logger.debug("resetting power managers");

    if (clearScanTimer)
      _scanTimer = null;

    _trackingManager.reset();
    _backgroundManager.reset();
  }

  /**
   * get the time in milliseconds until a location is needed, based on the internal state
   *
   * @return the time in milliseconds
   */
  private long internalTimeUntilLocationNeeded(final Timer now) {
    // Long.MIN_VALUE / 2 stands for "a location is needed now" and applies on external power or
    // before any location has aligned the timer. Halving leaves room for later subtraction without
    // wrapping, and getTimeBetweenSearches clamps it to 0.
    return !_externalPower && _locationTimer != null ? _userPeriod - _locationTimer.getElapsed(now) : Long.MIN_VALUE / 2;
  }

  /**
   * get the time in milliseconds until a location is needed, based on the external API result
   *
   * @return the time in milliseconds
   */
  private long externalTimeUntilLocationNeeded(final Timer now) {
    // Long.MAX_VALUE / 2 stands for "no external request yet". Halving keeps room for later
    // subtraction, such as timeToEnableWifi, without overflow.
    return _externalLocationNeededTimer == null ? Long.MAX_VALUE / 2 : _externalTimeUntilLocationNeeded - _externalLocationNeededTimer.getElapsed(now);
  }

  /**
   * get the time in milliseconds until a location is needed, which is a combination of internal
   * and external state to ensure we know when we need location/Wi-Fi scans.
   *
   * @return the time in milliseconds
   */
  private long getTimeUntilLocationNeeded(final Timer now) {
    final long result =
     Math.min(internalTimeUntilLocationNeeded(now),
              externalTimeUntilLocationNeeded(now));

    if (_logger.isDebugEnabled())
      _logger.debug("time until location needed is " + result);

    return result;
  }

  /**
   * return the Wi-Fi period, capped on external power
   */
  private long getWifiPeriod(final Timer now, final long timeBetweenSearches) {
    final long period = manager().getWifiPeriod(timeBetweenSearches, now);

    // On battery the manager's period is used as is, including 0 for disabled.
    if (!_externalPower)
      return period;

    long result = Math.min(isTrackingMode() ? Tunables.getExtPowerTrackingWifiPeriod() : Tunables.getExtPowerBackgroundWifiPeriod(), timeBetweenSearches);
    // A non-positive manager period is ignored here, so external power keeps Wi-Fi scanning even
    // when the manager would disable it. For example, a cap of 5000, time between searches of
    // 30000 and a manager period of 0 give 5000.
    if (period > 0)
      result = Math.min(result, period);

    return result;
  }

  /**
   * stop a scan sequence and update the timestamps appropriately
   *
   * @param now the current time
   */
  private void stopScanSequence(final Timer now) {
    // stop the scan sequence and save the timestamp to align our period
    _logger.debug("stopping scan sequence");

    // With no sequence, alignment is left untouched.
    if (_scanSequenceTimer == null) {
      _logger.debug("no scan sequence in progress");
      return;
    }

    // align the period to the start of the scan sequence
    _lastScanTimer = _scanSequenceTimer;
    _scanSequenceTimer = null;

    // if the scan sequence started more than a period ago, drop the alignment
    if (_lastScanTimer.getElapsed(now) > getWifiPeriod(now, getTimeBetweenSearches(now, false).second)) {
      if (_logger.isDebugEnabled())
        _logger.debug("scan sequence took longer than a period, so realigning to current time: " + _lastScanTimer.getElapsed(now));
      _lastScanTimer = null;
    }
  }

  /**
   * the appropriate power manager
   */
  private IPowerManager manager() {
    // Tracking mode picks the tracking manager. Every other period uses the background manager.
    return isTrackingMode() ? _trackingManager : _backgroundManager;
  }
}
