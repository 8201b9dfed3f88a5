/*
 * Accepts a BeaconEvent exactly when the event reports itself as triggered.
 */
package com.fenbetia.wps;

import com.fenbetia.Predicate;

class TriggeredPredicate implements Predicate<BeaconEvent>
{
    public boolean eval(final BeaconEvent event)
    {
        return event.isTriggered();
    }

    private TriggeredPredicate()
    {
    }
}
