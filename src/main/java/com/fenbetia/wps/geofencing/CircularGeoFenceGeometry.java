package com.fenbetia.wps.geofencing;

import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.Tunables;

class CircularGeoFenceGeometry implements IGeoFenceGeometry {
    CircularGeoFenceGeometry(double latitude, double longitude, int radius) {
        _center = new Location(latitude, longitude);
        _radius = radius;
    }
    
    @Override
    public Pair<Placement,Double> determinePlacement(HybridLocation hybrid) {
        // The result is compared with the radius in meters, so it must be in meters as well.
        final double distance = GeoMath.distance(_center.getLatitude(),
                                                 _center.getLongitude(),
                                                 hybrid.getLatitude(),
                                                 hybrid.getLongitude());
        // positive means outside, negative means inside
        final double distanceToFence = distance - _radius;
        // how far the HPE circle reaches into the geofence; <= 0 means
        // the two circles do not overlap
        final double overlapDepth = _radius + hybrid.getHPE() - distance;
        final Placement placement;
        // Example with radius 100 and HPE 30. At distance 150, distanceToFence is 50 and overlapDepth is
        // -20, giving OUTSIDE. At distance 110, overlapDepth is 20. An adequate fix is then not
        // INSIDE because distanceToFence is 10, while an inadequate one falls to the overlap test.
        if (overlapDepth <= 0) {
            placement = Placement.OUTSIDE;
        } else if((hybrid.isAdequate() && distanceToFence <= 0) ||
            ((!hybrid.isAdequate() &&
              overlapThresholdExceeded(overlapDepth,
                                       _radius,
                                       hybrid.getHPE())))) {
            placement = Placement.INSIDE;
        }else{
            placement = Placement.UNKNOWN;
        }
        // The signed gap to the edge is returned whatever the placement.
        return Pair.create(placement, distanceToFence);
    }

    /**
     * Determine whether the geofence and the location uncertainty
     * circle overlap to an extent that exceeds the configured overlap
     * threshold. It is assumed that they do overlap. The overlap is
     * estimated as a rectangle whose height is the smaller of the two
     * diameters and whose width is the overlap depth, and compared
     * against the square around the HPE circle.
     */
    private static boolean overlapThresholdExceeded(double overlapDepth,
                                                    int radius,
                                                    int hpe) {
        // Example with radius 100, HPE 30 and depth 20: side is 60, area is 1200 and hpeArea is
        // 3600. This counts as INSIDE when the threshold is at most 33, so the threshold acts as a
        // percentage of the HPE square.
        final int gdiam = 2*radius;
        final int hdiam = 2*hpe;

        final int side = Math.min(gdiam, hdiam); // major axis
        final double antiSide = Math.min(overlapDepth, side); // minor
        final double overlapArea = side*antiSide;
        // The long cast keeps hdiam squared from overflowing int, which it would once hdiam
        // exceeds 46340.
        final long hpeArea = (long)hdiam*hdiam;
        final long threshold = Tunables.getGeofenceOverlapThreshold();
        return 100*overlapArea >= threshold*hpeArea;
    }

    private final Location _center;
    private final int _radius;
}
