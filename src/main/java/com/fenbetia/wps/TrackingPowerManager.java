/*
 * Decides when Wi-Fi scanning and GPS should run during tracking, using a state machine over a
 * Wi-Fi scan period (disabled, the caller's period, or fixed 1, 5 or 10 second periods) and a GPS
 * on/off flag. The IPowerManager callbacks record scan and connection events. updateState then
 * folds those events, plus the latest WPS and GPS locations, into aged histories and chooses the
 * next state. Query methods such as getWifiPeriod and isGpsNeeded only read that state. At least
 * one of Wi-Fi and GPS is asserted to stay on, and turning either one on or off clears the
 * histories it affects, so later checks judge only fresh samples.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.StatisticMath;

/**
 * All decisions are made in updateState; every other public method either records an event or
 * reports the current state.
 */
class TrackingPowerManager implements IPowerManager {
    /** One second in milliseconds. */
    private static final int ONE_SECOND = 1000;

    /** Three seconds in milliseconds. */
    private static final int THREE_SECONDS = 3 * ONE_SECOND;

    /** Five seconds in milliseconds. */
    private static final int FIVE_SECONDS = 5 * ONE_SECOND;

    /** Ten seconds in milliseconds. */
    private static final int TEN_SECONDS = 10 * ONE_SECOND;

    /** Twenty seconds in milliseconds. */
    private static final int TWENTY_SECONDS = 20 * ONE_SECOND;

    /** One minute in milliseconds. */
    private static final int ONE_MINUTE = 60 * ONE_SECOND;

    /** 1 second period. */
    private static final int SHORT_PERIOD = ONE_SECOND;

    /** 5 seconds period. */
    private static final int MEDIUM_PERIOD = FIVE_SECONDS;

    /** 10 seconds period. */
    private static final int LONG_PERIOD = TEN_SECONDS;

    /**
     * Sentinel meaning "use the caller's timeBetweenSearches"; it is negative, so it cannot
     * collide with any real period in the switch statements.
     */
    private static final int USER_PERIOD = -1;

    /** Disabled period. */
    private static final int DISABLED_PERIOD = 0;

    /** Slack time in milliseconds subtracted from time windows. */
    private static final int ADJUSTMENT_FACTOR = 100;

    /**
     * Debug strings are built only after an isDebugEnabled or isInfoEnabled check, so disabled
     * logging costs no string concatenation.
     */
    private final Logger _logger = Logger.getLogger(TrackingPowerManager.class);
    /**
     * Holds exactly one of the period constants, because the switches in getWifiPeriod and
     * updateWifiPeriod assert on any other value; DISABLED_PERIOD means Wi-Fi is off.
     */
    private long _wifiPeriod;
    private boolean _isGpsOn;
    /**
     * Counts scans recorded since the last setWifiPeriod; the fast-scan state leaves after four of
     * them.
     */
    private int _periodChangeScansCompleted;
    private boolean _isWifiConnected;
    /**
     * Set by wifiScanCompleted and consumed by the next updateState, so a WPS history entry is
     * added once per scan, not once per call.
     */
    private boolean _wifiScanCompleted;
    private int _numScannedAPs;
    private boolean _isWpsNonExtrap;
    private boolean _isWpsStationary;
    private boolean _isGpsFix;
    private boolean _isGpsGood;
    private Timer _lastGpsAge;
    /**
     * Time of the previous updateState call; it is null until the first call, which forces
     * resetAux.
     */
    private Timer _callTimer;
    /**
     * Non-null only from a reset until the one-time start-up checks in updateOnlyWifiOn finish.
     */
    private Timer _startTimer;
    private Timer _periodChangeTimer;
    /**
     * Marks when GPS last changed between fix and no fix, or between good and not good; it usually
     * holds a fix's age rather than the call time.
     */
    private Timer _gpsChangeTimer;
    /**
     * Set when GPS first starts winning over WPS while Wi-Fi is active, and cleared as soon as
     * that stops.
     */
    private Timer _gpsWinningTimer;
    /**
     * Set on the first state change to not good and kept until GPS is good again, so it measures
     * how long GPS has been continuously not good.
     */
    private Timer _gpsNotGoodTimer;
    private HybridLocation _lastGpsLocation;

