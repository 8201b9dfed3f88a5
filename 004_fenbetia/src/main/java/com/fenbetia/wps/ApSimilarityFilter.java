/*
 * Predicate over scan-to-location entries that keeps an entry when ListUtils.overlapFraction,
 * using AccessPoint.COMPARATOR, of the reference scan's access points and the entry's scan access
 * points reaches the threshold.
 */
package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import com.fenbetia.ListUtils;
import com.fenbetia.Predicate;

import java.util.List;
import java.util.Map;

/**
 * Accepts entries whose access points overlap those of the reference scan by at least the given
 * fraction.
 */
class ApSimilarityFilter implements Predicate<Map.Entry<BeaconScan, GpsLocation>> {
    private final List<AccessPoint> accessPoints;
    private final float threshold;

    private ApSimilarityFilter(BeaconScan reference, float threshold) {
        // The threshold must lie in (0, 1]; at 1 the two access point lists must fully overlap.
        assert 0.f < threshold && threshold <= 1.f;
        this.accessPoints = reference.getAPs();
        this.threshold = threshold;
    }

    public boolean eval(Map.Entry<BeaconScan, GpsLocation> constraint) {
        double fractionAp = ListUtils.<AccessPoint>overlapFraction(
            this.accessPoints, constraint.getKey().getAPs(), AccessPoint.COMPARATOR);
        // The test is inclusive, so with threshold 0.5 an overlap of exactly 0.5 is accepted and
        // 0.4 is rejected.
        return fractionAp >= this.threshold;
    }
}
