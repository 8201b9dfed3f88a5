package com.fenbetia.wps.tiling;

import com.fenbetia.utils.Predicate;
import com.fenbetia.wps.Scan;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A History is a time-ordered list of scans.  It is time ordered because the most recent scans are
 * at the head and the older ones are at the tail.  It remains no larger than its maximum size.
 */

public class History {
	/**
	 * The limit is stored before it is checked, so a rejected value never reaches a usable
	 * instance. Any value of 1 or more is accepted.
	 */
	public History(int maxSize) {
		_maxSize = maxSize;
		if (_maxSize < 1)
			throw new IllegalArgumentException(
					"The maxSize must be greater than zero: " + _maxSize);
	}
	
	public synchronized boolean isEmpty() {
		return _scans.isEmpty();
	}
	
	/**
	 * @returns the number of APs and cell towers in the {@link History}.  This number may not be
	 *          consistent with the value returned by {@link #numScans()}.
	 */
	
	public synchronized int size() {
		// Counts beacons across all scans, so a beacon seen in two scans counts twice. ScanHistory
		// overrides this to count distinct items.
		return _numBeacons;
	}
	
	/**
	 * @returns the number of scans in the {@link History}.  This number may not be consistent with
	 *          the value returned by {@link #size()}.
	 */
	
	protected int numScans() {
		return _scans.size();
	}
	
	protected void clear() {
		_scans.clear();
		_numBeacons = 0;
		sizeChanged();
	}
	
	/**
	 * Moves scans from us into the given {@link History}, most recent first, for as long as the
	 * output {@link History} does not exceed the given size.
	 * 
	 * @param newHistory the output list which will be filled
	 * @param size the maximum size of the output list
	 * 
	 * @throws IllegalArgumentException if size is negative
	 */
	
	public synchronized void snapshot(History newHistory, final int size) {
		if (size < 0) throw new IllegalArgumentException(
				"Size of snapshot must not be negative");
		
		// The history counts as full once it goes over size. With size 0, the first scan is
		// pushed, found too big and popped again, so nothing moves.
		snapshot(newHistory, new Predicate<History>() {
			public boolean eval(History history) {
				return history.size() > size;
			}
		});
	}
	
	/**
	 * Scans are moved newest first. Each one is pushed into the output before the test, and taken
	 * from us only if it fits. The first scan that does not fit stays here and ends the loop.
	 */
	public synchronized <T extends History> void snapshot(T newHistory, Predicate<T> isFull) {
		ListIterator<Scan> i = _scans.listIterator();
		while (i.hasNext()) {
			newHistory.pushBack(i.next());
			// After a pushBack the count is at least one, so only isFull decides.
			if (newHistory.numScans() > 0 && isFull.eval(newHistory)) {
				newHistory.popBack();
				break;
			}
			erasePrevious(i);
		}

		// The listener fires only when the beacon count actually changed.
		sizeChanged();
	}
	
	/**
	 * Adds to the {@link History}, unless the {@link History} already contains a {@link Scan} which
	 * is a superset of the given scan.  If the given scan is stored, any scans which are subsets
	 * of it are removed.
	 * 
	 * <p>If the given scan has no APs or cell towers in it an IllegalArgumentException is thrown.
	 *
	 * <p>Older scans are removed as the total number of beacons exceeds the maximum size of
	 * this {@link History}.  Currently, the algorithm for removing older scans is
	 * simply based on scan age.
	 * 
	 * <p>If another scan already exists in the {@link History} which is a subset to the given scan,
	 * that scan is removed and the given one is added.
	 */
	
	public synchronized void add(Scan scan) {
		if (!scan.hasBeacons())
			throw new IllegalArgumentException(
					"The scan must contain at least one AP or cell tower");
		
		// Checking for a superset first means an identical scan is not added again. Subsets are
		// removed before the push, so the new scan is never removed as its own subset.
		if (!hasSuperset(scan)) {
			removeSubsets(scan);
			pushFront(scan);
			// Trimming runs after the push, so older scans leave from the tail. In this base class
			// a single oversized new scan is evicted too.
			clearSpace();
		}
		
		sizeChanged();
	}
	
