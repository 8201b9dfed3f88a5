/*
 * Orders locations by ascending timestamp, oldest first.
 */
package com.fenbetia.wps;

import java.util.Comparator;

final class LocationComparator
    implements Comparator<Location>
{
    public int compare(Location loc1, Location loc2)
    {
        // Explicit comparisons are used instead of subtraction, so long timestamps yield a sign
        // without narrowing to int.
        return loc1.timestamp < loc2.timestamp ? -1 : (loc1.timestamp > loc2.timestamp ? 1 : 0);
    }
}
