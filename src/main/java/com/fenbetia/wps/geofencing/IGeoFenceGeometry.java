package com.fenbetia.wps.geofencing;

import com.fenbetia.utils.Pair;
import com.fenbetia.wps.HybridLocation;

/**
 * Interface for geometries used by geofences.
 */

interface IGeoFenceGeometry
{
    /**
     * UNKNOWN is used when the location does not settle whether it is inside or outside.
     */
    enum Placement
    {
        UNKNOWN, INSIDE, OUTSIDE
    }

    /**
     * Determines whether user is probably inside the geo-fence.
     * 
     * @param location
     *            a user location
     * @return the placement of the user relative to the geo-fence and the distance to its border
     */

    Pair<Placement, Double> determinePlacement(final HybridLocation location);
}
