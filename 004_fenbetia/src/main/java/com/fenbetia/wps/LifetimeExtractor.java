package com.fenbetia.wps;

import com.fenbetia.Extractor;

/**
 * An extractor that returns the lifetime of a beacon event.
 */
class LifetimeExtractor extends Extractor<BeaconEvent, Long> {
    @Override
    public Long extract(BeaconEvent arg) {
        return estimator.getLifetime(arg);
    }

    final Estimator estimator;

    private LifetimeExtractor(Estimator estimator) {
        super();
        this.estimator = estimator;
    }
}
