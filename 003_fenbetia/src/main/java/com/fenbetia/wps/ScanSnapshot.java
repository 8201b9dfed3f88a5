package com.fenbetia.wps;

import com.fenbetia.Cell;
import com.fenbetia.CollectionUtils;
import com.fenbetia.ScannedAccessPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Immutable snapshot of a scan with its related access points.
 */
final class ScanSnapshot implements Comparable<ScanSnapshot> {

    /**
     * Comparator used when comparing snapshots.
     */
    private static final Comparator<AccessPoint> apComparator = new AccessPointComparator(null);

    private final ScanResult measurement;
    private final List<AccessPoint> accessPoints;
    private final AccessPoint primaryAp;
    private final AccessPoint secondaryAp;

    /**
     * Snapshot without access points.
     *
     * @param measurement the scan
     */
    ScanSnapshot(ScanResult measurement) {
        this(measurement, Collections.<AccessPoint>emptyList(), null, null);
    }

    /**
     * Snapshot with access points.
     *
     * @param measurement the scan
     * @param nodes       the access points, copied
     * @param primaryAp   the primary access point
     * @param secondaryAp the secondary access point
     */
    ScanSnapshot(ScanResult measurement, List<AccessPoint> nodes,
                 AccessPoint primaryAp, AccessPoint secondaryAp) {
        this.measurement = measurement;
        this.accessPoints = Collections.unmodifiableList(new ArrayList<AccessPoint>(nodes));
        this.primaryAp = primaryAp;
        this.secondaryAp = secondaryAp;
    }

    /**
     * Compares this snapshot to another snapshot.
     *
     * @param o The snapshot to be compared
     * @return Zero for equal objects
     * Positive if this object is larger than other
     * Negative if this object is smaller than other
     */
    @Override
    public int compareTo(ScanSnapshot o) {
        if (this == o) {
            return 0;
        }

        int d = CollectionUtils.compare(this.measurement.getAPs(), o.measurement.getAPs(), ScannedAccessPoint.COMPARATOR);
        if (d != 0) {
            return d;
        }

        d = CollectionUtils.compare(this.measurement.getCells(), o.measurement.getCells(), Cell.CELL_COMPARATOR);
        if (d != 0) {
            return d;
        }

        d = apComparator.compare(this.measurement.getLatestGps(), o.measurement.getLatestGps());
        if (d != 0) {
            return d;
        }

        d = apComparator.compare(this.primaryAp, o.primaryAp);
        if (d != 0) {
            return d;
        }
        d = apComparator.compare(this.secondaryAp, o.secondaryAp);
        if (d != 0) {
            return d;
        }

        return CollectionUtils.compare(this.accessPoints, o.accessPoints, apComparator);
    }

    ScanResult getMeasurement() {
        return measurement;
    }

    List<AccessPoint> getAccessPoints() {
        return accessPoints;
    }

    AccessPoint getPrimaryAp() {
        return primaryAp;
    }

    AccessPoint getSecondaryAp() {
        return secondaryAp;
    }
}
