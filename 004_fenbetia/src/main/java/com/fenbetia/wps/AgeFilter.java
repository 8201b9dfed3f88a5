/*
 * Accepts a key only when its age, as measured on the given clock, exceeds the window.
 */
package com.fenbetia.wps;

import com.fenbetia.Clock;
import com.fenbetia.ComparatorKey;
import com.fenbetia.Predicate;

final class AgeFilter
    implements Predicate<ComparatorKey>
{
    AgeFilter(Clock timer, long window)
    {
        this.timer = timer;
        this.window = window;
    }

    public boolean eval(ComparatorKey key)
    {
        // The comparison is strict, so a key whose elapsed time equals the window exactly is
        // rejected.
        return key.getAge().getElapsed(timer) > window;
    }

    final Clock timer;
    final long window;
}
