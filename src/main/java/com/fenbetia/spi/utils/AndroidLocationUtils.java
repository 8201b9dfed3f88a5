/*
 * Converts an Android Location into a HybridLocation, copying each field only when the source
 * marks it as present or non-zero, and leaving the others unset.
 */
package com.fenbetia.spi.utils;

import android.location.Location;

import com.fenbetia.wps.HybridLocation;

public class AndroidLocationUtils
{
    public static HybridLocation androidToXPSLocation(Location androidLoc) {
        // A null input gives a null result rather than an empty HybridLocation.
        if (androidLoc == null) {
            return null;
        }
        HybridLocation loc = new HybridLocation();
        
        // Exactly 0,0 is taken as no position and skipped; a point with only one zero coordinate,
        // such as 0.0, 51.5, is still copied.
        if (androidLoc.getLatitude() != 0.0 || androidLoc.getLongitude() != 0.0) {
            loc.setLatitude(androidLoc.getLatitude());
            loc.setLongitude(androidLoc.getLongitude());
        }
        if (androidLoc.getTime() != 0) {
            loc.setTime(androidLoc.getTime());
        }
        if (androidLoc.hasAccuracy()) {
            // The float accuracy is rounded to the nearest whole number, so 12.5 becomes 13 and
            // 12.4 becomes 12.
            loc.setHPE(Math.round(androidLoc.getAccuracy()));
        }
        if (androidLoc.hasAltitude()) {
            loc.setAltitude(androidLoc.getAltitude());
        }
        if (androidLoc.hasBearing()) {
            loc.setBearing(androidLoc.getBearing());
        }
        if (androidLoc.hasSpeed()) {
            loc.setSpeed(androidLoc.getSpeed());
        }
        
        return loc;
    }
}
