/*
 * Wraps a scan together with the locations known when it was taken, and gives these snapshots a
 * total order. compareTo checks access points, then cells, then the latest GPS fix, then the last
 * network and CDMA locations, then the previous locations, stopping at the first difference. Two
 * snapshots with equal values in all of these compare as 0. The nested comparator orders locations
 * field by field, and coordinates count as equal within a small tolerance.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.utils.Algorithms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ScanInfo implements Comparable<ScanInfo>
{
    ScanInfo(Scan scan)
    {
        // Uses an empty previous-location list and no network or CDMA location, so those fields
        // compare equal among instances built this way.
        this(scan, Collections.<HybridLocation>emptyList(), null, null);
    }

    ScanInfo(
            Scan scan, 
            List<HybridLocation> previousLocations, 
            HybridLocation lastNetworkLocation, 
            HybridLocation lastCdmaLocation 
    )
    {
        _scan = scan;
        // Copies the list before wrapping it, so later changes by the caller don't alter this
        // snapshot; a null list throws here.
        _previousLocations = Collections.unmodifiableList(
                new ArrayList<HybridLocation>(previousLocations));
        _lastNetworkLocation = lastNetworkLocation;
        _lastCdmaLocation = lastCdmaLocation;
    }

    @Override
    public int compareTo(ScanInfo that)
    {
        if (this == that)
            return 0;

        int r = Algorithms.compare(_scan.getAPs(), that._scan.getAPs(), HasMAC.COMPARATOR);
        if (r != 0)
            return r;

        r = Algorithms.compare(_scan.getCells(), that._scan.getCells(), ScannedCellTower.CELL_COMPARATOR);
        if (r != 0)
            return r;

        r = LOCATION_COMPARATOR.compare(_scan.getLatestGps(), that._scan.getLatestGps());
        if (r != 0)
            return r;

        r = LOCATION_COMPARATOR.compare(_lastNetworkLocation, that._lastNetworkLocation);
        if (r != 0)
            return r;

        r = LOCATION_COMPARATOR.compare(_lastCdmaLocation, that._lastCdmaLocation);
        if (r != 0)
            return r;

        return Algorithms.compare(_previousLocations, that._previousLocations, LOCATION_COMPARATOR);
    }

    Scan getScan()
    {
        return _scan;
    }

    List<HybridLocation> getPreviousLocations()
    {
        return _previousLocations;
    }

    HybridLocation getLastNetworkLocation()
    {
        return _lastNetworkLocation;
    }

    HybridLocation getLastCdmaLocation()
    {
        return _lastCdmaLocation;
    }

    private static class LocationComparator implements Comparator<HybridLocation>
    {
        @Override
        public int compare(HybridLocation lhs, HybridLocation rhs)
        {
            int r;
            if (lhs == rhs)
                return 0;
            // Null sorts before any location, so a missing GPS, network or CDMA fix orders first.
            if (lhs == null)
                return -1;
            if (rhs == null)
                return 1;

            r = doubleCompare(lhs.getLatitude(), rhs.getLatitude());
            if (r != 0)
                return r;

            r = doubleCompare(lhs.getLongitude(), rhs.getLongitude());
            if (r != 0)
                return r;

            // A location with an HPE sorts after one without; the values are compared only when
            // both have one.
            if (lhs.hasHPE() != rhs.hasHPE())
                return lhs.hasHPE() ? 1 : -1;
            if (lhs.hasHPE()) {
                r = lhs.getHPE() - rhs.getHPE();
                if (r != 0)
                    return r;
            }

            r = lhs.getNSat() - rhs.getNSat();
            if (r != 0)
                return r;

            r = lhs.getNAP() - rhs.getNAP();
            if (r != 0)
                return r;

            r = lhs.getNCell() - rhs.getNCell();
            if (r != 0)
                return r;

            r = lhs.getNLac() - rhs.getNLac();
            if (r != 0)
                return r;

            // As with HPE and score, a location with the flag set sorts after one without it.
            if (lhs.withIP() != rhs.withIP())
                return lhs.withIP() ? 1 : -1;

            if (lhs.hasScore() != rhs.hasScore())
                return lhs.hasScore() ? 1 : -1;
            if (lhs.hasScore()) {
                r = Float.compare(lhs.getScore(), rhs.getScore());
                if (r != 0)
                    return r;
            }

            // Last tiebreak: reaching 0 here means every compared field matched.
            return lhs.getHistoricalLocationCount() - rhs.getHistoricalLocationCount();
        }

        private static int doubleCompare(double a, double b)
        {
            // Latitudes 45.0000001 and 45.0000009 differ by 8e-7 and return 0, while 45.0 and
            // 45.00001 differ by 1e-5 and fall through to Double.compare.
            if (Math.abs(a - b) < ERROR)
                return 0;
            return Double.compare(a, b);
        }

        private static final double ERROR = 1e-6;
    }

    private static final Comparator<HybridLocation> LOCATION_COMPARATOR = 
        new LocationComparator();

    private final Scan _scan;
    private final List<HybridLocation> _previousLocations;
    private final HybridLocation _lastNetworkLocation;
    private final HybridLocation _lastCdmaLocation;
}
