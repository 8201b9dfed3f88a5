package com.fenbetia.wps.local;

import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.StatisticMath;
import com.fenbetia.wps.Location;

/**
 * Represents an access point's location and statistics
 */
public final class LocatedAccessPoint extends Location
        implements Comparable<LocatedAccessPoint>, HasMAC {
    /**
     * Constructs a <code>LocatedAccessPoint</code>
     *
     * @param mac      the AP's MAC address
     * @param location the MAC's position
     * @param cFn      the "n parameter" value for this location
     * @param cFc      the "c parameter" value for this location
     * @see LocatedCellTower 
     */
    public LocatedAccessPoint(MAC mac, Location location, int cFn, double cFc) {
        this(mac, location.getLatitude(), location.getLongitude(), cFn, cFc);
    }

    /**
     * Constructs a <code>LocatedAccessPoint</code>
     *
     * @param mac      the AP's MAC address
     * @param lat      the AP's latitude
     * @param lon      the AP's longitude
     * @param cFn      the "n parameter" value for this location
     * @param cFc      the "c parameter" value for this location
     * @see LocatedCellTower 
     */
    public LocatedAccessPoint(MAC mac, double lat, double lon, int cFn, double cFc) {
        super(lat, lon);

        _mac = mac;
        // Both statistics are clamped to the limits below: cFn to [18, 49] and cFc to [1/6, 0.5].
        // The stored values can therefore differ from the arguments.
        _cFn = StatisticMath.fixToRange(cFn, MIN_CFN_VALUE, MAX_CFN_VALUE);
        _cFc = StatisticMath.fixToRange(cFc, MIN_CFC_VALUE, MAX_CFC_VALUE);
    }

    /**
     * @return     the AP's MAC address
     */
    @Override
    public MAC getMAC() {
        return _mac;
    }

    /**
     * @return     the "n parameter" value for this location
     * @see LocatedCellTower 
     */
    public int getCFn() {
        return _cFn;
    }

    /**
     * @return     the "c parameter" value for this location
     * @see LocatedCellTower 
     */
    public double getCFc() {
        return _cFc;
    }

    // Comparable interface fn:
    @Override
    public int compareTo(LocatedAccessPoint lap) {
        // Any AP compares as less than null.
        if (lap == null) {
            return -1;
        }

        int macComp = _mac.compareTo(lap._mac);

        if (macComp != 0) {
            return macComp;
        } else {
            // Subtracting cannot overflow because both values were clamped to [18, 49].
            int cfnComp = _cFn - lap._cFn;

            if (cfnComp != 0) {
                return cfnComp;
            } else {
                // The doubles are compared explicitly, because casting their difference to int
                // would turn small differences into 0.
                return (_cFc < lap._cFc ? -1 : (_cFc > lap._cFc ? 1 : 0));
            }
        }
    }

    // Object fns
    @Override
    public int hashCode() {
        // Uses only the low 32 bits of the MAC. Equal APs always share a MAC, so this agrees with
        // equals.
        return (int) _mac.toLong();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the MAC, cFn and cFc only; the location is ignored. A null argument casts
        // without error and yields false.
        try {
            LocatedAccessPoint lap = (LocatedAccessPoint) o;

            return ((lap != null) && _mac.equals(lap._mac) && (_cFn == lap._cFn) &&
                    (_cFc == lap._cFc));
        } catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "(" + _mac + "," + super.toString() + "," + _cFn + "," + _cFc + ")";
    }

    // limits the statistics are clamped to
    private static final int    MIN_CFN_VALUE = 18;
    private static final int    MAX_CFN_VALUE = 49;
    private static final double MIN_CFC_VALUE = 0.16666666666666666;
    private static final double MAX_CFC_VALUE = 0.5;

    // fields
    private final MAC _mac;
    private final int _cFn;
    private final double _cFc;
}
