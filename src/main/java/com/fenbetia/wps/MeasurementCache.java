/*
 * Caches locations that were resolved remotely, keyed by the scan of access points and cell towers
 * that produced them, and answers later scans from that cache with progressively looser matching.
 * add stores successful non-GPS results in an aged cache and records scans that could not be
 * located in an expiring no-location set; get does an exact lookup against both. search starts
 * from get and falls back through AP-plus-cell, AP-only, fuzzy, cell-only and LAC matches,
 * returning the first hit as a clone tied to the matched cached scan, whose cache entry is then
 * promoted. purge drops entries sharing an AP with a scan, and isBetterRemoteLocationPossible
 * checks whether a scan is a subset of a failed or LAC-only earlier scan. Every non-private method
 * except the constructors is synchronized, and the private helpers are reached only through them.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.GSMBaseTower;
import com.fenbetia.spi.cell.HasCellTower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.AbstractExtractorComparator;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class MeasurementCache
{
    MeasurementCache()
    {
        // Capacity comes from the remote cache size tunable.
        this(Tunables.getRemoteCacheMaxSize());
    }

    MeasurementCache(final int maxSize)
    {
        // Both caches share the same capacity; no-location entries also expire once they pass the
        // configured maximum age.
        _cache = new AgedCache<Scan, HybridLocation>(maxSize);
        _noLocationSet =
            new ExpiringCache<Scan, Boolean>(Tunables.getRemoteCacheNoLocationMaxAge(), maxSize);
    }

    /**
     * Only a WPS_OK result goes into the location cache, and a cannot-be-determined result goes
     * into the no-location set; every other code is dropped. On WPS_OK the caller must supply a
     * non-null, non-GPS location.
     */
    synchronized void add(final Scan scan, final Pair<WPSReturnCode, HybridLocation> location)
    {
        if (_logger.isDebugEnabled()) { _logger.debug("trying to add location which scanned " + scan.getAPs().size() + "-AP/" + scan.getCells().size() + "-cell"); }

        // Beacon-less scans are never stored, matching get, which refuses to look them up.
        if (!scan.hasBeacons()) {
            _logger.debug("not adding location because no beacons scanned");
            return;
        }

        // Remembering a definitive failure lets get answer the same scan with cannot-be-determined
        // until the entry expires.
        if (location.first == WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
            _logger.debug("adding scan to no-location set");
            _noLocationSet.add(scan, Boolean.valueOf(true));
            return;
        }

        if (location.first != WPSReturnCode.WPS_OK) {
            if (_logger.isDebugEnabled()) { _logger.debug("not adding location because of error: " + location.first); }
            return;
        }

        assert (!location.second.isGPS());

        _cache.add(scan, location.second);
    }

    /**
     * Exact lookup. It returns no-wifi-in-range for a beacon-less scan, WPS_OK with a clone on a
     * cache hit, and cannot-be-determined on a no-location hit; otherwise it returns plain
     * WPS_ERROR, which search reads as "keep looking".
     */
    synchronized Pair<WPSReturnCode, HybridLocation> get(final Scan scan)
    {
        _logger.debug("trying exact lookup...");

        if (!scan.hasBeacons()) {
            _logger.debug("skipping lookup because no beacons scanned");
            return Pair.create(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
        }

        HybridLocation location = _cache.get(scan);
        if (location != null) {
            // The cached instance's age is refreshed in place here, before packageResult clones it
            // and refreshes the clone as well.
            location.updateAgeBasedOn(scan);
            _logger.debug("exact match found");
            return packageResult(location, scan, scan);
        }

        // The location cache is consulted first, so a location stored for a scan wins over an
        // earlier failure for that scan.
        if (_noLocationSet.get(scan) != null) {
            _logger.debug("no-location found");
            return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }

        _logger.debug("exact match lookup failed");

        return Pair.create(WPSReturnCode.WPS_ERROR, null);
    }

    synchronized Pair<WPSReturnCode, HybridLocation> search(final Scan scan)
    {
        // Partial matches use a fixed 0.8 threshold; the fuzzy fallback threshold is tunable.
        return search(scan, 0.8f, Tunables.getFuzzyApMatchFallbackProbability());
    }

    /**
     * Tries the strategies in a fixed order, from most to least specific, and returns the first
     * that yields a match. Only plain WPS_ERROR from every stage reaches the final failure result.
     */
    synchronized Pair<WPSReturnCode, HybridLocation> search(final Scan scan, final float partialMatchProbability, final float fuzzyFallbackProbability)
    {
        _logger.debug("searching...");

        Pair<WPSReturnCode, HybridLocation> exactMatch = get(scan);
        // if we already have a good cached match, use it. we keep going if we only have a LAC
        // location because we might be able to find something better
        if (exactMatch.first != WPSReturnCode.WPS_ERROR && (exactMatch.second == null || !exactMatch.second.isLac())) {
            _logger.debug("using result from exact lookup");
            return exactMatch;
        }

        final int numScannedAPs = scan.getAPs().size();
        final int numScannedCells = scan.getCells().size();

        // try to find a partial match on AP's and cell towers, as long as we have more than 3 AP's
        if (numScannedAPs > 0 && numScannedCells > 0) {
            _logger.debug("trying exact AP/partial cell lookup");
            Map.Entry<Scan, HybridLocation> match = findPartialMatch(scan, 1.0f);
            if (match != null) {
                return packageResult(match, scan);
            }
        }
        // The looser threshold is tried only with four or more scanned APs; with three or fewer,
        // only the 1.0 pass runs.
        if (numScannedAPs > 3 && numScannedCells > 0) {
            _logger.debug("trying partial lookup");
            Map.Entry<Scan, HybridLocation> match = findPartialMatch(scan, partialMatchProbability);
            if (match != null) {
                return packageResult(match, scan);
            }
        }

        // if that fails, try to find a partial match on just AP's, as long as we have more than 3
        // AP's
        if (numScannedAPs > 0) {
            _logger.debug("trying exact AP-only lookup");
            Map.Entry<Scan, HybridLocation> match = findPartialAPMatch(scan, 1.0f);
            if (match != null) {
                return packageResult(match, scan);
            }
        }
        if (numScannedAPs > 3) {
            _logger.debug("trying partial AP-only lookup");
            Map.Entry<Scan, HybridLocation> match = findPartialAPMatch(scan, partialMatchProbability);
            if (match != null) {
                return packageResult(match, scan);
            }
        }

        // otherwise, check for a fuzzy ap match if fuzzy match fallback is configured
        if(fuzzyFallbackProbability > 0)
        {
            _logger.debug("fuzzy ap fallback configured, looking for match");
            if (numScannedAPs > 0 && numScannedCells > 0)
            {
                final Map.Entry<Scan, HybridLocation> match = findPartialMatch(scan, fuzzyFallbackProbability);
                if (match != null)
                {
                    _logger.debug("got fuzzy fallback partial ap and cell intersect match");
                    return packageFallbackResult(match, scan);
                }
            }

            if (numScannedAPs > 0)
            {
                final Map.Entry<Scan, HybridLocation> match = findPartialAPMatch(scan, fuzzyFallbackProbability);
                if (match != null)
                {
                    _logger.debug("got fuzzy fallback partial ap only match");
                    return packageFallbackResult(match, scan);
                }
            }
        }

        // if those fail, try to find a cell tower match
        if (numScannedCells > 0) {
            _logger.debug("trying exact cell-only lookup");
            Map.Entry<Scan, HybridLocation> match = findExactCellMatch(scan);
            // An exact cell match is accepted only when its location is cell-only; a match that
            // also used APs falls through to the partial path, where its APs are stripped.
            if (match != null && match.getValue().getNAP() == 0) {
                return packageResult(match, scan);
            }

            _logger.debug("trying partial cell-only lookup");
            match = findPartialCellMatch(scan);
            if (match != null) {
                // Cloned so that the HPE and NAP changes below never alter the cached value.
                HybridLocation location = match.getValue().clone();
                if (location.getNAP() > 0) {
                    _logger.debug("partial cell match on ap and cell location");
                    // we found a match, but it's an ap and cell location rather than cell only.
                    // unfortunately, the result we return can't have a location that was computed
                    // using ap's we didn't see, so we have to zero out the num aps so that
                    // scan-diff knows this was really just a cell location.
                    location.setNAP(0);
                    // since we're falling back to a cell only value, ensure hpe isn't too small
                    location.setHPE(Math.max(Tunables.getDefaultCellHPE() * 2, location.getHPE()));
                } else {
                    assert (location.getNCell() > 0);
                    _logger.debug("partial cell match on a cell location");
                    // we found a partial match to a cell location, so increase hpe
                    location.setHPE(2 * location.getHPE());
                }
                // The key of the matched entry is passed, so that it is promoted and recorded as
                // the source scan.
                return packageResult(location, scan, match.getKey());
            }
            
            // if *that* fails, try for a lac only location.
            _logger.debug("trying lac look-up");
            // Unlike the other finders, LAC matching searches the whole cache, LAC-only entries
            // included.
            match = findLacMatch(scan);
            if(match != null) {
                HybridLocation location = match.getValue().clone();
                location.setNAP(0);
                location.setNCell(0);
                // Both counts are zeroed so the result reads as LAC-only, and HPE is raised to at
                // least the default LAC HPE.
                location.setHPE(Math.max(Tunables.getDefaultLacHPE(), location.getHPE()));
                return packageResult(location, scan, match.getKey());
            }
        }

        _logger.debug("search failed");

        return Pair.create(WPSReturnCode.WPS_ERROR, null);
    }

    /**
     * Reports how long the entry for this exact scan has been in the location cache, as the aged
     * cache tracks it.
     */
    public synchronized Timer getEntryAge(final Scan scan)
    {
        return _cache.getEntryAge(scan);
    }

    /**
     * Removes every entry in both caches that shares at least one AP MAC with the scan; the scan
     * must contain APs. Entries whose scans have no APs never intersect and so are never purged.
     */
    synchronized void purge(final Scan scan)
    {
        assert (!scan.getAPs().isEmpty());

        purgeAux(_cache, scan.getAPs());
        purgeAux(_noLocationSet, scan.getAPs());
    }

    /**
     * Removal goes through the iterator, so entries are dropped during the single pass without a
     * separate collection step.
     */
    private static <T> void purgeAux(final Iterable<Map.Entry<Scan, T>> cache, final List<ScannedAccessPoint> scan)
    {
        final Iterator<Map.Entry<Scan, T>> it = cache.iterator();
        while (it.hasNext()) {
            final Map.Entry<Scan, T> entry = it.next();
            if (Algorithms.getIntersectionSize(entry.getKey().getAPs(), scan, HasMAC.COMPARATOR) > 0) {
                if(_logger.isDebugEnabled()) _logger.debug("purging entry [" + entry.getKey().getAPs() + "]: " + entry.getValue());
                it.remove();
            }
        }
    }

    // a necessary, but not sufficient condition for overriding the no-location set is that the
    // supplied scan is not a subset of a scan for which we couldn't determine a location
    private boolean noLocationSetContains(final Scan scan)
    {
        assert (scan.hasBeacons());

        return Algorithms.iterateIf(_noLocationSet, new SubsetPredicate<Boolean>(scan)).iterator().hasNext();
    }

    // same thing for lac locations. we can override a lac location *only* if the new scan was not
    // a subset of a previous scan for which we could not determine a better location.
    private boolean lacLocationSetContains(final Scan scan)
    {
        assert (scan.hasBeacons());

        // Only LAC-only entries are checked; a scan that is a subset of one of them cannot be
        // expected to get a finer remote answer.
        final boolean setContains = Algorithms.iterateIf(getLacLocations(_cache), new SubsetPredicate<HybridLocation>(scan)).iterator().hasNext();
        if (setContains) {
            _logger.debug("measurement cache contains a lac location subset match");
        }
        return setContains;
    }

    /**
     * True only when the scan is neither a subset of a failed scan nor of a LAC-only scan.
     */
    synchronized boolean isBetterRemoteLocationPossible(final Scan scan)
    {
        return !noLocationSetContains(scan) && !lacLocationSetContains(scan);
    }

    /**
     * Keeps non-LAC entries whose AP match ratio reaches the probability and that share at least
     * one cell with the scan, then chooses among them with the AP ranking.
     */
    private Map.Entry<Scan, HybridLocation> findPartialMatch(final Scan scan, final float probability)
    {
        assert (scan.hasBeacons());

        return chooseBestAPMatch(Algorithms.iterateIf(Algorithms.iterateIf(filterLacLocations(_cache), new APDifferencePredicate(scan, probability)), new CellIntersectPredicate(scan)));
    }

    /**
     * The same filter as findPartialMatch but without the cell condition, so cell-free scans can
     * match.
     */
    private Map.Entry<Scan, HybridLocation> findPartialAPMatch(final Scan scan, final float probability)
    {
        assert (!scan.getAPs().isEmpty());

        return chooseBestAPMatch(Algorithms.iterateIf(filterLacLocations(_cache), new APDifferencePredicate(scan, probability)));
    }

    /**
     * Keeps non-LAC entries sharing at least one cell, ranked with the cell ranking.
     */
    private Map.Entry<Scan, HybridLocation> findPartialCellMatch(final Scan scan)
    {
        assert (!scan.getCells().isEmpty());

        return chooseBestCellMatch(Algorithms.iterateIf(filterLacLocations(_cache), new CellIntersectPredicate(scan)));
    }
    
    /**
     * Keeps non-LAC entries whose cell list equals the scan's under the cell comparator.
     */
    private Map.Entry<Scan, HybridLocation> findExactCellMatch(final Scan scan)
    {
        assert (!scan.getCells().isEmpty());

        return chooseBestCellMatch(Algorithms.iterateIf(filterLacLocations(_cache), new CellExactMatchPredicate(scan)));
    }
    
    private Map.Entry<Scan, HybridLocation> findLacMatch(final Scan scan)
    {
        assert (!scan.getCells().isEmpty());
        
        return chooseBestLacMatch(Algorithms.iterateIf(_cache, new LacIntersectPredicate(scan)));
    }
    
    /**
     * Excludes LAC-only locations by negating LacLocationPredicate.
     */
    private static Iterable<Map.Entry<Scan, HybridLocation>> filterLacLocations(final Iterable<Map.Entry<Scan, HybridLocation>> iterable)
    {
        return Algorithms.iterateIf(iterable, Algorithms.Not.apply(new LacLocationPredicate()));
    }
    
    private static Iterable<Map.Entry<Scan, HybridLocation>> getLacLocations(final Iterable<Map.Entry<Scan, HybridLocation>> iterable)
    {
        return Algorithms.iterateIf(iterable, new LacLocationPredicate());
    }

    /**
     * Ranks by AP count, then cell count, and accepts the top entry if it has at least three APs
     * or any cell. Otherwise it re-ranks by cells first. For example, with (2 AP, 0 cell) and (1
     * AP, 1 cell), the first ranking picks (2,0), which fails both tests, so the second picks
     * (1,1).
     */
    private Map.Entry<Scan, HybridLocation> chooseBestAPMatch(final Iterable<Map.Entry<Scan, HybridLocation>> iterable)
    {
        final List<Map.Entry<Scan, HybridLocation>> matches = Algorithms.createList(iterable);
        if (matches.isEmpty()) {
            return null;
        }

        final Map.Entry<Scan, HybridLocation> best = Algorithms.maxLast(matches, new NapNCellComparator());

        if (best.getValue().getNAP() >= 3 || best.getValue().getNCell() > 0) {
            return best;
        }

        return Algorithms.maxLast(matches, new NCellNapComparator());
    }

    /**
     * Ranks by most cells, then fewest APs, and accepts a cell-only winner. Otherwise it re-ranks
     * by cells, then most APs. For example, (2 cell, 0 AP) beats (2 cell, 5 AP) because -0 > -5.
     */
    private Map.Entry<Scan, HybridLocation> chooseBestCellMatch(final Iterable<Map.Entry<Scan, HybridLocation>> iterable)
    {
        final List<Map.Entry<Scan, HybridLocation>> matches = Algorithms.createList(iterable);
        if (matches.isEmpty()) {
            return null;
        }

        final Map.Entry<Scan, HybridLocation> best = Algorithms.maxLast(matches, new NCellNapReverseComparator());

        if (best.getValue().getNAP() == 0) {
            return best;
        }

        return Algorithms.maxLast(matches, new NCellNapComparator());
    }
    
    /**
     * Ranks by most LACs, then fewest APs, and returns the winner only if it used no APs and no
     * cells; otherwise it returns the last element of the match list.
     */
    private Map.Entry<Scan, HybridLocation> chooseBestLacMatch(final Iterable<Map.Entry<Scan, HybridLocation>> iterable)
    {
        final List<Map.Entry<Scan, HybridLocation>> matches = Algorithms.createList(iterable);
        if (matches.isEmpty()) {
            return null;
        }
        
        final Map.Entry<Scan, HybridLocation> best = Algorithms.maxLast(matches, new NLacNapReverseComparator());
        
        if(best.getValue().getNAP() == 0 && best.getValue().getNCell() == 0) {
            return best;
        }
        else {
            return matches.get(matches.size() - 1);
        }
    }

    /**
     * Always yields WPS_OK with a fresh clone, so callers may modify the result without touching
     * the cache. The clone's _scan is set to the cached scan rather than the current one.
     */
    private Pair<WPSReturnCode, HybridLocation> packageResultAux(final HybridLocation location, final Scan currentScan, final Scan cachedScan, final boolean updateHpe)
    {
        final Pair<WPSReturnCode, HybridLocation> result  = Pair.create(WPSReturnCode.WPS_OK, location.clone());
        if(updateHpe)
        {
            result.second.updateHpeBasedOnApAge(currentScan);
        }
        result.second.updateAgeBasedOn(currentScan);
        result.second._scan = cachedScan;
        // Promotion uses the cached key, since after a partial match the current scan is not a key
        // in the cache.
        _cache.promote(cachedScan); // promote the scan matched in the cache

        if(_logger.isDebugEnabled()) _logger.debug(result.second.getNAP() + "-AP/" + result.second.getNCell() + "-cell/" + result.second.getNLac() + "-lac location found in cache");

        return result;
    }

    private Pair<WPSReturnCode, HybridLocation> packageResult(final HybridLocation location, final Scan currentScan, final Scan cachedScan)
    {
        return packageResultAux(location, currentScan, cachedScan, false);
    }

    private Pair<WPSReturnCode, HybridLocation> packageResult(final Map.Entry<Scan, HybridLocation> entry, final Scan currentScan)
    {
        return packageResultAux(entry.getValue(), currentScan, entry.getKey(), false);
    }

    private Pair<WPSReturnCode, HybridLocation> packageFallbackResult(final Map.Entry<Scan, HybridLocation> entry, final Scan currentScan)
    {
        return packageResultAux(entry.getValue(), currentScan, entry.getKey(), true);
    }

    /**
     * Extracts (NAP, NCell) so that ComparablePair's ordering decides between entries.
     */
    private static class NapNCellComparator extends AbstractExtractorComparator<Map.Entry<Scan, HybridLocation>, ComparablePair<Integer, Integer>>
    {
        public ComparablePair<Integer, Integer> extract(final Map.Entry<Scan, HybridLocation> entry)
        {
            return ComparablePair.create(Integer.valueOf(entry.getValue().getNAP()), Integer.valueOf(entry.getValue().getNCell()));
        }
    }

    private static class NCellNapComparator extends AbstractExtractorComparator<Map.Entry<Scan, HybridLocation>, ComparablePair<Integer, Integer>>
    {
        public ComparablePair<Integer, Integer> extract(final Map.Entry<Scan, HybridLocation> entry)
        {
            return ComparablePair.create(Integer.valueOf(entry.getValue().getNCell()), Integer.valueOf(entry.getValue().getNAP()));
        }
    }

    /**
     * Negating NAP makes entries with fewer APs rank higher when cell counts tie.
     */
    private static class NCellNapReverseComparator extends AbstractExtractorComparator<Map.Entry<Scan, HybridLocation>, ComparablePair<Integer, Integer>>
    {
        public ComparablePair<Integer, Integer> extract(final Map.Entry<Scan, HybridLocation> entry)
        {
            return ComparablePair.create(Integer.valueOf(entry.getValue().getNCell()), Integer.valueOf(-entry.getValue().getNAP()));
        }
    }

    /**
     * Ranks by LAC count, with fewer APs breaking ties, through the same negation.
     */
    private static class NLacNapReverseComparator extends AbstractExtractorComparator<Map.Entry<Scan, HybridLocation>, ComparablePair<Integer, Integer>>
    {
        public ComparablePair<Integer, Integer> extract(final Map.Entry<Scan, HybridLocation> entry)
        {
            return ComparablePair.create(Integer.valueOf(entry.getValue().getNLac()), Integer.valueOf(-entry.getValue().getNAP()));
        }
    }

    /**
     * Accepts an entry when the match ratio of the scan's APs against the cached scan's APs,
     * compared by MAC, reaches the threshold; the threshold must lie in (0, 1].
     */
    private static class APDifferencePredicate implements Predicate<Map.Entry<Scan, HybridLocation>>
    {
        private final List<ScannedAccessPoint> __aps;
        private final float __probability;

        private APDifferencePredicate(final Scan scan, final float probability)
        {
            assert (0 < probability && probability <= 1.0f);
            __aps        = scan.getAPs();
            __probability = probability;
        }

        public boolean eval(final Map.Entry<Scan, HybridLocation> entry)
        {
            return Algorithms.getMatchRatio(__aps, entry.getKey().getAPs(), HasMAC.COMPARATOR) >= __probability;
        }
    }

    /**
     * Accepts an entry sharing at least one cell tower with the scan under the cell comparator.
     */
    private static class CellIntersectPredicate implements Predicate<Map.Entry<Scan, HybridLocation>>
    {
        private final List<ScannedCellTower> __cells;

        private CellIntersectPredicate(final Scan scan)
        {
            __cells = scan.getCells();
        }

        public boolean eval(final Map.Entry<Scan, HybridLocation> entry)
        {
            return Algorithms.getIntersectionSize(__cells, entry.getKey().getCells(), HasCellTower.CELL_COMPARATOR) > 0;
        }
    }
    
    /**
     * Accepts only entries whose cell lists are equal to the scan's under the cell comparator.
     */
    private static class CellExactMatchPredicate implements Predicate<Map.Entry<Scan, HybridLocation>>
    {
        private final List<ScannedCellTower> __cells;

        private CellExactMatchPredicate(final Scan scan)
        {
            __cells = scan.getCells();
        }

        public boolean eval(final Map.Entry<Scan, HybridLocation> entry)
        {
            return Algorithms.equal(entry.getKey().getCells(), __cells, HasCellTower.CELL_COMPARATOR);
        }
    }

    /**
     * Accepts an entry whose APs and cells both contain the scan's own APs and cells.
     */
    private static class SubsetPredicate<T> implements Predicate<Map.Entry<Scan, T>>
    {
        private final Scan __scan;

        private SubsetPredicate(final Scan scan)
        {
            __scan = scan;
        }

        public boolean eval(final Map.Entry<Scan, T> entry)
        {
            return __scan.isSubsetOfAPs(entry.getKey().getAPs()) && __scan.isSubsetOfCells(entry.getKey().getCells());
        }
    }

    /**
     * Selects entries whose cached location reports itself as LAC-only.
     */
    private static class LacLocationPredicate implements Predicate<Map.Entry<Scan, HybridLocation>>
    {
        public boolean eval(final Map.Entry<Scan, HybridLocation> entry)
        {
            return entry.getValue().isLac();
        }
    }

    /**
     * The scanned LAC keys are built once, and one buffer is refilled for each entry, so a single
     * instance must not evaluate entries concurrently.
     */
    private static class LacIntersectPredicate implements Predicate<Map.Entry<Scan, HybridLocation>>
    {
        private final List<Long> _cachedLacs;
        private final List<Long> _scannedLacs = new ArrayList<Long>();

        LacIntersectPredicate(final Scan scan)
        {
            _cachedLacs = new ArrayList<Long>();
            getLacs(scan.getCells(), _scannedLacs);
        }

        public boolean eval(final Map.Entry<Scan, HybridLocation> entry)
        {
            _cachedLacs.clear();
            getLacs(entry.getKey().getCells(), _cachedLacs);
            return Algorithms.getIntersectionSize(_cachedLacs, _scannedLacs) > 0;
        }

        /**
         * Only GSM towers that carry a LAC contribute, so scans of other tower types produce an
         * empty list and match nothing.
         */
        private static void getLacs(final List<ScannedCellTower> cells, final List<Long> lacs)
        {
            for(final ScannedCellTower scannedCell : cells)
            {
                if(scannedCell.getCell() instanceof GSMBaseTower)
                {
                    final GSMBaseTower tower = (GSMBaseTower) scannedCell.getCell();
                    if(tower.hasLac())
                    {
                        // Packs the network and LAC into one long: the LAC sits in the low 16 bits,
                        // the MNC is shifted to bit 16 and the MCC to bit 26. For example, MCC 1,
                        // MNC 2 and LAC 3 give 67108864 | 131072 | 3 = 67239939.
                        lacs.add(((long) tower.getPlmn().getMcc() << 26) | ((long) tower.getPlmn().getMnc() << 16) | tower.getLac());
                    }
                }
            }

            // The keys are sorted and deduplicated before the intersection is counted.
            Collections.sort(lacs);
            Algorithms.unique(lacs);
        }
    }

    /**
     * Shared by all instances; debug messages are built only when debug logging is enabled.
     */
    private static final Logger _logger = Logger.getLogger(MeasurementCache.class);

    /**
     * Holds only WPS_OK, non-GPS locations keyed by the scan that produced them.
     */
    private final AgedCache<Scan, HybridLocation>             _cache;
    /**
     * Holds scans the remote side could not locate; the Boolean value only marks that a key is
     * present.
     */
    private final ExpiringCache<Scan, Boolean>                _noLocationSet;
}
