package com.fenbetia.wps.local;

import com.fenbetia.spi.cell.CellTower;
import com.fenbetia.spi.cell.HasCellTower;
import com.fenbetia.wps.Location;

/**
 * Represents a cell tower's location and statistics
 */
public final class LocatedCellTower extends Location
        implements Comparable<LocatedCellTower>, HasCellTower {
    private final CellTower _cell;

    /*
     * The delta of the adjacent cell id range
     */
    private final int _adjacentCellIdDelta;

    /**
     * Constructs a <code>LocatedCellTower</code>
     *
     * @param cell       the cell tower
     * @param pos        the tower's position
     * @see              LocatedAccessPoint
     */
    public LocatedCellTower(CellTower cell, Location pos) {
        // A delta of 0 means no adjacent range. toString leaves it out.
        this(cell, pos, 0);
    }

    /**
     * Constructs a <code>LocatedCellTower</code>
     *
     * @param cell       the cell tower
     * @param pos        the tower's position
     * @param adjacentCellIdDelta the delta of the adjacent cell range
     * @see              LocatedAccessPoint
     */
    public LocatedCellTower(CellTower cell, Location pos, int adjacentCellIdDelta) {
        this(cell, pos.getLatitude(), pos.getLongitude(), adjacentCellIdDelta);
    }

    /**
     * Constructs a <code>LocatedCellTower</code>
     *
     * @param cell       the cell tower
     * @param lat        the tower's latitude
     * @param lon        the tower's longitude
     * @see              LocatedAccessPoint
     */
    public LocatedCellTower(CellTower cell, double lat, double lon) {
        this(cell, lat, lon, 0);
    }

    /**
     * Constructs a <code>LocatedCellTower</code>
     *
     * @param cell       the cell tower
     * @param lat        the tower's latitude
     * @param lon        the tower's longitude
     * @param adjacentCellIdDelta the delta of the adjacent cell range
     * @see              LocatedAccessPoint
     */
    public LocatedCellTower(CellTower cell, double lat, double lon, int adjacentCellIdDelta) {
        super(lat, lon);

        _cell = cell;
        _adjacentCellIdDelta = adjacentCellIdDelta;
    }

    /**
     * @return     the cell tower
     */
    @Override
    public CellTower getCell() {
        return _cell;
    }

    /**
     * @return the delta of the adjacent cell range
     */
    public int getAdjacentCellIdDelta() {
        return _adjacentCellIdDelta;
    }

    // Comparable interface fn:
    @Override
    public int compareTo(LocatedCellTower lct) {
        if (lct == null) {
            return -1;
        }

        // Orders by cell first, then by adjacent-range delta.
        int cellDiff = _cell.compareTo(lct._cell);

        return cellDiff != 0 ? cellDiff : _adjacentCellIdDelta - lct._adjacentCellIdDelta;
    }

    // Object fns
    @Override
    public int hashCode() {
        // Hashes on the cell only. Towers that differ only by delta are unequal but share a hash
        // code, which hashing allows.
        return _cell.hashCode();
    }

    @Override
    public boolean equals(Object lct) {
        try {
            // Equality follows compareTo, so the location is ignored. A null argument reaches
            // compareTo, which returns -1, so the result is false.
            return (compareTo((LocatedCellTower) lct) == 0);
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public String toString() {
        // The delta appears in braces after the cell only when it is non-zero.
        return "(" + _cell +
               (_adjacentCellIdDelta != 0 ? "{" + _adjacentCellIdDelta + "}" : "") + "," +
               super.toString() + ")";
    }
}
