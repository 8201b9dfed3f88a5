/*
 * Builds a key from a map entry of scan to GPS location, using only the location's getNLac and its
 * negated getNAP.
 */
package com.fenbetia.wps;

import com.fenbetia.Extractor;
import com.fenbetia.Pair3;
import java.util.Map;

class EntryKeyExtractor extends Extractor<Map.Entry<BeaconScan, GpsLocation>, Pair3<Integer, Integer>>
{
    @Override
    public Pair3<Integer, Integer> extract(final Map.Entry<BeaconScan, GpsLocation> entry)
    {
        // The negation makes an ascending order on the second element put larger getNAP values
        // first.
        return Pair3.of(entry.getValue().getNLac(), -entry.getValue().getNAP());
    }

    private EntryKeyExtractor()
    {
    }
}
