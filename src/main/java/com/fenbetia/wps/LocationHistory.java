package com.fenbetia.wps;

import com.fenbetia.spi.Timer;

/** a class that maintains per-tracker location history */
class LocationHistory
{
    /**
     * Returns another instance of LocationHistory.
     * @param maxAge the maximum length of history to keep
     */
    LocationHistory(long maxAge)
    {
	// Both lists share the same maximum age, so raw and smoothed history cover the same span.
	_rawLocations      = new AgedList<HybridLocation>(maxAge);
	_smoothedLocations = new AgedList<HybridLocation>(maxAge);
    }

    /**
     * Ages the internal stores to current time.
     * @param now the current time
     */
    void age(Timer now)
    {
	// Aging both lists together keeps them trimmed to the same window.
	_rawLocations.age(now);
	_smoothedLocations.age(now);
    }

    /**
     * Add locations to the tracker
     * @param position the raw position
     * @param smoothedPosition the smoothed position
     */
    void add(HybridLocation position, HybridLocation smoothedPosition)
    {
	// Both positions must be non-null. Clones are stored rather than the caller's objects, one raw
	// and one smoothed entry per call.
	assert position != null && smoothedPosition != null;
	_rawLocations.add(position.clone());
	_smoothedLocations.add(smoothedPosition.clone());
    }

    /** Clears all tracker history. */
    void clear()
    {
	_rawLocations.clear();
	_smoothedLocations.clear();
    }

    /**
     * Gets the most recent raw location from tracker history.
     * @return the most recent location (the most recent of all locations added to tracker)
     */
    HybridLocation getLastLocation()
    {
	// Ignores age beyond the list's own trimming; use getLastLocationWithin to bound it.
	return _rawLocations.getLatest();
    }

    /**
     * Gets the most recent smoothed location from tracker history.
     * @return the most recent smoothed location (the most recent of all locations added to tracker)
     */
    HybridLocation getLastSmoothedLocation()
    {
	return _smoothedLocations.getLatest();
    }

    /**
     * Gets the most recent raw location from tracker history
     * that's within the last specified number of milliseconds.
     * @param now the current time
     * @param timeInMS interval to return location history for
     * @return the most recent location (the most recent location added to
     * tracker that's within specified window)
     */
    HybridLocation getLastLocationWithin(Timer now, long timeInMS)
    {
	return _rawLocations.getLatestInWindow(now, timeInMS);
    }

    /**
     * Gets the most recent smoothed location from tracker history
     * that's within the last specified number of milliseconds.
     * @param now the current time
     * @param timeInMS interval to return location history for
     * @return the most recent smoothed location (the most recent location added to
     * tracker that's within specified window)
     */
    HybridLocation getLastSmoothedLocationWithin(Timer now, long timeInMS)
    {
	return _smoothedLocations.getLatestInWindow(now, timeInMS);
    }

    /**
     * Gets the location history stack.
     * @return a sequence of HyrbidLocations, in increasing order of
     * age (the most recent items first in the sequence)
     */
    Iterable<HybridLocation> getLocations()
    {
	// Returns the live list, not a copy, so later add, age or clear calls change what it yields.
	return _rawLocations;
    }

    /**
     * Gets the smoothed location history stack.
     * @return a sequence of HyrbidLocations, in increasing order of
     * age (the most recent items first in the sequence)
     */
    Iterable<HybridLocation> getSmoothedLocations()
    {
	// Also the live list, not a copy.
	return _smoothedLocations;
    }

    /**
     * Gets the location history stack that's within the last specified number of milliseconds.
     * @param now the current time
     * @param timeInMS interval to return location history for
     * @return a sequence of HyrbidLocations, in increasing order of
     * age, that are within the specified window (the most recent
     * items first in the sequence)
     */
    Iterable<HybridLocation> getLocations(Timer now, long timeInMS)
    {
	return _rawLocations.getInWindow(now, timeInMS);
    }

    /**
     * Gets the smoothed location history stack that's within the last specified number of milliseconds.
     * @param now the current time
     * @param timeInMS interval to return location history for
     * @return a sequence of HyrbidLocations, in increasing order of
     * age, that are within the specified window (the most recent
     * items first in the sequence)
     */
    Iterable<HybridLocation> getSmoothedLocations(Timer now, long timeInMS)
    {
	return _smoothedLocations.getInWindow(now, timeInMS);
    }

    private final AgedList<HybridLocation>         _rawLocations;
    private final AgedList<HybridLocation>         _smoothedLocations;
}
