package com.fenbetia.wps;

import com.fenbetia.Extractor;
import com.fenbetia.Pair3;

import java.util.Map;

/**
 * Generates a Pair3 key with Number of Cells first and Number of APs second.
 */
class CellCountKeyExtractor extends Extractor<Map.Entry<BeaconScan, GpsLocation>, Pair3<Integer, Integer>> {

    @Override
    public Pair3<Integer, Integer> extract(Map.Entry<BeaconScan, GpsLocation> target) {
        return Pair3.of(target.getValue().getNCell(), target.getValue().getNAP());
    }

}
