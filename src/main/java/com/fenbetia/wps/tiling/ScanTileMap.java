package com.fenbetia.wps.tiling;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.ExpiringCache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A map of recent scans to the tile they gave us.
 */

final class ScanTileMap {
    ScanTileMap(long maxAge) {
        _cache = new ExpiringCache<ScannedApSet, TileInfo>(maxAge);
    }

    void add(List<ScannedAccessPoint> scan, TileInfo tile) {
        add(scan, tile, Timer.getInstance());
    }

    /**
     * The list is kept as given, not copied, so it must not change later. The sorted and unique
     * checks run in the ScannedApSet constructor.
     */
    void add(List<ScannedAccessPoint> scan, TileInfo tile, Timer now) {
        assert !scan.isEmpty();

        // add a new entry
        _cache.add(new ScannedApSet(scan), tile, now);
    }

    TileInfo get(List<ScannedAccessPoint> scan) {
        return get(scan, Timer.getInstance());
    }

    /**
     * Stale entries are expired, then the first entry whose match ratio reaches
     * FRACTION_OF_APS_FOR_MATCH is returned and promoted.
     */
    TileInfo get(List<ScannedAccessPoint> scan, Timer now) {
        assert !scan.isEmpty();
        assert Algorithms.elementsAreUnique(scan, HasMAC.COMPARATOR);
        assert Algorithms.isSorted(scan, HasMAC.COMPARATOR);

        // remove all stale entries
        _cache.expire(now);

        // look for a cached scan that roughly matches the given list -- a simple lookup won't do
        // because the match need not be exact
        Pair<ScannedApSet, TileInfo> match = findPartialMatch(scan);

        // not found
        if (match == null) return null;

        // found, so make it a high priority item
        _cache.promote(match.first);

        return match.second;
    }

    /**
     * Drops every entry that shares at least one AP with the list.
     */
    void purge(List<ScannedAccessPoint> scan) {
        assert !scan.isEmpty();
        assert Algorithms.elementsAreUnique(scan, HasMAC.COMPARATOR);
        assert Algorithms.isSorted(scan, HasMAC.COMPARATOR);

        for (Iterator<Map.Entry<ScannedApSet, TileInfo>> it = _cache.iterator(); it.hasNext(); ) {
            Map.Entry<ScannedApSet, TileInfo> entry = it.next();
            if (Algorithms.getIntersectionSize(entry.getKey().getAPs(), scan, HasMAC.COMPARATOR) >
                    0) {
                it.remove();
            }
        }
    }

    void clear() {
        _cache.clear();
    }

    private Pair<ScannedApSet, TileInfo> findPartialMatch(List<ScannedAccessPoint> aps) {
        // look for an entry that roughly matches the given list
        for (Iterator<Map.Entry<ScannedApSet, TileInfo>> it = _cache.iterator(); it.hasNext(); ) {
            Map.Entry<ScannedApSet, TileInfo> entry = it.next();
            if (Algorithms.getMatchRatio(aps, entry.getKey().getAPs(), HasMAC.COMPARATOR) >=
                    FRACTION_OF_APS_FOR_MATCH) {
                return Pair.create(entry.getKey(), entry.getValue());
            }
        }

        // if we get here, none was found
        return null;
    }

    private static class ScannedApSet {
        ScannedApSet(List<ScannedAccessPoint> aps) {
            assert Algorithms.elementsAreUnique(aps, HasMAC.COMPARATOR);
            assert Algorithms.isSorted(aps, HasMAC.COMPARATOR);
            _aps = aps;
        }

        List<ScannedAccessPoint> getAPs() {
            return _aps;
        }

        @Override
        public int hashCode() {
            // Uses only the size and first MAC, which equal sets always share. Example: 3 APs give
            // 17*37+3 = 632, then 632*37 plus the first MAC's hash. Sets with the same size and
            // first AP collide, and equals tells them apart.
            int result = HASH_SEED;
            result = (HASH_ODD_PRIME_NUMBER * result) + _aps.size();
            if (_aps.size() > 0) {
                result = (HASH_ODD_PRIME_NUMBER * result) + _aps.get(0).getMAC().hashCode();
            }
            return result;
        }

        /**
         * Two scans are only equal if they contain the same APs.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null) return false;

            try {
                // Any other type fails the cast and is reported as unequal.
                ScannedApSet otherScan = (ScannedApSet) other;

                // Equal sizes let the loop advance ap2 without its own hasNext check.
                if (_aps.size() != otherScan._aps.size()) return false;

                // if we get here, both lists have the same number of elements

                Iterator<ScannedAccessPoint> ap1 = _aps.iterator();
                Iterator<ScannedAccessPoint> ap2 = otherScan._aps.iterator();
                while (ap1.hasNext()) {
                    // Comparing in order works only because both lists are sorted by MAC and free
                    // of duplicates.
                    if (!ap1.next().getMAC().equals(ap2.next().getMAC())) return false;
                }

                return true;
            }
            catch (ClassCastException e) {
                return false;
            }
        }

        private final List<ScannedAccessPoint> _aps;
    }

    /** An arbitrary seed for our hash */
    private static final int HASH_SEED = 17;

    /** An arbitrary number used to compute our hash */
    private static final int HASH_ODD_PRIME_NUMBER = 37;

    /**
     * We consider that we have a match for the request if this fraction of the APs in the request
     * are present in the cached scan
     */
    private static final float FRACTION_OF_APS_FOR_MATCH = 0.7f;

    private final ExpiringCache<ScannedApSet, TileInfo> _cache;
}
