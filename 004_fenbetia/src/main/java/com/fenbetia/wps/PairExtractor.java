package com.fenbetia.wps;

import com.fenbetia.Extractor;
import com.fenbetia.Pair3;

/**
 * Extracts the time to reach and the lifetime of a beacon event as a pair.
 */
class PairExtractor extends Extractor<BeaconEvent, Pair3<Long, Long>> {
    @Override
    public Pair3<Long, Long> extract(BeaconEvent arg) {
        return Pair3.of(arg.getTimeToReach(), outer.getLifetime(arg));
    }

    final Estimator outer;

    private PairExtractor(Estimator outer) {
        super();
        this.outer = outer;
    }
}