    private final AgedList<GpsInfo> _gpsHistory =
            new AgedList<GpsInfo>(Tunables.getTrackingGpsHistoryThreshold());
    private final HistoryList<WpsInfo> _wpsHistory =
            new HistoryList<WpsInfo>(Tunables.getTrackingWpsHistoryThreshold(),
                                     Tunables.getTrackingWpsHistoryMinEntries());

    /**
     * _wifiPeriod starts at one second, so getWifiPeriod behaves as a fast scan before the first
     * updateState; that first call then resets everything, because _callTimer is null.
     */
    TrackingPowerManager() {
        super();
        _isGpsGood = false;
        _isGpsFix = false;
        _isWifiConnected = false;
        _callTimer = null;
        _isGpsOn = false;
        _wifiPeriod = ONE_SECOND;

        reset();
        updateUserPeriod(ONE_SECOND);
        align(null);

        _logger.info("power flow revision: 198");
    }

    @Override
    public void reset() {
        // Discards a scan reported since the last updateState, so it is never added to the WPS
        // history.
        _wifiScanCompleted = false;
        _numScannedAPs = 0;
    }

    @Override
    public void align(Timer now) {
        // do nothing
    }

    @Override
    public long getWifiPeriod(long timeBetweenSearches, Timer now) {
        // Combines the state machine's period with the caller's requested interval. For example,
        // with timeBetweenSearches 3000, SHORT gives min(1000, 3000) = 1000, MEDIUM gives
        // max(5000, 3000) = 5000, and DISABLED gives 0.
        long period;

        switch ((int) _wifiPeriod) {
        case USER_PERIOD:
            period = timeBetweenSearches;
            break;

        case DISABLED_PERIOD:
            period = _wifiPeriod;
            break;

        case SHORT_PERIOD:
            period = Algorithms.min(_wifiPeriod, timeBetweenSearches);
            break;

        case MEDIUM_PERIOD:
        case LONG_PERIOD:
            period = Algorithms.max(_wifiPeriod, timeBetweenSearches);
            break;

        default:
            assert false;
            period = timeBetweenSearches;
        }

        return period;
    }

    @Override
    public Pair<Boolean, Long> isGpsNeeded(long timeUntilLocationNeeded,
                                           Pair<Boolean, Long> timeBetweenSearches, Timer now) {
        // GPS need comes only from the state machine; the caller's timing arguments are ignored,
        // and the second element is always Long.MAX_VALUE.
        return Pair.create(isGpsOn(), Long.MAX_VALUE);
    }

    @Override
    public void stopGpsSearch() {
        // do nothing
    }

    @Override
    public boolean isAccelerometerNeeded(long timeUntilLocationNeeded) {
        // The accelerometer is wanted exactly when Wi-Fi scanning is enabled, because stationarity
        // is recorded with each WPS scan.
        return isWifiOn();
    }

    @Override
    public boolean isNetworkRequestAllowed(long timeUntilLocationNeeded) {
        return true;
    }

    @Override
    public long timeUntilScanNeeded(long timeUntilLocationNeeded) {
        return Long.MIN_VALUE;
    }

    @Override
    public void updateUserPeriod(long period) {
        // do nothing
    }

    @Override
    public void updateWifiConnected(boolean isWifiConnected) {
        _isWifiConnected = isWifiConnected;
    }

    @Override
    public void wifiScanCompleted(Scan scan) {
        _wifiScanCompleted = true;
        // A null scan still counts as a completed scan, but with zero access points.
        _numScannedAPs = scan == null ? 0 : scan.getAPs().size();
    }

    @Override
    public void cellSampleCompleted(Timer now, boolean success) {
        // do nothing
    }