	/**
	 * Removes the given scan from the {@link History}.
	 * This method can safely be called even if the given scan is not in the {@link History}.
	 * 
	 * @param scan this scan will be found and removed
	 */
	
	public synchronized void prune(Scan scan) {
		if (isEmpty()) return;
		
		ListIterator<Scan> i = _scans.listIterator();
		while (i.hasNext()) {
			Scan existingScan = i.next();
			// Only the first match is removed. A match needs equals and also equal GPS data.
			if (scanEquals(existingScan, scan)) {
				erasePrevious(i);
				
				sizeChanged();
				return;
			}
		}
	}
	
	/**
	 * Walks from the oldest scan to the newest. Because add puts each scan at the front, the
	 * target keeps the same order, newest at the head. Scans are not removed from this history,
	 * and the target's add still drops duplicates and trims.
	 */
	public synchronized void rollback(History history) {
		ListIterator<Scan> i = reverseIterator();
		while (i.hasPrevious())
			history.add(i.previous());
	}
	
	protected ListIterator<Scan> reverseIterator() {
		return _scans.listIterator(_scans.size());
	}
	
	protected void pushFront(Scan entry) {
		_scans.add(0, entry);
		_numBeacons += entry.size();
	}
	
	protected void pushBack(Scan entry) {
		_scans.add(entry);
		_numBeacons += entry.size();
	}
	
	protected void popBack() {
		assert !isEmpty();
		erasePrevious(reverseIterator());
	}
	
	protected void clearSpace() {
		while (size() > _maxSize)
			popBack();
	}
	
	private void removeSubsets(Scan scan) {
		ListIterator<Scan> i = _scans.listIterator();
		while (i.hasNext()) {
			Scan existingScan = i.next();
			if (existingScan.isSubsetOf(scan))
				erasePrevious(i);
		}
	}
	
	/**
	 * Checks to see if the {@link History} has a {@link Scan} which is a superset of the given
	 * scan.  Returns true if it does and false if it does not.
	 * 
	 * @param scan find a superset of this Scan
	 */
	
	public synchronized boolean hasSuperset(Scan scan) {
		return hasSuperset(scan, _scans.iterator());
	}
	
	protected static boolean hasSuperset(Scan scan, Iterator<Scan> iterator) {
		while (iterator.hasNext()) {
			if (scan.isSubsetOf(iterator.next()))
				return true;
		}
		
		return false;
	}
	
	private static boolean scanEquals(Scan scan1, Scan scan2) {
		return scan1.equals(scan2) && scan1.isGpsEqual(scan2);
	}
	
	/**
	 * The iterator must sit before the element. It is advanced onto the element, which is then
	 * removed and its beacons subtracted.
	 */
	protected Scan erase(Iterator<Scan> position) {
		Scan entry = position.next();
		_numBeacons -= entry.size();
		position.remove();
		
		return entry;
	}
	
	/**
	 * Removes the element last returned by next(), by stepping back onto it first.
	 */
	protected void erasePrevious(ListIterator<Scan> position) {
		assert position.hasPrevious();
		position.previous();
		erase(position);
	}
	
	/**
	 * Unlike the constructor, the value is not checked. A smaller limit trims old scans at once.
	 */
	public synchronized void setMaxSize(int size) {
		_maxSize = size;
		clearSpace();
		sizeChanged();
	}
	
	public synchronized int getMaxSize() {
		return _maxSize;
	}
	
	public static interface OnSizeChangedListener {
		void onSizeChanged(int newSize);
	}
	
	public synchronized void setOnSizeChangedListener(OnSizeChangedListener listener) {
		_listener = listener;
	}
	
	private void sizeChanged() {
		int size = size();
		// _lastSize starts at 0, so the first change away from empty is reported.
		if (_lastSize != size && _listener != null)
			_listener.onSizeChanged(size);
		_lastSize = size;
	}
	
	private final List<Scan> _scans = new LinkedList<Scan>();
	private int _numBeacons;
	private int _maxSize;
	private int _lastSize;
	private OnSizeChangedListener _listener;
}
