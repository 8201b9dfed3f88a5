package com.fenbetia.spi.cell;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.utils.StatisticMath;

/**
 * A cell tower and the rssi associated with it.
 */
public final class ScannedCellTower implements Comparable<ScannedCellTower>, HasCellTower, HasAge
{

    /**
     * Construct a cell tower object.
     *
     * @param cell The cell
     *
     * @param timing Timing advance
     *
     * @param rssi RSSI of the cell
     *
     * @param timestamp The timestamp of the scan it was seen in
     *
     * @param age The age of the scan it was seen in
     */
    public ScannedCellTower(CellTower cell, int timing, int rssi, long timestamp, final Timer age)
    {
        _cell = cell;
        _timingAdvance = timing;
        _signalStrength = rssi;
        _timestamp = timestamp;
        _age = age;
    }

    /**
     * Get the cell tower.
     * @return The cell
     */
    @Override
    public CellTower getCell()
    {
        return _cell;
    }

    /**
     * Get timing advance.
     *
     * @return Timing advance
     */
    public int getTimingAdvance()
    {
        return _timingAdvance;
    }

    /**
     * Get rssi
     * @return RSSI
     */
    public int getRssi()
    {
        return _signalStrength;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp()
    {
        return _timestamp;
    }

    @Override
    public Timer getAge()
    {
        return _age;
    }

    @Override
    public int compareTo(final ScannedCellTower o)
    {
        // A null argument sorts before this object.
        if (o == null) {
            return 1;
        }

        // first by cell identity, then age, then rssi, then timing advance
        final int cellComp = _cell.compareTo(o._cell);
        if (cellComp != 0) {
            return cellComp;
        }

        // Two readings of the same cell with different Timers are distinct, so equals is false for
        // them.
        final int ageComp = _age.compareTo(o._age);
        if (ageComp != 0) {
            return ageComp;
        }

        // we compare rssi further here, because there
        // is information in signal level changes.
        final int rssiComp = _signalStrength - o._signalStrength;
        if (rssiComp != 0) {
            return rssiComp;
        }

        return _timingAdvance - o._timingAdvance;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        try {
            // Equality is defined by compareTo, so cell, age, rssi and timing advance must all
            // match.
            return this.compareTo((ScannedCellTower) other) == 0;
        } catch (final ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // This uses only fields that compareTo also checks.
        return _cell.hashCode() ^ _signalStrength;
    }

    @Override
    public String toString() {
        return "[" + _cell.toString() + "," + _signalStrength + "," + _timestamp + "ms]";
    }

    private final CellTower _cell;

    private final Timer _age;

    private final int _timingAdvance;

    private final int _signalStrength;

    private final long _timestamp;

    static int asuToDbm(final int asu)
    {
        // For example, asu 10 gives -113 + 20 = -93 dBm.
        return -113 + 2 * StatisticMath.fixToRangeLower(asu, 0, 31);
    }

    static int umtsAsuToDbm(final int asu)
    {
        // For example, asu 25 gives -116 + 25 = -91 dBm.
        return -116 + StatisticMath.fixToRangeLower(asu, 0, 91);
    }

    static int lteAsuToRsrpDbm(final int asu)
    {
        // For example, asu 50 gives -140 + 50 = -90 dBm.
        return -140 + StatisticMath.fixToRangeLower(asu, 0, 97);
    }
}
