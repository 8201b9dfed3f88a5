package com.fenbetia.wps;

import com.fenbetia.Predicate;

import java.util.Map;

/**
 * Accepts only entries whose location is flagged.
 */
class FlaggedFilter implements Predicate<Map.Entry<BeaconScan, GpsLocation>> {

    public boolean eval(Map.Entry<BeaconScan, GpsLocation> constraint) {
        return constraint.getValue().isFlagged();
    }

}
