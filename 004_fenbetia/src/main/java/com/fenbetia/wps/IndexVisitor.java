package com.fenbetia.wps;

/**
 * Adds the observation together with its index.
 */
class IndexVisitor implements ResultCallback {
    public void onResult(ObservationSet observations, Observation target,  int id) {
        observations.addIndexed(target, id);
    }

    final BuildConfig config;

    IndexVisitor(BuildConfig config) {
        this.config = config;
    }

}
