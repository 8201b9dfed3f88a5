package com.fenbetia.wps;

/**
 * Holds a logger, an observation and an index together.
 */
class VisitEntry
{
    final Logger store;
    final Observation source;
    final int index;

    VisitEntry(Logger store, Observation source, int index)
    {
        this.store = store;
        this.source = source;
        this.index = index;
    }

}