    /**
     * Must be called after the scan callbacks for the period it covers. The steps run in order: an
     * optional reset, then the history updates, then the scan-period transitions, then one of
     * three branches chosen by which radios are on. Each branch reads the histories updated just
     * before it.
     */
    void updateState(HybridLocation wpsLocation, HybridLocation gpsLocation,
                     boolean gpsChosenOverWps, boolean isStationary, Timer now) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("updateState(isWifiConnected=" + _isWifiConnected + ", wifiScanCompleted="
                          + _wifiScanCompleted + ")");
        }

        // start over if this is the first call or the reset time has been exceeded
        if (_callTimer == null
            || timeElapsed(Tunables.getTrackingResetTime(), _callTimer, now)) {
            resetAux(now);
        }
        _callTimer = now;

        if (_wifiScanCompleted) {
            updateWpsHistory(wpsLocation, _numScannedAPs, isStationary, now);
        }
        // The pending scan is consumed whether or not it was used, so the next call starts clean.
        _wifiScanCompleted = false;
        _numScannedAPs = 0;

        // latestGpsLocation may be an older carried-over fix or null; gpsLocation itself is still
        // passed nowhere else in this path.
        HybridLocation latestGpsLocation = updateLastGpsLocation(gpsLocation, now);
        updateGpsHistory(latestGpsLocation, gpsChosenOverWps, now);

        updateWifiPeriod(now);

        // resetAux and every transition below keep at least one radio on.
        assert isWifiOn() || isGpsOn();

        if (isWifiOn() && isGpsOn()) {
            updateBothOn(latestGpsLocation, _isWifiConnected, now);
        } else if (isWifiOn()) {
            updateOnlyWifiOn(wpsLocation, _isWifiConnected, now);
        } else {
            updateOnlyGpsOn(now);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("new state: wifi period type= " + _wifiPeriod + "," + " gps needed = "
                          + isGpsOn());
        }
    }

    private boolean isWifiOn() {
        return _wifiPeriod != DISABLED_PERIOD;
    }

    private boolean isGpsOn() {
        return _isGpsOn;
    }

    /**
     * Sets _isGpsOn to true first so the assertion in turnGpsOff holds, and sets the period to
     * DISABLED first so the assertion in turnWifiOn holds; both calls also clear every history.
     * Setting _startTimer re-arms the start-up checks.
     */
    private void resetAux(Timer now) {
        _logger.debug("power reset called");
        _startTimer = now;

        // turn gps off and start wifi with a fast scan
        _isGpsOn = true;
        turnGpsOff();
        _wifiPeriod = DISABLED_PERIOD;
        turnWifiOn(SHORT_PERIOD, now);
    }

    private void clearWpsHistory() {
        _wpsHistory.clear();

        _isWpsStationary = false;
        _isWpsNonExtrap = false;
    }

    private void clearGpsHistory() {
        _gpsHistory.clear();
        _gpsNotGoodTimer = null;
        _gpsWinningTimer = null;
        _gpsChangeTimer = null;
        _lastGpsAge = null;
        _lastGpsLocation = null;
    }

    private void updateWpsHistory(HybridLocation location, int numScannedAPs, boolean isStationary,
                                  Timer now) {
        // save the last scan
        _periodChangeScansCompleted++;
        int nap = location == null ? 0 : location.getNAP();
        // A location with zero or unknown nap is treated as extrapolated, so it records the
        // maximum hpe and can never count as stationary.
        _isWpsNonExtrap = nap > 0;

        // non-extrapolated fixes get the measured error, and extrapolated fixes get the maximum
        // error
        int hpe;
        if (_isWpsNonExtrap) {
            hpe = location.getHPE();
        } else {
            hpe = Tunables.getMaxHPE().intValue();
        }

        _isWpsStationary = _isWpsNonExtrap && isStationary;

        WpsInfo info = new WpsInfo(numScannedAPs, nap, hpe, _isWpsStationary, now);
        if (_logger.isDebugEnabled()) {
            _logger.debug("adding to wps history: " + info);
        }
        _wpsHistory.add(info);
        // Ageing runs after each add, so entries past the history threshold drop out; the
        // constructor arguments suggest a minimum entry count may be kept.
        _wpsHistory.age(now);
    }

    /**
     * Returns the newest GPS fix seen, even from an earlier call, until its age reaches the
     * carry-over threshold; after that it returns null while keeping the stored fix.
     */
    private HybridLocation updateLastGpsLocation(HybridLocation gpsLocation, Timer now) {
        if (gpsLocation != null) {
            _lastGpsLocation = gpsLocation;
        }

        if (_lastGpsLocation == null
            || _lastGpsLocation.getAge().getElapsed(now) >= Tunables
                    .getTrackingGpsCarryOverThreshold()) {
            return null;
        } else {
            return _lastGpsLocation;
        }
    }

    private void updateGpsHistory(HybridLocation location, boolean gpsChosenOverWps, Timer now) {
        // add to history, skipping fixes without satellites and fixes already recorded
        boolean isFix = location != null;
        int nsat = isFix ? location.getSatellites() : 0;
        boolean hasSatellite = nsat > 0;
        // A fix counts as good only with strictly more satellites than the threshold. For example,
        // with a threshold of 4, five satellites are good and four are not.
        boolean isGood = nsat > Tunables.getGpsSatThreshold();

        GpsInfo lastGpsInfo = _gpsHistory.getLatest();
        // A carried-over fix arrives again with the same age object value, so comparing ages stops
        // the same fix from being recorded twice.
        if (hasSatellite && (lastGpsInfo == null
            || !lastGpsInfo.getAge().equals(location.getAge()))) {
            double speed;
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            } else {
                _logger.debug("gps fix has no speed, so using maximum speed");
                speed = Tunables.getMaxVelocity();
            }

            GpsInfo info = new GpsInfo(speed, location.getAge());
            if (_logger.isDebugEnabled()) {
                _logger.debug("adding to gps history: " + info);
            }
            _gpsHistory.add(info);
        }
        // The history is aged even when nothing is added, so old fixes expire during GPS outages.
        _gpsHistory.age(now);

        // update if gps changed from fix to no-fix or vice versa or from good to not good or vice
        // versa:
        // do not set _gpsChangeTimer to current time if location != null, as the new fix might be
        // older than the last
        if (_gpsChangeTimer == null || _isGpsFix != isFix || _isGpsGood != isGood) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("gps state changed from isFix=" + _isGpsFix + " isGood=" + _isGpsGood
                                + " to isFix=" + isFix + " isGood=" + isGood);
            }
            _isGpsFix = isFix;
            _isGpsGood = isGood;
            if (isFix) {
                _logger.debug("saving time of current fix");
                _gpsChangeTimer = location.getAge();
            } else if (_lastGpsAge != null) {
                _logger.debug("using time just past the last fix for no fix");
                // The no-fix period is measured from the previous fix's elapsed time less one
                // millisecond, clamped at zero, rather than from now.
                _gpsChangeTimer =
                        Timer.getInstance(Math.max(_lastGpsAge.getElapsed(now) - 1, 0), now);
            } else {
                _logger.debug("saving current time for no-fix since there is no previous fix");
                _gpsChangeTimer = now;
            }

            if (isGood) {
                _gpsNotGoodTimer = null;
            } else {
                if (_gpsNotGoodTimer == null) {
                    _gpsNotGoodTimer = now;
                }
            }
        }

        // GPS can count as winning only while Wi-Fi scans actively; at LONG_PERIOD or when
        // disabled, the timer is cleared.
        if (gpsChosenOverWps && isWifiActive()) {
            if (_gpsWinningTimer == null) {
                _gpsWinningTimer = now;
            }
        } else {
            _gpsWinningTimer = null;
        }

        // Recorded on every call, including null, so the no-fix branch above only sees the fix
        // from the immediately previous call.
        _lastGpsAge = location == null ? null : location.getAge();
    }

    private void updateWifiPeriod(Timer now) {
        switch ((int) _wifiPeriod) {
        case USER_PERIOD:
        case DISABLED_PERIOD:
            break;

        case SHORT_PERIOD:
            // Leaves the fast scan after roughly five seconds (4900 ms with the slack) or after
            // four recorded scans, whichever comes first.
            if (timeElapsed(FIVE_SECONDS, _periodChangeTimer, now)
                || _periodChangeScansCompleted >= 4) {
                _logger.debug("changing to user period after fast scan is complete");
                changeWifiPeriod(USER_PERIOD, now); // switch to user period if we are in this state
            }
            break;

        case MEDIUM_PERIOD:
            // With GPS on, MEDIUM is kept only while GPS keeps winning for a minute; with GPS off,
            // it is kept only while the latest WPS scan is stationary.
            if (isGpsOn()) {
                if (!gpsWinningFor(ONE_MINUTE, now)) {
                    _logger.debug("changing to user period from medium period because "
                                  + "gps is no longer consistently chosen over wps");
                    changeWifiPeriod(USER_PERIOD, now);
                }
            } else {
                if (!_isWpsStationary) {
                    _logger.debug("changing to user period from medium period because "
                                  + "got non-stationary");
                    changeWifiPeriod(USER_PERIOD, now); // not stationary, switch to user period
                }
            }
            break;

        case LONG_PERIOD:
            // The LONG period is left only once a non-extrapolated WPS fix appears. Fewer than
            // four GPS fixes in the last 19.9 seconds then selects the fast scan; otherwise the
            // caller's period is used.
            if (_isWpsNonExtrap) {
                if (gpsBadFor(TWENTY_SECONDS, 4, now)) {
                    _logger.debug("changing from long period to fast scan because "
                                  + "wps fix was obtained with bad gps");
                    changeWifiPeriod(SHORT_PERIOD, now);
                } else {
                    _logger.debug("changing from long period to user period because "
                                  + "wps fix was obtained and gps isn't bad");
                    changeWifiPeriod(USER_PERIOD, now);
                }
            }
            break;

        default:
            assert false;
            break;
        }
    }

    /**
     * Checks run in priority order, and the first one that acts returns. Order matters because
     * several conditions can hold at once, for example good GPS together with no WPS.
     */
    private void updateBothOn(HybridLocation gpsLocation, boolean isWifiConnected, Timer now) {
        _logger.debug("updateBothOn");

        // _isGpsGood can only be true after this call saw a fix with satellites, so gpsLocation is
        // non-null whenever the age lookup is reached. The window runs from the change time to the
        // current fix's age, not to now.
        if (gpsGoodFor(FIVE_SECONDS, gpsLocation)) {
            _logger.debug("turning wifi off because of good gps");
            turnWifiOff(now);
            // do not check anything else
            return;
        }

        // Needs at least four windowed WPS scans without nap over ten seconds, and at least two
        // GPS fixes whose average speed is within the low-speed limit.
        if (_wifiPeriod != LONG_PERIOD
            && noWpsFor(TEN_SECONDS, 4, now)
            && gpsLowSpeedFor(FIVE_SECONDS, 2, now)) {
            _logger.debug("lowering wifi scan rate because of low speed gps and no wps");
            changeWifiPeriod(LONG_PERIOD, now);
            return;
        }

        // if no wps for a while, lower the wifi scan rate.  this is in addition to the check above
        // because it doesn't apply if there is not enough time in the _gpsHistory
        if (_wifiPeriod != LONG_PERIOD
            && noWpsFor(TWENTY_SECONDS, 4, now)) {
            _logger.debug("lowering wifi scan rate because of no wps for a long time");
            changeWifiPeriod(LONG_PERIOD, now);
            return;
        }

        // Computed once because both of the next checks need it.
        boolean noGps = noGpsFor(TWENTY_SECONDS, now);
        if (noGps
            && wpsStationaryFor(TWENTY_SECONDS, 4, now)
            && wpsGoodFor(TWENTY_SECONDS, 4, now)) {
            _logger.debug("turning gps off and using medium wifi scan rate "
                          + "because of no gps fix and wps stationary");
            turnGpsOff();
            changeWifiPeriod(MEDIUM_PERIOD, now);
            return;
        }

        if (noGps && isWifiConnected
            && wpsGoodFor(TWENTY_SECONDS, 1, now)) {
            _logger.debug("turning gps off because no gps fix and associated");
            turnGpsOff();
            return;
        }

        // if gps has been winning consistently for the last 60 seconds, set the wps period to
        // medium
        if (_wifiPeriod == USER_PERIOD && gpsWinningFor(ONE_MINUTE, now)) {
            _logger.debug("switching to medium wifi scan rate because of gps "
                          + "consistently chosen for a long time");
            changeWifiPeriod(MEDIUM_PERIOD, now);
            return;
        }
    }

    private void updateOnlyWifiOn(HybridLocation location, boolean isWifiConnected, Timer now) {
        _logger.debug("updateOnlyWifiOn");

        // within five seconds of start-up, wait until we have at least 3 scans.
        // after 5 seconds + slack, do checks on what we have
        if (_startTimer != null) {
            int numScans = _wpsHistory.size();
            WpsInfo wpsSum = calculateWpsSums();

            // timeElapsed subtracts the 100 ms slack, so the waiting phase ends once 4901 ms have
            // passed since the reset, or as soon as three scans exist.
            if (numScans < 3 && !timeElapsed(FIVE_SECONDS + 1, _startTimer, now)) {
                if (numScans > 0) {
                    // if poor wifi scans at the start, turn on gps. an example is 1 scan with 1 AP
                    int averageAPs =
                            StatisticMath.divideCeiling(wpsSum.numScannedAPs(), numScans);
                    if (averageAPs <= 1) {
                        // Cleared before turning GPS on, so these checks never run again until the
                        // next reset.
                        _startTimer = null;

                        _logger.debug("turning gps on because of poor wifi scan at start-up");
                        turnGpsOn();
                    }
                }

                return;
            }

            _logger.debug("performing one time start-up checks");
            _startTimer = null;
            if (numScans > 0) {
                // see if the wps fixes are good enough that we can leave gps off
                int averageHPE = wpsSum.hpe() / numScans;

                int averageAPs = StatisticMath.divideCeiling(wpsSum.numScannedAPs(), numScans);

                if (_logger.isDebugEnabled()) {
                    _logger.debug("num scans=" + numScans + "; average APs=" + averageAPs
                                  + "; average HPE=" + averageHPE);
                }

                // if very many access points are in range, i.e. 19 or more,
                // and good hpe, i.e. < 75
                if (averageAPs > 18 && averageHPE < 75) {
                    return;
                }

                // if associated,
                // and many access points are in range, i.e. 9 or more,
                // and good hpe, i.e. < 100
                if (isWifiConnected && averageAPs > 8 && averageHPE < 100) {
                    return;
                }
            }

            _logger.debug("turning gps on from one time start-up checks");
            turnGpsOn();
            return;
        }

        // Once the start-up phase is over, a missing WPS location or a mostly moving WPS window
        // each turn GPS on.
        if (location == null) {
            _logger.debug("turning gps on from no wps fix");
            turnGpsOn();
        } else if (wpsMajorityMovingFor(TEN_SECONDS, 4, now)) {
            _logger.debug("turning gps on from non-stationary wps");
            turnGpsOn();
        }
    }

    private void updateOnlyGpsOn(Timer now) {
        _logger.debug("updateOnlyGpsOn");

        // The GPS history holds only fixes with satellites, so zero entries in the last 2.9
        // seconds means no satellites at all.
        if (noSatellitesFor(THREE_SECONDS, now)) {
            _logger.debug("turning wifi on from gps with no satellites");
            turnWifiOn(SHORT_PERIOD, now);
        } else if (gpsNotGoodFor(TEN_SECONDS, now)) {
            _logger.debug("turning wifi on from poor gps");
            // turn wifi on in the lowest power mode
            turnWifiOn(LONG_PERIOD, now);
        }
    }

    private boolean noWpsFor(long timeWindow, int iterationWindow, Timer now) {
        Pair<WpsInfo, Integer> info = calculateWpsSums(timeWindow, iterationWindow, now);
        // Returns null-safe false until the window holds enough scans covering enough time; true
        // only when every counted scan had zero nap.
        return info != null && info.first.nap() == 0;
    }

    private boolean wpsGoodFor(long timeWindow, int iterationWindow, Timer now) {
        Pair<WpsInfo, Integer> info = calculateWpsSums(timeWindow, iterationWindow, now);
        // Needs an integer average hpe below 150 and a rounded-up average nap above 3. For
        // example, hpe 500 and nap 13 over 4 scans give 125 and 4, which is good.
        return info != null && info.first.hpe() / info.second < 150
               && StatisticMath.divideCeiling(info.first.nap(), info.second) > 3;
    }

    private boolean wpsStationaryFor(long timeWindow, int iterationWindow, Timer now) {
        Pair<WpsInfo, Integer> info = calculateWpsSums(timeWindow, iterationWindow, now);
        // Every counted scan must be stationary, because each entry adds exactly 0 or 1 to the
        // stationary sum.
        return info != null && info.first.stationary() == info.second;
    }

    private boolean wpsMajorityMovingFor(long timeWindow, int iterationWindow, Timer now) {
        Pair<WpsInfo, Integer> info = calculateWpsSums(timeWindow, iterationWindow, now);
        // Fewer than half of the counted scans are stationary. For example, 1 of 4 gives 2 < 4,
        // which is true, while 2 of 4 gives 4 < 4, which is false.
        return info != null && 2 * info.first.stationary() < info.second;
    }

    private boolean gpsGoodFor(long window, HybridLocation location) {
        return _isGpsGood && timeElapsed(window, _gpsChangeTimer, location.getAge());
    }

    private boolean gpsNotGoodFor(long window, Timer now) {
        // Null whenever GPS is currently good, so this is false until the not-good state has
        // lasted for the window.
        return _gpsNotGoodTimer != null && timeElapsed(window, _gpsNotGoodTimer, now);
    }

    private boolean gpsBadFor(long window, int numFixesThreshold, Timer now) {
        if (numFixesThreshold <= 0) {
            throw new IllegalArgumentException(
                                               "numFixesThreshold must be greater than zero: "
                                                       + numFixesThreshold);
        }

        // Counts recorded fixes younger than the window less the slack; fixes without satellites
        // are never in the history.
        return _gpsHistory.getNumInWindow(now, window - TrackingPowerManager.ADJUSTMENT_FACTOR) < numFixesThreshold;
    }

    private boolean noGpsFor(long window, Timer now) {
        // _gpsChangeTimer marks the fix-to-no-fix change, so this measures how long the fix has
        // been missing.
        return !_isGpsFix && timeElapsed(window, _gpsChangeTimer, now);
    }

    private boolean noSatellitesFor(long window, Timer now) {
        return gpsBadFor(window, 1, now);
    }

    private boolean gpsLowSpeedFor(long window, int minFixes, Timer now) {
        if (minFixes <= 0) {
            throw new IllegalArgumentException("minFixes must be greater than zero: " + minFixes);
        }

        // Unlike the WPS sums, this never returns null; the count check below guards both the
        // minimum number of fixes and a division by zero.
        Pair<GpsInfo, Integer> info = calculateGpsSums(window, now);
        // average speed at or below the low speed threshold
        return info.second >= minFixes
               && (info.first.speed() / info.second) <= 2.2222222222222223;
    }

    private boolean gpsWinningFor(long window, Timer now) {
        return _gpsWinningTimer != null && timeElapsed(window, _gpsWinningTimer, now);
    }

    /**
     * Every period change restarts the period timer and the scan count that SHORT_PERIOD uses to
     * decide when to leave.
     */
    private void setWifiPeriod(long period, Timer now) {
        _wifiPeriod = period;
        _periodChangeTimer = now;
        _periodChangeScansCompleted = 0;
    }

    /**
     * Changes the rate of an already running scan without clearing the WPS history, unlike
     * turnWifiOn and turnWifiOff.
     */
    private void changeWifiPeriod(long period, Timer now) {
        if (_logger.isInfoEnabled()) {
            _logger.info("changing wifi period from " + toString(_wifiPeriod) + " to "
                         + toString(period));
        }

        assert isWifiOn();
        setWifiPeriod(period, now);
    }

    private void turnWifiOn(long period, Timer now) {
        if (_logger.isInfoEnabled()) {
            _logger.info("turning wifi on with period " + toString(period));
        }

        assert !isWifiOn();
        setWifiPeriod(period, now);
        clearWpsHistory(); // make sure we start with a clean slate
    }

    private void turnWifiOff(Timer now) {
        if (_logger.isInfoEnabled()) {
            _logger.info("turning wifi off (period was " + toString(_wifiPeriod) + ")");
        }

        assert isWifiOn();
        setWifiPeriod(DISABLED_PERIOD, now);
        clearWpsHistory(); // make sure we start with a clean slate
    }

    /**
     * The WPS history is cleared too, so WPS windows after the switch reflect only scans taken
     * under the new GPS state.
     */
    private void turnGpsOn() {
        _logger.info("turning gps on");

        assert !_isGpsOn;
        _isGpsOn = true;
        clearGpsHistory(); // make sure we start with a clean slate
        _wpsHistory.clear();
    }

    private void turnGpsOff() {
        _logger.info("turning gps off");

        assert _isGpsOn;
        _isGpsOn = false;
        clearGpsHistory(); // make sure we start with a clean slate
        _wpsHistory.clear();
    }

    /**
     * LONG_PERIOD counts as inactive because scans are too sparse for GPS winning over WPS to mean
     * anything.
     */
    private boolean isWifiActive() {
        return _wifiPeriod != DISABLED_PERIOD && _wifiPeriod != LONG_PERIOD;
    }

    /**
     * Sums the whole WPS history, not a time window; it is used only by the start-up checks, which
     * run right after a reset cleared that history.
     */
    private WpsInfo calculateWpsSums() {
        WpsInfo result = new WpsInfo();
        for (WpsInfo wpsInfo : _wpsHistory) {
            result.add(wpsInfo);
        }

        return result;
    }

    /**
     * Returns null when the window holds fewer than iterationWindow scans, or when the last scan
     * iterated is not yet timeWindow old, so a true result always rests on history that spans the
     * whole window.
     */
    private Pair<WpsInfo, Integer> calculateWpsSums(long timeWindow, int iterationWindow,
                                                    Timer now) {
        WpsInfo result = new WpsInfo();
        Timer timer = null;
        int total = 0;
        for (WpsInfo info : _wpsHistory.getInWindow(timeWindow
                                                            - TrackingPowerManager.ADJUSTMENT_FACTOR,
                                                    iterationWindow, now)) {
            result.add(info);
            timer = info.getAge();
            total++;
        }

        if (total < iterationWindow) {
            return null;
        }

        if (!timeElapsed(timeWindow, timer, now)) {
            return null;
        }

        return Pair.create(result, total);
    }

    private Pair<GpsInfo, Integer> calculateGpsSums(long window, Timer now) {
        GpsInfo result = new GpsInfo();
        int total = 0;
        for (GpsInfo info : _gpsHistory.getInWindow(now, window)) {
            result.add(info);
            total++;
        }

        return Pair.create(result, total);
    }

    private String toString(long period) {
        if (period == DISABLED_PERIOD) {
            return "<disabled>";
        } else if (period == USER_PERIOD) {
            return "<user period>";
        } else {
            return String.valueOf(period);
        }
    }

    /**
     * Applies the 100 ms slack, so a 5000 ms window is satisfied at 4900 ms elapsed. The timer
     * must be non-null.
     */
    private static boolean timeElapsed(long window, Timer timer, Timer now) {
        return timer.getElapsed(now) >= window - TrackingPowerManager.ADJUSTMENT_FACTOR;
    }

    /**
     * Serves both as a per-scan history entry and, when made with the no-argument constructor, as
     * an accumulator with a null age whose fields hold sums.
     */
    private static class WpsInfo implements HasAge {
        private int _numScannedAPs;
        private int _nap;
        private int _hpe;
        private int _stationary;
        private final Timer _age;

        WpsInfo() {
            this(0, 0, 0, false, null);
        }

        WpsInfo(int numScannedAPs, int nap, int hpe, boolean stationary, Timer age) {
            if (numScannedAPs < 0 || nap < 0 || hpe < 0) {
                throw new IllegalArgumentException(
                                                   "numScannedAPs, nap, and hpe must each be greater than zero");
            }

            _numScannedAPs = numScannedAPs;
            _nap = nap;
            _hpe = hpe;
            // Stored as 0 or 1, so adding entries together counts the stationary scans.
            _stationary = stationary ? 1 : 0;
            _age = age;
        }

        void add(WpsInfo info) {
            _numScannedAPs += info._numScannedAPs;
            _nap += info._nap;
            _hpe += info._hpe;
            _stationary += info._stationary;

            // These assertions catch integer overflow in the running sums.
            assert _numScannedAPs >= 0;
            assert _nap >= 0;
            assert _hpe >= 0;
            assert _stationary >= 0;
        }

        int numScannedAPs() {
            return _numScannedAPs;
        }

        int nap() {
            return _nap;
        }

        int hpe() {
            return _hpe;
        }

        int stationary() {
            return _stationary;
        }

        @Override
        public Timer getAge() {
            return _age;
        }

        @Override
        public String toString() {
            return "numScannedAPs=" + _numScannedAPs + " nap=" + _nap + " hpe=" + _hpe
                   + " stationary=" + _stationary + " age="
                   + (_age == null ? "undefined" : _age.getElapsed());
        }
    }

    /**
     * A per-fix history entry, or a speed accumulator with a null age when made with the
     * no-argument constructor.
     */
    private static class GpsInfo implements HasAge {
        private double _speed;
        private final Timer _age;

        GpsInfo() {
            this(0, null);
        }

        GpsInfo(double speed, Timer age) {
            if (speed < 0) {
                throw new IllegalArgumentException("speed must be greater than zero: " + speed);
            }

            _speed = speed;
            _age = age;
        }

        /**
         * Only speed is summed; the accumulator's age stays null.
         */
        void add(GpsInfo info) {
            _speed += info._speed;
        }

        double speed() {
            return _speed;
        }

        @Override
        public Timer getAge() {
            return _age;
        }

        @Override
        public String toString() {
            return "speed=" + _speed + " age=" + (_age == null ? "undefined" : _age.getElapsed());
        }
    }
}
