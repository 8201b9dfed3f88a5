/*
 * Result callback that hands each reported observation to ObservationSet.addSecond, ignoring the
 * id and the stored config.
 */
package com.fenbetia.wps;

class AddSecondVisitor implements ResultCallback {

    final BuildConfig config;

    AddSecondVisitor(BuildConfig config) {
        this.config = config;
    }

    public void onResult(ObservationSet observations, Observation target,  int id) {
        observations.addSecond(target);
    }
}
