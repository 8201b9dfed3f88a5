package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Pair;

/**
 * Always wants GPS, never the accelerometer, always allows network requests, and ignores every
 * notification.
 */
class CertifiedLocationPowerManager implements IPowerManager
{
	private static final int SHORT_PERIOD = 1000;
	private static final int MEDIUM_PERIOD = 5000;
	private static final int FAST_SCAN_TIMEOUT = 5000;
	
	private Timer _timer;
	
	CertifiedLocationPowerManager()
	{
		reset();
		
		updateUserPeriod(SHORT_PERIOD);
		
		align(null);
	}
	
	public void reset()
	{
		// Restarts the fast-scan window that getWifiPeriod measures from.
		_timer = Timer.getInstance();
	}
	
	public void align(Timer now)
	{
		// no alignment for Certified Location
	}
	
	public long getWifiPeriod(long timeBetweenSearches, Timer now)
	{
		// scan fast right after a reset, then slow down
		if (_timer.getElapsed(now) > FAST_SCAN_TIMEOUT) {
			// For example, with timeBetweenSearches 2000, the period is 1000 for the first 5000 ms
			// after reset and 5000 afterwards. A larger timeBetweenSearches is honoured only after
			// the fast window.
			return Math.max(MEDIUM_PERIOD, timeBetweenSearches);
		}
		
		return Math.min(SHORT_PERIOD, timeBetweenSearches);
	}
	
	public Pair<Boolean, Long> isGpsNeeded(long timeUntilLocationNeeded, Pair<Boolean, Long> timeBetweenSearches, Timer now)
	{
		// GPS is always needed
		return Pair.create(true, Long.MAX_VALUE);
	}
	
	public void stopGpsSearch()
	{
		// nothing to be done
	}
	
	public boolean isAccelerometerNeeded(long timeUntilLocationNeeded)
	{
		// certified locations never need the accelerometer
		return false;
	}
	
	public boolean isNetworkRequestAllowed(long timeUntilLocationNeeded)
	{
		// certified locations always allow network requests
		return true;
	}
	
	public long timeUntilScanNeeded(long timeUntilLocationNeeded)
	{
		// Long.MIN_VALUE is the most negative long, so a scan is always reported as already due.
		return Long.MIN_VALUE;
	}
	
	public void updateUserPeriod(long userPeriod)
	{
		// certified locations ignore the user period
	}
	
	public void updateWifiConnected(boolean isWifiConnected)
	{
		// certified locations do not care if wifi is connected
	}
	
	public void wifiScanCompleted(Scan scan)
	{
		// we don't care that the scan is done
	}
	
	public void cellSampleCompleted(Timer now, boolean success)
	{
		// we don't care that the cell sample is done
	}
}
