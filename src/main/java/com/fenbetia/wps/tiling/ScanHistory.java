/*
 * Keeps, on top of History's scan list, a count of how many stored scans hold each AP, cell tower
 * and GPS location, and updates these counts whenever a scan is pushed or erased. size() is
 * redefined as the number of distinct elements, so History's trimming in clearSpace and the
 * size-change listener both work from distinct counts.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Scan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Extends {@link History} by maintaining a set of scanned APs, cell towers, and GPS locations.
 * The sets are modified as scans are added and removed.
 */

public final class ScanHistory extends History {
	public ScanHistory(int maxSize) {
		super(maxSize);
		clear();
	}
	
	/**
	 * Each element counts once however many scans hold it: two scans sharing one AP, each with one
	 * other cell, give 1 + 2 = 3.
	 */
	public synchronized int size() {
		return numAPs() + numCells() + numGpsLocations();
	}
	
	public synchronized int numAPs() {
		return _apSet.size();
	}
	
	public synchronized int numCells() {
		return _cellSet.size();
	}
	
	public synchronized int numGpsLocations() {
		return _gpsSet.size();
	}
	
	/**
	 * The maps are emptied before super.clear() because that call reports size() to the listener,
	 * which must then read zero.
	 */
	public synchronized void clear() {
		_apSet.clear();
		_cellSet.clear();
		_gpsSet.clear();
		
		super.clear();
	}
	
	public synchronized Set<ScannedAccessPoint> getAPs() {
		return _apSet.keySet();
	}
	
	public synchronized Set<ScannedCellTower> getCells() {
		return _cellSet.keySet();
	}
	
	public synchronized Set<HybridLocation> getGpsLocations() {
		return _gpsSet.keySet();
	}
	
	protected void pushFront(Scan entry) {
		super.pushFront(entry);
		push(entry);
	}
	
	protected void pushBack(Scan entry) {
		super.pushBack(entry);
		push(entry);
	}
	
	/**
	 * Each element raises its count by one, so an element held by several scans stays until the
	 * last of them is erased.
	 */
	private void push(Scan entry) {
		for (ScannedAccessPoint e : entry.getAPs())
			multiSetAdd(_apSet, e);
		for (ScannedCellTower e : entry.getCells())
			multiSetAdd(_cellSet, e);
		for (HybridLocation e : entry.getGpsLocations())
			multiSetAdd(_gpsSet, e);
	}
	
	protected void clearSpace() {
		// erase scans until our size is <= our max size.  However, never erase the first scan, the
		// most recent one, so never let our scan count drop below one.
		while (size() > getMaxSize() && numScans() > 1)
			popBack();
	}
	
	protected Scan erase(Iterator<Scan> position) {
		assert position.hasNext();
		
		// Uses the scan returned by the base erase, so the same elements counted at push time are
		// decremented.
		Scan entry = super.erase(position);
		for (ScannedAccessPoint e : entry.getAPs())
			multiSetRemove(_apSet, e);
		for (ScannedCellTower e : entry.getCells())
			multiSetRemove(_cellSet, e);
		for (HybridLocation e : entry.getGpsLocations())
			multiSetRemove(_gpsSet, e);
		
		return entry;
	}
	
	private static <T> void multiSetAdd(Map<T, MutableInteger> set, T element) {
		MutableInteger count = set.get(element);
		if (count == null) {
			set.put(element, new MutableInteger(1));
			return;
		}
		
		assert count.value > 0;
		
		count.value += 1;
		if (count.value <= 0)
			count.value = 1;
	}
	
	private static <T> void multiSetRemove(Map<T, MutableInteger> set, T element) {
		MutableInteger count = set.get(element);
		if (count == null) {
			assert false;
			return;
		}
		
		assert count.value > 0;
		
		count.value -= 1;
		// Dropping the key at zero keeps getAPs, getCells and getGpsLocations limited to elements
		// still held by some scan.
		if (count.value <= 0)
			set.remove(element);
	}
	
	private static final class MutableInteger {
		MutableInteger(int initialValue) {
			value = initialValue;
		}
		
		int value;
	}
	
	private Map<ScannedAccessPoint, MutableInteger> _apSet =
			new HashMap<ScannedAccessPoint, MutableInteger>();
	private Map<ScannedCellTower, MutableInteger> _cellSet =
			new HashMap<ScannedCellTower, MutableInteger>();
	/**
	 * Keys are ordered by GPS_COMPARATOR, so locations it ranks as equal share one count.
	 */
	private Map<HybridLocation, MutableInteger> _gpsSet =
			new TreeMap<HybridLocation, MutableInteger>(HybridLocation.GPS_COMPARATOR);
}
