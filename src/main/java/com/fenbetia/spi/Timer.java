package com.fenbetia.spi;

import java.io.Serializable;

/**
 * A wrapper for {@link android.os.SystemClock#elapsedRealtime()} to track elapsed time. The
 * implementation can be replaced by injecting a prototype for cloning.
 */

public abstract class Timer implements Comparable<Timer>, Serializable
{
	/**
	 * Estimate the amount of time elapsed since creation of this timer.
	 *
	 * @return elapsed milliseconds between the time when this instance of the timer was created, and
	 *         when this method was called
	 */

	public long getElapsed()
	{
		// Example: created at tick 1000 and read at tick 4500 gives 3500 ms.
		return getTicks() - _start;
	}

	/**
	 * Measure the elapsed time between this timer, and the given timer.
	 *
	 * @param now the timer that is assumed to have begun time tracking later than this instance
	 * @return elapsed milliseconds from the start of this timer, until the other timer begun
	 */

	public long getElapsed(Timer now)
	{
		// This is now's start minus this start. It is positive when now started later.
		return now.getDelta(this);
	}

	/**
	 * Measure the time difference between two timers, i.e. the time when this timer was created,
	 * minus the time when the other timer was created. Note that if this timer was created before the
	 * other, this method will return a signed negative number.
	 *
	 * @param when the other timer used in the comparison
	 * @return elapsed milliseconds between the other timer, and this instance
	 */

	public long getDelta(Timer when)
	{
		// Example: this start 5000 and when start 2000 gives 3000. Swapped, it gives -3000.
		return _start - when._start;
	}

	/**
	 * Get elapsed real time.
	 *
	 * @return number of milliseconds elapsed
	 */

	protected abstract long getTicks();

	/**
	 * Compare this timer to another one. "Lesser" timer is created LATER than the "greater" one. This
	 * method is used to sort timers by age.
	 *
	 * @param o other timer to compare to
	 * @return comparison result as describe above
	 */

	public int compareTo(Timer o)
	{
		// The order is reversed, so a later start compares as less. Comparing instead of
		// subtracting avoids overflow.
		return _start > o._start ? -1 : (_start < o._start ? 1 : 0);
	}

	/**
	 * Compare this timer to another object.
	 *
	 * @param o other object to compare to
	 * @return <code>true</code> if both objects refer to the same time of creation,
	 *         <code>false</code> otherwise
	 */

	public boolean equals(Object o)
	{
		if (o == null) return false;
		try
		{
			// Only the start tick counts, so timers of different subclasses with the same start
			// are equal.
			return _start == ((Timer) o)._start;
		}
		catch (ClassCastException e)
		{
			return false;
		}
	}

	/**
	 * Get the hash for this time-keeper.
	 *
	 * @return hash for this timer
	 */

	public int hashCode()
	{
		// Keeps the low 32 bits of the start. It stays consistent with equals because both use
		// only _start.
		return (int) _start;
	}

	/**
	 * Clone the timer.
	 *
	 * @return the clone
	 */

	protected abstract Timer clone();

	/**
	 * Set the prototype to be used for cloning.
	 *
	 * @param prototype prototype instance that will be used for all cloning operations
	 */

	public static synchronized void setPrototype(Timer prototype)
	{
		_prototype = prototype;
	}

	/**
	 * Create a new Timer instance starting at the current time.
	 *
	 * @return the new instance
	 */

	public static final Timer getInstance()
	{
		// The prototype picks the subclass. TimerImpl's clone starts a fresh timer at the current
		// tick.
		if (_prototype == null) return new TimerImpl();
		else return _prototype.clone();
	}

	/**
	 * Create a new Timer instance, and set elapsed time to a custom value.
	 *
	 * @param initialElapsed how long the timer has been running overall, prior to construction of
	 *            this object
	 * @return the new instance, set at the specified start time
	 */

	public static final Timer getInstance(long initialElapsed)
	{
		Timer timer = getInstance();
		// Moving the start back makes getElapsed report initialElapsed right away. For example,
		// 2000 reads as about 2000 at once.
		timer._start -= initialElapsed;
		return timer;
	}

	/**
	 * Create a new Timer instance, and set the elapsed time relative to another timer.
	 *
	 * @param initialElapsed how long the timers were running relative to each other
	 * @param now the timer relative to which the timers will be set
	 * @return the new instance
	 */

	public static final Timer getInstance(long initialElapsed, Timer now)
	{
		Timer timer = getInstance();
		// Example: now started at 10000 and initialElapsed is 3000, so the start is 7000 and
		// now.getDelta(timer) is 3000.
		timer._start = now._start - initialElapsed;
		return timer;
	}

	protected Timer()
	{
		// Calls the abstract getTicks before the subclass constructor runs, so overrides must not
		// depend on their own instance fields.
		_start = getTicks();
	}

	/**
	 * Cached time of creation of this timer.
	 */

	private long _start;
	/**
	 * Prototype instance used for cloning; null by default.
	 */

	private static Timer _prototype = null;

	private static final long serialVersionUID = 115056162806105970L;
}
