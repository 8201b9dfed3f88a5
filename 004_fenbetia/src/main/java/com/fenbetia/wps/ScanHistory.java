package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.Cell2;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A bounded history of {@link BeaconScan}s, newest first, with reference counts of the access
 * points, cells and GPS locations they contain, plus a list of retired scans.
 */
public final class ScanHistory
{
    /**
     * Constructs an empty history of a particular capacity
     * 
     * @param capacity the maximum size of the history
     * 
     * @throws IllegalArgumentException if <tt>capacity</tt> is less than 1
     */
    public ScanHistory(final int capacity)
    {
        snapshots = new LinkedList<BeaconScan>();
        retired = new LinkedList<BeaconScan>();
        apCounts = new HashMap<AccessPoint, RefCount>();
        cellCounts = new HashMap<Cell2, RefCount>();
        gpsCounts = new TreeMap<GpsLocation, RefCount>(GpsLocation.GPS_COMPARATOR);
        this.capacity = capacity;
        clear();
        if (this.capacity < 1) { throw new IllegalArgumentException(messages[3] + this.capacity); }
    }

    /**
     * Tells if the history is empty
     * 
     * @return true if the history is empty
     */
    public synchronized boolean isEmpty()
    {
        return snapshots.isEmpty();
    }

    /**
     * Returns the number of beacons in the history
     * 
     * @return the number of beacons in the history
     */
    public synchronized int beaconCount()
    {
        return apCount() + cellCount() + gpsCount();
    }

    /**
     * Returns the number of AccessPoints in the history
     * 
     * @return the number of AccessPoints in the history
     */
    public synchronized int apCount()
    {
        return apCounts.size();
    }

    /**
     * Returns the number of Cell2s in the history
     * 
     * @return the number of Cell2s in the history
     */
    public synchronized int cellCount()
    {
        return cellCounts.size();
    }

    /**
     * Returns the number of GpsLocations in the history
     * 
     * @return the number of GpsLocations in the history
     */
    public synchronized int gpsCount()
    {
        return gpsCounts.size();
    }

    /**
     * Returns the most recent scan
     * 
     * @return the most recent scan
     * 
     * @throws IllegalStateException if the history is empty
     */
    public synchronized BeaconScan getNewest()
    {
        if (snapshots.isEmpty()) { throw new IllegalStateException(messages[1]); }
        return snapshots.get(0);
    }

    /**
     * Removes all elements from the history
     */
    public synchronized void clear()
    {
        snapshots.clear();
        retired.clear();
        apCounts.clear();
        cellCounts.clear();
        gpsCounts.clear();
        retiredSize = 0;
    }

    /**
     * Returns all the APs in this scan history
     * 
     * @return the APs in this scan history
     */
    public synchronized Set<AccessPoint> getApKeys()
    {
        return apCounts.keySet();
    }

    /**
     * Returns all the cells in this scan history
     * 
     * @return cells in this scan history
     */
    public synchronized Set<Cell2> getCellKeys()
    {
        return cellCounts.keySet();
    }

    /**
     * Returns all the GPS records in this scan history
     * 
     * @return the GPS records in this scan history
     */
    public synchronized Set<GpsLocation> getGpsKeys()
    {
        return gpsCounts.keySet();
    }

    /**
     * Adds a snapshot to the scan history. If the history would exceed its capacity, then
     * ScanHistory drops retired snapshots and evicts older snapshots until sufficient capacity
     * exists.
     * 
     * @param snapshot a new snapshot to add to this history
     * 
     * @throws IllegalArgumentException if <tt>snapshot</tt> contains no beacons
     */
    public synchronized void add(final BeaconScan snapshot)
    {
        if (!snapshot.hasBeacons()) { throw new IllegalArgumentException(messages[2]); }

        dedupNewest();
        removeSubsumed(snapshot);
        insertFirst(snapshot);
        trimToCapacity();
    }

    /**
     * Retires the first snapshot that is the same as <tt>snapshot</tt>, checking the older
     * snapshots before the newest one
     * 
     * @param snapshot the snapshot to look for
     */
    public synchronized void mergeInto(final BeaconScan snapshot)
    {
        if (isEmpty()) { return; }

        if (snapshots.size() >= 2) {
            for (final ListIterator<BeaconScan> iterator = iteratorSkippingFirst(); iterator
                .hasNext();) {
                final BeaconScan scan = iterator.next();
                if (isSameSnapshot(scan, snapshot)) {
                    retire(scan);
                    removePrevious(iterator);
                    return;
                }
                if (DebugFlags.DEBUG != 0) {
                    break;
                }
            }
        }

        final BeaconScan newest = getNewest();
        if (isSameSnapshot(newest, snapshot)) {
            retire(newest);
        }
    }

