package com.fenbetia.wps.tiling;

import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.wps.ExpiringCache;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Remembers sorted lists for maxAge. A query is found when some cached list contains all of its
 * elements.
 */
final class NullTileCache<T> {
    NullTileCache(long maxAge, Comparator<? super T> comparator) {
        _comparator = comparator;
        _cache = new ExpiringCache<List<T>, Boolean>(maxAge);
    }

    void add(List<T> scan) {
        add(scan, Timer.getInstance());
    }

    /**
     * The list must be non-empty, sorted and free of duplicates under the comparator. The subset
     * and intersection checks are run with that comparator.
     */
    void add(List<T> scan, Timer now) {
        assert !scan.isEmpty();
        assert Algorithms.elementsAreUnique(scan, _comparator);
        assert Algorithms.isSorted(scan, _comparator);

        // if the list contains any subsets of the given list remove them
        removeSubsets(scan);

        // add a new entry
        _cache.add(scan, true, now);
    }

    boolean contains(List<T> scan) {
        return contains(scan, Timer.getInstance());
    }

    boolean contains(List<T> scan, Timer now) {
        assert !scan.isEmpty();
        assert Algorithms.elementsAreUnique(scan, _comparator);
        assert Algorithms.isSorted(scan, _comparator);

        // remove all stale entries
        _cache.expire(now);

        // look for a superset of the given list -- notice that we cannot do a simple lookup because
        // the given list must be fully contained within the cached list, not simply a partial
        // superset of it
        List<T> superset = findSuperset(scan);

        // not found
        if (superset == null) return false;

        // found, so make it a high priority item
        _cache.promote(superset);

        return true;
    }

    /**
     * Drops every entry that shares at least one element with the list, not only exact or superset
     * entries. Stale entries are not expired here.
     */
    void purge(List<T> scan) {
        assert !scan.isEmpty();
        assert Algorithms.elementsAreUnique(scan, _comparator);
        assert Algorithms.isSorted(scan, _comparator);

        for (Iterator<Map.Entry<List<T>, Boolean>> it = _cache.iterator(); it.hasNext(); ) {
            Map.Entry<List<T>, Boolean> entry = it.next();
            if (Algorithms.getIntersectionSize(entry.getKey(), scan, _comparator) > 0) it.remove();
        }
    }

    void clear() {
        _cache.clear();
    }

    private List<T> findSuperset(List<T> scan) {
        // look for an entry that is a superset of the given list
        for (Iterator<Map.Entry<List<T>, Boolean>> it = _cache.iterator(); it.hasNext(); ) {
            Map.Entry<List<T>, Boolean> entry = it.next();
            // Returns the first superset found in iteration order.
            if (Algorithms.isSubset(scan, entry.getKey(), _comparator)) return entry.getKey();
        }

        // if we get here, none was found
        return null;
    }

    private void removeSubsets(List<T> scan) {
        // remove any entry that is a subset of the given list
        for (Iterator<Map.Entry<List<T>, Boolean>> it = _cache.iterator(); it.hasNext(); ) {
            Map.Entry<List<T>, Boolean> entry = it.next();
            if (Algorithms.isSubset(entry.getKey(), scan, _comparator)) it.remove();
        }
    }

    private final Comparator<? super T> _comparator;
    private final ExpiringCache<List<T>, Boolean> _cache;
}
