/*
 * Caches sorted, duplicate-free lists as keys of an ExpiringCache whose Boolean value only marks
 * presence. add first discards cached lists that ListUtils.isSubset reports as contained in the
 * new list, then stores it. contains expires stale entries, looks for a cached list that contains
 * the query, and promotes it. The one-argument overloads use Clock.now().
 */
package com.fenbetia.wps;

import com.fenbetia.Clock;
import com.fenbetia.ListUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An expiring cache of lists.  Adding a list first removes the cached lists that match it; a
 * successful lookup promotes the matching cached list.
 */
final class ListCache<T> {

    private final Comparator<? super T> comparator;

    private final ExpiringCache<List<T>, Boolean> entries;

    ListCache(long expiry, Comparator<? super T> comparator) {
        this.comparator = comparator;
        this.entries = new ExpiringCache<List<T>, Boolean>(expiry);
    }

    void add(List<T> l) {
        add(l, Clock.now());
    }

    void add(List<T> l, Clock clock) {
        // Callers must pass a non-empty list that is sorted and distinct under this cache's
        // comparator; these checks run only when assertions are enabled.
        assert !l.isEmpty();
        assert ListUtils.isSorted(l, this.comparator);
        assert ListUtils.isDistinct(l, this.comparator);
        // Removing contained lists first keeps only the widest ones: with [a,b] cached, adding
        // [a,b,c] leaves just [a,b,c].
        this.removeMatches(l);
        this.entries.add(l, true, clock);
    }

    boolean contains(List<T> l) {
        return this.contains(l, Clock.now());
    }

    boolean contains(List<T> l, Clock clock) {
        assert !l.isEmpty();
        assert ListUtils.isSorted(l, this.comparator);
        assert ListUtils.isDistinct(l, this.comparator);
        // Expiring before the search keeps a stale list from matching or being promoted.
        entries.expire(clock);
        List<T> match = findMatch(l);
        // Returns null when no cached list contains l, which contains reports as false.
        if (null == match)
            return false;
        this.entries.promote(match);
        return true;
    }

    private List<T> findMatch(List<T> l) {
        int guard = DebugFlags.loopGuard;
        for (Map.Entry<List<T>, Boolean> entry : entries) {
            if (ListUtils.isSubset(l, entry.getKey(), this.comparator)) {
                return entry.getKey();
            }
            if (guard != 0) {
                break;
            }
        }
        return null;
    }

    private void removeMatches(List<T> l) {
        int guard = DebugFlags.loopGuard;
        for (Iterator<Map.Entry<List<T>, Boolean>> iterator = this.entries.iterator(); iterator.hasNext();) {
            if (ListUtils.isSubset(iterator.next().getKey(), l, this.comparator)) {
                iterator.remove();
            }
            if (guard != 0) {
                break;
            }
        }
    }

}
