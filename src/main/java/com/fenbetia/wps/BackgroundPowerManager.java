package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Pair;

/**
 * Power manager for background location scheduling.
 */
class BackgroundPowerManager
    implements
	IPowerManager
{
    BackgroundPowerManager()
    {
	reset();

	// The initial period only feeds isNetworkRequestAllowed; with 21000 the bound is the smaller
	// of 0.2 * 21000 = 4200 and the padding.
	updateUserPeriod(21000L);
	// Must run before isGpsNeeded: with no alignment, timeToNextGpsStart reads
	// _initializationTimer.
	align(null);
    }
    

    // these methods are documented in the IPowerManager interface

    @Override
    public void reset()
    {
	stopGpsSearch();
    }


    @Override
    public void align(Timer nextScanTimer)
    {
	// this power manager only tracks when the last gps scan happened;
	// the cell sample time is reset on every alignment

	_lastGpsTimer = nextScanTimer;
	_lastCellSampleTimer = null;

	if (nextScanTimer == null) {
	    // without an alignment point, the next gps scan is scheduled
	    // relative to the time of initialization

	    _initializationTimer = Timer.getInstance();
	}
    }


    @Override
    public long getWifiPeriod(long basePeriod, Timer t)
    {
	return basePeriod;
    }


    @Override
    public void stopGpsSearch()
    {
	if (_gpsTimer != null) {
	    _logger.debug("stopping GPS search");
	    _gpsTimer = null;
	}
    }


    @Override
    public boolean isAccelerometerNeeded(long nextScanEvent)
    {
	return false;
    }


    @Override
    public Pair<Boolean, Long> isGpsNeeded(long nextScanEvent, Pair<Boolean, Long> wifiPeriod, Timer timer)
    {
	if (isGpsRunning()) {
	    // A timeout counts as a failure: _gpsFailTimer then holds off the next start for the
	    // configured off time.
	    if (timeToNextGpsStop(timer) <= 0) {
		// the gps is running, but its lease time is up

		_logger.debug("cancelling GPS search since it timed out");
		stopGpsSearch();
		_gpsFailTimer = timer;
	    } else if (timeUntilGpsNeeded(nextScanEvent) > 0) {
		// the GPS is running, but it is no longer needed now
		
		_logger.debug("cancelling GPS search without changing alignment since it is no longer needed now");
		// This stop leaves _gpsFailTimer unchanged, so no off time is added.
		stopGpsSearch();
	    }
	} else {
	    // the gps is not running, determine if it should be running

	    if (timeToNextGpsStart(nextScanEvent, wifiPeriod, timer) <= 0) {
		_logger.debug("starting GPS search");
		// Starts once the computed delay has reached zero or passed.
		_gpsTimer = timer;
	    }
	}

	// The Long is the ms until the gps should stop when running, or until it should start
	// otherwise; zero or negative means now.
	return Pair.create(isGpsRunning(),
	    Long.valueOf(isGpsRunning() ?
            timeToNextGpsStop(timer) :
            timeToNextGpsStart(nextScanEvent, wifiPeriod, timer)));
    }


    @Override
    public boolean isNetworkRequestAllowed(long wifiCalendarTime)
    {
	// a network searching is only allowed near the period boundary

	return wifiCalendarTime <= Math.min(0.2 * _userPeriod, Tunables.getNetworkAllowedPadding());
    }


    @Override
    public long timeUntilScanNeeded(long t)
    {
	return t;
    }


    @Override
    public void cellSampleCompleted(Timer timer, boolean success)
    {
	// Failed samples leave the previous sample time in place.
	if (success) _lastCellSampleTimer = Timer.getInstance(-Tunables.getBackgroundGpsStartDelay(), timer);
    }


    @Override
    public void wifiScanCompleted(Scan scan)
    {
    }


    @Override
    public void updateWifiConnected(boolean wifiConnected)
    {
    }


    @Override
    public void updateUserPeriod(long userPeriod)
    {
	_userPeriod = userPeriod;
    }


    /**
     * Returns the amount of time that must elapse until the next GPS "on"
     * event.
     * @param nextScanEvent the number of ms until the wifi scan search
     * @return the amount of time that must elapse until the next GPS "on"
     * event
     */
    private long timeUntilGpsNeeded(long nextScanEvent)
    {
	// Positive while the scan is still further off than the negated start delay; a running search
	// is then stopped.
	return nextScanEvent + Tunables.getBackgroundGpsStartDelay();
    }


    /**
     * Returns the next time at which to turn the GPS on.
     * @param nextScanEvent the number of ms until the wifi scan search
     * @param wifiPeriod a scan period to use (and whether internal or
     * external)
     * @param timer the current time
     * @return the next time at which to turn the GPS on
     */
    private long timeToNextGpsStart(long nextScanEvent, Pair<Boolean, Long> wifiPeriod, Timer timer)
    {
	// if the alignment point has not yet been set, then we initialize the
	// nextTime variable so that wifi or cell searchs could be at the start

	long nextTime;

	if (_lastGpsTimer == null) {
	    // Zero or negative: the first start is due from initialization, before the delay added
	    // below.
	    nextTime = -_initializationTimer.getElapsed(timer);
	} else {
	    // Example: period 60000 with 45000 elapsed since the last scan event gives 15000; a
	    // nextScanEvent of 20000 raises it to 20000, and the start delay is then added.
	    nextTime = wifiPeriod.second - getLastScanEvent(wifiPeriod.first).getElapsed(timer);
	}

	// is there some reason whatsoever that we would not be allowed to
        // scan? If the nextTime value is before we could actually do the scan,
        // then let's push it later.

	nextTime = Math.max(nextTime, nextScanEvent);

	// our next scan should not occur during the next "Tunables.
	// getBackgroundGps*Delay()" amount of time

	nextTime += Tunables.getBackgroundGpsStartDelay();

        // if the GPS has never failed, this is really easy

	if (_gpsFailTimer == null) return nextTime;

	// if the GPS has failed previously, we determined that we couldn't run
	// it again for Tunables.getBackgroundGpsOffTime.  figure out when
	// that is relative to our nextTime, and use whichever value is later

	long gpsRepeatTime =
	    Tunables.getBackgroundGpsOffTime() - _gpsFailTimer.getElapsed(timer);

	// the number of ms until the next GPS scan
	
	return Math.max(nextTime, gpsRepeatTime);
    }
    

    /**
     * Returns the last scan event.
     * @param isExternal <code>true</code> if the override scan period
     * is external, or <code>false</code> if it is internal
     * @return the last scan event
     */
    private Timer getLastScanEvent(boolean isExternal)
    {
        // Only reached with _lastGpsTimer set. An internal period always uses the last gps timer;
        // an external one uses the cell sample timer when _lastGpsTimer compares greater than or
        // equal to it.
        return isExternal ? (_lastCellSampleTimer!=null&&_lastGpsTimer.compareTo(_lastCellSampleTimer)>=0?_lastCellSampleTimer:_lastGpsTimer) : _lastGpsTimer;
    }


    /**
     * Returns the next time at which to turn the GPS off.
     * @param timer the current time
     * @return the next time at which to turn the GPS off
     */
    private long timeToNextGpsStop(Timer timer)
    {
	// Zero or negative once the timeout has elapsed since the search started; only valid while
	// _gpsTimer is set.
	return Tunables.getBackgroundGpsTimeout() - _gpsTimer.getElapsed(timer);
    }


    /**
     * Returns <code>true</code> iff the GPS is currently running.
     */
    private boolean isGpsRunning()
    {
	return _gpsTimer != null;
    }
    

    private final Logger _logger = Logger.getLogger(BackgroundPowerManager.class);

    /**
     * Set when {@link #align} is called with <code>null</code>.  While no gps
     * scan has been aligned, this timer is used to schedule the next gps scan.
     */
    private Timer _initializationTimer;

    /**
     * If non-null, defines when the last GPS operation was started.
     */
    private Timer _gpsTimer;

    /**
     * Stores the last time a GPS scan was attempted.
     */
    private Timer _lastGpsTimer;

    /**
     * If non-null, this is the time when the gps was last turned on but failed
     * to complete its scan.
     */
    private Timer _gpsFailTimer = null;

    /**
     * The last time a cell sample was completed.
     */
    private Timer _lastCellSampleTimer;

    /**
     * the period set by our user for how frequently to compute locations.
     */
    private long _userPeriod;
}
