/*
 * Turns an Estimator into a BeaconEvent predicate: an event passes when the estimator accepts it
 * with the Clock given at construction.
 */
package com.fenbetia.wps;

import com.fenbetia.Clock;
import com.fenbetia.Predicate;

class ContextPredicate implements Predicate<BeaconEvent>
{
    public boolean eval(final BeaconEvent event)
    {
        return estimator.accepts(event, context);
    }

    final Estimator estimator;

    ContextPredicate(final Estimator estimator, final Clock context)
    {
        this.estimator = estimator;
        this.context = context;
    }

    private final Clock context;
}
