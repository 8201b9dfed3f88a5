package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Pair;

/**
 * Methods split into queries (getWifiPeriod, isGpsNeeded, isAccelerometerNeeded,
 * isNetworkRequestAllowed, timeUntilScanNeeded) and notifications (updateUserPeriod,
 * updateWifiConnected, wifiScanCompleted, cellSampleCompleted) that only feed state. An
 * implementation may ignore any notification, as CertifiedLocationPowerManager does.
 */
interface IPowerManager
{
	/**
	 * resets the internal state of this power manager
	 */
	
	void reset();
	
	/**
	 * align this power manager's period to a time, if that time is not null.
	 * 
	 * this call is very dependent on the algorithm.  some algorithms will need
	 * no alignment (e.g. CertifiedLocation).
	 * 
	 * @param time
	 *          the time to align to
	 */
	
	void align(Timer time);
	
	/**
	 * returns the period between wifi scans for this algorithm
	 *
	 * @param now
	 *          the current time
	 * @param timeBetweenSearches
	 *          the minimum time between full scans (waking the receiver)
	 * @return the period to search at
	 */

	long getWifiPeriod(long timeBetweenSearches, Timer now);
	
	/**
	 * returns a pair whose first is true if this algorithm would like UnifiedScanManager to scan for GPS at the next opportunity, and
	 * whose second is the time after which it would be okay to search for GPS.
	 *
	 * @param timeUntilLocationNeeded
	 *          the time until we need to report the next location
	 * @param timeBetweenSearches
	 *          the time between searches
	 * @param now
	 *          the time now
	 *
	 * @return true if this algorithm wants GPS
	 */
	
	Pair<Boolean, Long> isGpsNeeded(long timeUntilLocationNeeded, Pair<Boolean, Long> timeBetweenSearches, Timer now);

	/**
	 * called when we no longer need the GPS
	 */
	
	void stopGpsSearch();
	
	/**
	 * returns true if we want readings from the accelerometer
	 * 
	 * @param timeUntilLocationNeeded
	 *          the time until a location is needed
	 * @return true if accelerometer readings are needed
	 */

	boolean isAccelerometerNeeded(long timeUntilLocationNeeded);

	/**
	 * returns true if we want to be able to send requests to the server
	 * 
	 * @param timeUntilLocationNeeded
	 *          the time until a location is needed
	 * @return true if a network request is allowed
	 */

	boolean isNetworkRequestAllowed(long timeUntilLocationNeeded);

	/**
	 * returns the time until UnifiedScanManager should request a wifi and cell scan
	 *
	 * @param timeUntilLocationNeeded
	 *          the time until we need to report the next location
	 * @return time until the next wifi and cell scan should take place
	 */
	
	long timeUntilScanNeeded(long timeUntilLocationNeeded);
	
	/**
	 * informs this algorithm of the latest update period from the client.
	 *
	 * @param period
	 *          the update period requested by the user
	 */
	
	void updateUserPeriod(long period);
	
	/**
	 * informs this algorithm whether or not we have a usable wifi connection
	 */
	
	void updateWifiConnected(boolean isWifiConnected);
	
	/**
	 * informs this algorithm that a wifi scan was completed
	 * 
	 * @param scan
	 *          the completed scan
	 */
	
	void wifiScanCompleted(Scan scan);
	
	/**
	 * informs this algorithm that a cell sample was completed, whether or not there is valid data
	 * 
	 * @param now
	 *          the time
	 * @param cellsSeen
	 *          true if there was cell data
	 */
	
	void cellSampleCompleted(Timer now, boolean cellsSeen);
}
