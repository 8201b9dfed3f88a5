package com.fenbetia.spi;

import android.os.SystemClock;

/**
 * A default implementation of the {@link Timer} class. See {@link Timer} for details.
 */

public final class TimerImpl extends Timer
{
	/**
	 * Get elapsed real time.
	 *
	 * @return number of milliseconds elapsed
	 */

	public long getTicks()
	{
		// Counts from boot, including deep sleep, and is unaffected by wall-clock changes.
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Clone the timer.
	 *
	 * @return the clone
	 */

	protected Timer clone()
	{
		return new TimerImpl();
	}
}
