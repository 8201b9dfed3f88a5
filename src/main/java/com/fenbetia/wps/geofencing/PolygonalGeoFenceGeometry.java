/*
 * Classifies a location against a polygonal fence parsed from WKT text. determinePlacement turns
 * the fix into an S2 point and measures its distance to the nearest loop boundary. When that
 * distance is larger than the fix's horizontal error, plain containment decides INSIDE or OUTSIDE.
 * Otherwise the share of the location's box that overlaps the polygon decides between INSIDE and
 * UNKNOWN.
 */
package com.fenbetia.wps.geofencing;

import com.google.common.geometry.S1Angle;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Tunables;

import java.io.IOException;

class PolygonalGeoFenceGeometry implements IGeoFenceGeometry
{
    private final static double EARTH_RADIUS_M = 6367000;

    /**
     * Equals EARTH_RADIUS_M squared, so multiplying an S2 unit-sphere area in steradians by it
     * gives square metres.
     */
    private final static double EARTH_AREA_M2 = 4.0538689e13;

    private final S2Polygon _geofence;

    PolygonalGeoFenceGeometry(final String wkt) throws IOException
    {
        super();

        _geofence = WktPolygonParser.parse(wkt);
    }

    @Override
    public Pair<Placement, Double> determinePlacement(final HybridLocation location)
    {
        final S2Point p = S2LatLng.fromDegrees(location.getLatitude(), location.getLongitude()).toPoint();

        final double distanceToFence = getDistanceInMeters(p, _geofence);
        final Placement placement;

        // A border farther away than the horizontal error means the whole error circle lies on one
        // side of it.
        if (distanceToFence > location.getHPE()) {
            // we're certain we're not on the border. distinguish between in and out

            placement = _geofence.contains(p) ? Placement.INSIDE : Placement.OUTSIDE;
        } else {
            // Near the border, OUTSIDE is never reported; the result is either INSIDE or UNKNOWN.
            if (overlapThresholdExceeded(location)) {
                placement = Placement.INSIDE;
            } else {
                // wimp out, we can't be certain
                placement = Placement.UNKNOWN;
            }
        }

        return Pair.create(placement, Double.valueOf(distanceToFence));
    }

    private boolean overlapThresholdExceeded(final HybridLocation location)
    {
        final S2Polygon mbr = GeoMath.makeGeoBox(location);
        final int threshold = location.isAdequate() ? Tunables.getGeofenceOverlapThresholdWktAdequate()
                : Tunables.getGeofenceOverlapThresholdWktNonAdequate();

        // The percentage threshold is cross-multiplied instead of divided. For example, threshold
        // 60, box 1000 m² and overlap 650 m² gives 65000 >= 60000, so the box counts as inside.
        return 100.0 * getOverlapArea(mbr, _geofence) >= threshold * getAreaInM2(mbr);
    }

    private static double getOverlapArea(final S2Polygon a, final S2Polygon b)
    {
        final S2Polygon intersection = new S2Polygon();

        intersection.initToIntersection(a, b);

        return getAreaInM2(intersection);
    }

    private static double getAreaInM2(final S2Polygon polygon)
    {
        return polygon.getArea() * EARTH_AREA_M2;
    }

    private static double getDistanceInMeters(final S2Point p, final S2Polygon polygon)
    {
        final S1Angle d = getDistance(p, polygon);

        return d.radians() * EARTH_RADIUS_M;
    }

    /**
     * Returns the smallest angular distance from the point to any loop of the polygon.
     */

    private static S1Angle getDistance(final S2Point p, final S2Polygon polygon)
    {
        // Starts at pi, the largest angle two points on a sphere can have, so any loop lowers it;
        // a polygon with no loops yields pi.
        S1Angle minDistance = S1Angle.radians(Math.PI);

        for (int i = 0; i < polygon.numLoops(); ++i) {
            minDistance = S1Angle.min(minDistance, polygon.loop(i).getDistance(p));
        }

        return minDistance;
    }
}