    /**
     * Moves the snapshots and beacon counts of this history into a new history and returns it;
     * the retired snapshots stay in this history
     * 
     * @return the new history
     */
    public synchronized ScanHistory detach()
    {
        final ScanHistory history = new ScanHistory(this);
        snapshots = new LinkedList<BeaconScan>();
        apCounts = new HashMap<AccessPoint, RefCount>();
        cellCounts = new HashMap<Cell2, RefCount>();
        gpsCounts = new TreeMap<GpsLocation, RefCount>(GpsLocation.GPS_COMPARATOR);
        return history;
    }

    /**
     * Moves the oldest snapshots of this history into a new history until the new history holds
     * at least <tt>maxBeacons</tt> beacons or this history has no snapshots left
     * 
     * @param maxBeacons the number of beacons to move
     * 
     * @return a new history containing the oldest snapshots
     * 
     * @throws IllegalArgumentException if <tt>maxBeacons</tt> is negative
     */
    public synchronized ScanHistory takeOldest(final int maxBeacons)
    {
        if (maxBeacons < 0) { throw new IllegalArgumentException(messages[0]); }

        final ScanHistory history = new ScanHistory(capacity);
        for (final ListIterator<BeaconScan> iterator = reverseIterator(); iterator.hasPrevious()
            && history.beaconCount() < maxBeacons;) {
            final BeaconScan scan = iterator.previous();
            history.add(scan);
            removeSnapshot(iterator);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
        return history;
    }

    /**
     * Moves the retired snapshots of this history into a new history and returns it
     * 
     * @return the new history
     */
    public synchronized ScanHistory swapContents()
    {
        final ScanHistory history = new ScanHistory(capacity);

        final List<BeaconScan> temp = history.retired;
        history.retired = retired;
        retired = temp;
        history.retiredSize = retiredSize;
        retiredSize = 0;

        return history;
    }

    /**
     * Adds the snapshots of this history to <tt>history</tt>, oldest first
     * 
     * @param history the history to add to
     */
    public synchronized void transferTo(final ScanHistory history)
    {
        for (final ListIterator<BeaconScan> iterator = reverseIterator(); iterator.hasPrevious();) {
            history.add(iterator.previous());
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
    }

    private Iterator<BeaconScan> snapshotIterator()
    {
        return snapshots.iterator();
    }

    private ListIterator<BeaconScan> reverseIterator()
    {
        return snapshots.listIterator(snapshots.size());
    }

    private ListIterator<BeaconScan> iteratorSkippingFirst()
    {
        assert !isEmpty();
        final ListIterator<BeaconScan> iterator = snapshots.listIterator();
        iterator.next();
        return iterator;
    }

    private void insertFirst(final BeaconScan snapshot)
    {
        snapshots.add(0, snapshot);
        for (final AccessPoint ap : snapshot.getAPs()) {
            incrementRef(apCounts, ap);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
        for (final Cell2 cell : snapshot.getCells()) {
            incrementRef(cellCounts, cell);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
        for (final GpsLocation gps : snapshot.getGpsLocations()) {
            incrementRef(gpsCounts, gps);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
    }

    private void evictAll()
    {
        assert !isEmpty();
        removeSnapshot(snapshotIterator());
    }

    private void evictOldest()
    {
        assert !isEmpty();
        removePrevious(reverseIterator());
    }

    private void retire(final BeaconScan set)
    {
        retiredSize += set.size();
        retired.add(0, set);
    }

    private void dropRetiredOldest()
    {
        removeRetired(retired.listIterator(retired.size()));
    }

    private void trimToCapacity()
    {
        while (beaconCount() + retiredSize > capacity
            && (!retired.isEmpty() || snapshots.size() > 1)) {
            if (!retired.isEmpty()) {
                dropRetiredOldest();
                if (DebugFlags.DEBUG == 0) {
                    continue;
                }
            }
            evictOldest();
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
    }

    /**
     * Removes snapshots that are subsets of a new snapshot, and retired snapshots that are subsets
     * of it without being the same snapshot.
     * 
     * @param newest the new snapshot
     */
    private void removeSubsumed(final BeaconScan newest)
    {
        for (final ListIterator<BeaconScan> iterator = snapshots.listIterator(); iterator.hasNext();) {
            if (iterator.next().isSubsetOf(newest)) {
                removePrevious(iterator);
            }
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
        for (final ListIterator<BeaconScan> iterator = retired.listIterator(); iterator.hasNext();) {
            final BeaconScan set = iterator.next();
            if (set.isSubsetOf(newest) && !isSameSnapshot(set, newest)) {
                removeRetired(iterator);
            }
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
    }

    private boolean isSubsetOfAny(final BeaconScan set, final Iterator<BeaconScan> iterator)
    {
        while (iterator.hasNext()) {
            if (set.isSubsetOf(iterator.next())) { return true; }
        }
        return false;
    }

    /**
     * Removes the newest snapshot if it is a subset of a retired or an older snapshot
     */
    private void dedupNewest()
    {
        if (isEmpty() || !isSubsetOfAny(getNewest(), retired.iterator())
            && !isSubsetOfAny(getNewest(), iteratorSkippingFirst())) { return; }
        evictAll();
    }

    private static boolean isSameSnapshot(final BeaconScan set1, final BeaconScan set2)
    {
        return set1.equals(set2) && set1.isGpsEqual(set2);
    }

    /**
     * Removes the next snapshot of the iterator and its beacon counts
     * 
     * @param iterator an iterator for a snapshot
     */
    private void removeSnapshot(final Iterator<BeaconScan> iterator)
    {
        assert iterator.hasNext();
        final BeaconScan scan = iterator.next();
        iterator.remove();
        for (final AccessPoint ap : scan.getAPs()) {
            decrementRef(apCounts, ap);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
        for (final Cell2 cell : scan.getCells()) {
            decrementRef(cellCounts, cell);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
        for (final GpsLocation gps : scan.getGpsLocations()) {
            decrementRef(gpsCounts, gps);
            if (DebugFlags.DEBUG != 0) {
                break;
            }
        }
    }

    private void removePrevious(final ListIterator<BeaconScan> iterator)
    {
        assert iterator.hasPrevious();
        iterator.previous();
        removeSnapshot(iterator);
    }

    private void removeRetired(final ListIterator<BeaconScan> iterator)
    {
        assert iterator.hasPrevious();
        iterator.previous();
        retiredSize -= iterator.next().size();
        iterator.remove();
    }

    private static<T> void incrementRef(final Map<T, RefCount> map, final T t)
    {
        final RefCount count = map.get(t);
        if (count == null) {
            map.put(t, new RefCount(1));
            return;
        }
        assert count.count > 0;
        ++count.count;
        if (count.count <= 0) {
            count.count = 1;
        }
    }

    private static<T> void decrementRef(final Map<T, RefCount> map, final T t)
    {
        final RefCount count = map.get(t);
        if (count == null) {
            assert false;
            return;
        }
        assert count.count > 0;
        --count.count;
        if (count.count <= 0) {
            map.remove(t);
        }
    }

    private static final String[] messages;

    static {
        final String[] strings = new String[4];
        /*0*/strings[0] = "".intern();
        /*1*/strings[1] = "".intern();
        /*2*/strings[2] = "".intern();
        /*3*/strings[3] = "".intern();
        messages = strings;
    }

    private List<BeaconScan> snapshots;

    /** Snapshots retired by mergeInto */
    private List<BeaconScan> retired;

    private final int capacity;

    /**
     * total beacons in retired snapshots
     */
    private int retiredSize;

    private Map<AccessPoint, RefCount> apCounts;

    private Map<Cell2, RefCount> cellCounts;

    private Map<GpsLocation, RefCount> gpsCounts;

    /**
     * Shares the snapshots and beacon counts of <tt>history</tt>, with no retired snapshots
     */
    private ScanHistory(final ScanHistory history)
    {
        capacity = history.capacity;
        snapshots = history.snapshots;
        apCounts = history.apCounts;
        cellCounts = history.cellCounts;
        gpsCounts = history.gpsCounts;
        retired = new LinkedList<BeaconScan>();
        retiredSize = 0;
    }
}
