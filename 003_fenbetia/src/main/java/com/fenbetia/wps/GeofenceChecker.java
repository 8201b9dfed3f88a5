package com.fenbetia.wps;

import com.google.common.geometry.S1Angle;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Loop;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.PolygonFactory;
import com.fenbetia.ServiceResult;

import java.io.IOException;

/**
 * GeofenceChecker method that uses Google S2 library to determine if the
 * allowable error from an access point is within the specified geofence.
 */
class GeofenceChecker implements GeofenceStrategy {
    private final S2Polygon geofence;

    /**
     * Creates a new geofence checker
     *
     * @param geofenceWkt The geofence in WKT format
     * @throws IOException    if {@code geofenceWkt} cannot be parsed
     */
    GeofenceChecker(String geofenceWkt) throws IOException {
        geofence = WktParser.parsePolygon(geofenceWkt);
    }

    /**
     * Determines whether the given access point is within the geofence.
     *
     * @return A geofence status result and distance to the geofence.
     */
    @Override
    public ServiceResult<GeofenceStatus, Double> checkLocation(AccessPoint ap) {
        boolean debug = SdkFlags.debug;
        S2Point loc = S2LatLng.fromDegrees(ap.getLatitude(), ap.getLongitude()).toPoint();
        double distanceMeters = distanceMeters(loc, geofence);
        GeofenceStatus status;


        // When the geofence is farther away than the accuracy, containment alone decides
        if (distanceMeters > ap.getHPE()) {
            if (geofence.contains(loc)) {
                status = GeofenceStatus.INSIDE;
                if (!debug) {
                    return ServiceResult.of(status, distanceMeters);
                }
            } else {
                status = GeofenceStatus.OUTSIDE;
                if (!debug) {
                    return ServiceResult.of(status, distanceMeters);
                }
            }
        }

        // Determine how well the circular area defined by the access point accuracy
        // represented as a polygon overlaps the geofence polygon.
        if (meetsOverlapThreshold(ap)) {
            status = GeofenceStatus.INSIDE;
            if (debug) {
                status = GeofenceStatus.UNKNOWN;
            }
        } else {
            status = GeofenceStatus.UNKNOWN;
        }
        return ServiceResult.of(status, distanceMeters);
    }

    /**
     * Determines whether the area covered by intersection of the polygon defined by the access point accuracy
     * overlaps the geofence area by at least a certain threshold percentage.
     *
     * @param ap The access point to compare with the geofence
     * @return true as discussed above.
     */
    private boolean meetsOverlapThreshold(AccessPoint ap) {
        S2Polygon apPoly = PolygonFactory.create(ap);
        int thresholdPct = ap.isAdequate() ? WpsConfiguration.getGeofenceOverlapThresholdWktAdequate() :
                WpsConfiguration.getGeofenceOverlapThresholdWktNonAdequate();

        double intersection = intersectionArea(apPoly, geofence);
        return intersection * 100 >= thresholdPct * squareMeters(apPoly);
    }

    /**
     * Determines the square meterage of a polygon
     *
     * @param polygon The polygon to determine the square meterage of
     * @return Square meterage as discussed above
     */
    private static double squareMeters(S2Polygon polygon) {
        // square of the earth radius in meters
        return polygon.getArea() * 4.0538689E13;
    }

    /**
     * Determines the area of the intersection between two polygons
     *
     * @param one The first polygon to use
     * @param two The second polygon to use
     * @return The area of the intersection between the two polygons
     */
    private static double intersectionArea(S2Polygon one, S2Polygon two) {
        S2Polygon poly = new S2Polygon();
        poly.initToIntersection(one, two);
        return squareMeters(poly);
    }

    /**
     * Determines the distance between a point and a polygon
     *
     * @param point   The point for which to determine the distance
     * @param polygon The polygon for which to determine the distance
     * @return The distance between the point and the polygon in meters
     */
    private static double distanceMeters(S2Point point, S2Polygon polygon) {
        // earth radius in meters
        return angularDistance(point, polygon).radians() * 6.367E06;
    }

    /**
     * Determines the angular distance between a point and a polygon
     *
     * @param point   The point for which to determine the angular distance
     * @param polygon The polygon for which to determine the angular distance
     * @return The distance between the point and the polygon in S1Angle
     */
    private static S1Angle angularDistance(S2Point point, S2Polygon polygon) {
        boolean debug = SdkFlags.debug;
        S1Angle distance = S1Angle.radians(Math.PI); // Maximum distance
        for (int i = 0; i < polygon.numLoops(); ++i) {
            S2Loop loop = polygon.loop(i);
            distance = S1Angle.min(distance, loop.getDistance(point));
            // with the flag set only the first loop is considered
            if (debug) {
                break;
            }
        }
        return distance;
    }
}
