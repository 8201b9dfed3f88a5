package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.HasCellTower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The access points, cell towers and GPS fixes of one or more scans. The lists are copied,
 * sorted and kept unique: APs by MAC, cells by tower, fixes by
 * {@link HybridLocation#GPS_COMPARATOR}, the youngest reading of a beacon winning. A scan is not
 * changed after construction. Equality looks at the MACs and towers only, so a scan seen again
 * with newer readings finds the same map entry.
 */
public class Scan
{
    public Scan()
    {
        this(Collections.<ScannedAccessPoint>emptyList());
    }

    public Scan(List<ScannedAccessPoint> aps)
    {
        this(aps, Collections.<ScannedCellTower>emptyList());
    }

    public Scan(List<ScannedAccessPoint> aps, List<ScannedCellTower> cells)
    {
        this(aps, cells, (HybridLocation) null);
    }

    /**
     * @param gps the latest GPS fix, or null
     */
    public Scan(List<ScannedAccessPoint> aps, List<ScannedCellTower> cells, HybridLocation gps)
    {
        this(aps, cells, gps == null ? Collections.<HybridLocation>emptyList() : Collections.singletonList(gps));
    }

    private Scan(Collection<ScannedAccessPoint> aps, Collection<ScannedCellTower> cells, Collection<HybridLocation> gps)
    {
        _aps = new ArrayList<ScannedAccessPoint>(aps);
        _cells = new ArrayList<ScannedCellTower>(cells);
        _gps = new ArrayList<HybridLocation>(gps);

        // The natural order puts the youngest reading of a MAC or tower first, and unique keeps it.
        Collections.sort(_aps);
        Algorithms.unique(_aps, HasMAC.COMPARATOR);
        Collections.sort(_cells);
        Algorithms.unique(_cells, HasCellTower.CELL_COMPARATOR);
        Collections.sort(_gps, HybridLocation.GPS_COMPARATOR);
        Algorithms.unique(_gps, HybridLocation.GPS_COMPARATOR);
    }

    /**
     * @return the access points, sorted and unique by MAC
     */
    public List<ScannedAccessPoint> getAPs()
    {
        return _aps;
    }

    /**
     * @return the cell towers, sorted and unique by tower
     */
    public List<ScannedCellTower> getCells()
    {
        return _cells;
    }

    /**
     * @return the GPS fixes, youngest first
     */
    public List<HybridLocation> getGpsLocations()
    {
        return _gps;
    }

    /**
     * @return the youngest GPS fix, or null if there is none
     */
    public HybridLocation getLatestGps()
    {
        return _gps.isEmpty() ? null : _gps.get(0);
    }

    public boolean hasBeacons()
    {
        return !_aps.isEmpty() || !_cells.isEmpty();
    }

    /**
     * @return the number of access points and cell towers
     */
    public int size()
    {
        return _aps.size() + _cells.size();
    }

    /**
     * @return a new scan with the beacons and fixes of both
     */
    public Scan merge(Scan other)
    {
        return new Scan(concat(_aps, other._aps), concat(_cells, other._cells), concat(_gps, other._gps));
    }

    /**
     * @return a new scan without the APs older than {@link Tunables#getWifiSlidingWindow()}, the
     * cells older than {@link Tunables#getCellSlidingWindow()} and the fixes older than
     * {@link Tunables#getGpsHistoryThreshold()} at now
     */
    public Scan filterOld(Timer now)
    {
        return new Scan(Algorithms.filterByAge(_aps, Tunables.getWifiSlidingWindow(), now),
                        Algorithms.filterByAge(_cells, Tunables.getCellSlidingWindow(), now),
                        Algorithms.filterByAge(_gps, Tunables.getGpsHistoryThreshold(), now));
    }

    /**
     * @return whether every MAC and tower of this scan is in the other one
     */
    public boolean isSubsetOf(Scan other)
    {
        return isSubsetOfAPs(other._aps) && isSubsetOfCells(other._cells);
    }

    public boolean isSubsetOfAPs(List<ScannedAccessPoint> aps)
    {
        return Algorithms.isSubset(_aps, aps, HasMAC.COMPARATOR);
    }

    public boolean isSubsetOfCells(List<ScannedCellTower> cells)
    {
        return Algorithms.isSubset(_cells, cells, HasCellTower.CELL_COMPARATOR);
    }

    /**
     * @return whether both scans hold the same GPS fixes
     */
    public boolean isGpsEqual(Scan other)
    {
        return Algorithms.equal(_gps, other._gps, HybridLocation.GPS_COMPARATOR);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Scan)) return false;

        final Scan other = (Scan) o;
        return Algorithms.equal(_aps, other._aps, HasMAC.COMPARATOR) &&
               Algorithms.equal(_cells, other._cells, HasCellTower.CELL_COMPARATOR);
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        for (ScannedAccessPoint ap : _aps) result = 37 * result + ap.getMAC().hashCode();
        for (ScannedCellTower cell : _cells) result = 37 * result + cell.getCell().hashCode();
        return result;
    }

    private static <T> List<T> concat(List<T> a, List<T> b)
    {
        final List<T> result = new ArrayList<T>(a);
        result.addAll(b);
        return result;
    }

    private final List<ScannedAccessPoint> _aps;
    private final List<ScannedCellTower> _cells;
    private final List<HybridLocation> _gps;
}
