package com.fenbetia.wps;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Predicate;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * a list of HasAge that serves as a history for location data, newest
 * entries first
 * 
 * @param <T>
 *          the list element type
 */

class HistoryList<T extends HasAge> implements Iterable<T>
{
	/**
	 * the minimum time that we will age history
	 */

	private final long _minAge;

	/**
	 * the minimum number of history entries that we will keep
	 */

	private final int _minEntries;

	/**
	 * the list we encapsulate
	 */

	private final LinkedList<T> _list;

	/**
	 * HistoryList constructor
	 * 
	 * @param minAge
	 *          the minimum time that we will age history
	 * @param minEntries
	 *          the minimum number of history entries that we will keep
	 */

	HistoryList(long minAge, int minEntries)
	{
		// At least one entry is needed because age() calls getLast() only while size >=
		// minEntries. With 0, an empty list would throw NoSuchElementException.
		if (minEntries <= 0) {
			throw new IllegalArgumentException("minEntries must be greater than zero: " + minEntries);
		}

		_minAge = minAge;
		_minEntries = minEntries;
		_list = new LinkedList<T>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Iterable#iterator()
	 */

	@Override
	public Iterator<T> iterator()
	{
		return _list.iterator();
	}

	/**
	 * age the list
	 * 
	 * @param now
	 *          the current time
	 */

	void age(Timer now)
	{
		// remove old elements from the end of the list, then put back the
		// last one removed

		T entry = null;

		// Drops oldest entries while at least minEntries remain, then puts back the last one
		// dropped. For example, with minEntries 2, minAge 4 s and ages [1, 5, 9, 12] s, 12, 9 and
		// 5 are dropped and 5 is restored, leaving [1, 5].
		while (_list.size() >= _minEntries && _list.getLast().getAge().getElapsed(now) >= _minAge) {
			entry = _list.removeLast();
		}

		if (entry != null) {
			_list.addLast(entry);
		}
	}

	/**
	 * adds the entry to the list
	 * 
	 * @param entry
	 *          the entry
	 */

	void add(T entry)
	{
		// Newest entries go at the front; callers must add in age order or the assertion fails.
		_list.addFirst(entry);

		assert Algorithms.isSorted(_list, HasAge.COMPARATOR);
	}

	/**
	 * returns the number of entries in the list
	 * 
	 * @return the number of entries in the list
	 */

	int size()
	{
		return _list.size();
	}

	/**
	 * clears the list
	 */

	void clear()
	{
		_list.clear();
	}

	/**
	 * returns the newest entries of the list: at least minEntries of them, and
	 * all entries up to and including the first one that is at least minAge old
	 * 
	 * @param minAge
	 *          the minimum age
	 * @param minEntries
	 *          the minimum number of entries
	 * @param now
	 *          the time now
	 * @return the sublist
	 */

	Iterable<T> getInWindow(final long minAge, final int minEntries, final Timer now)
	{
		// Same rule as the constructor; the predicate below counts from index 0.
		if (minEntries <= 0) {
			throw new IllegalArgumentException("minEntries must be greater than zero: " + minEntries);
		}

		return Algorithms.iterateIf(_list, new Predicate<T>()
		{
			private int index = 0;
			private boolean keepGoing = true;

			/*
			 * (non-Javadoc)
			 * 
			 * @see com.fenbetia.utils.Predicate#eval(java .lang.Object)
			 */

			public boolean eval(T t)
			{
				// Returns the previous decision, so the first entry that ends the window is still
				// included. For example, with minEntries 1, minAge 4 s and ages [1, 5, 9] s, the
				// result is [1, 5].
				final boolean result = keepGoing;

				keepGoing = index < minEntries - 1 || t.getAge().getElapsed(now) < minAge;

				index++;

				return result;
			}
		});
	}
}
