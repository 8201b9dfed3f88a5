/*
 * Holds one remote lookup outcome: its return code, locations, the scan info it answered and
 * counters for iteration and completed scans. compareTo orders results by ascending iteration.
 */
package com.fenbetia.wps;

import java.util.Collections;
import java.util.List;

class RemoteResult implements Comparable<RemoteResult>
{
    final WPSReturnCode code;

    final List<HybridLocation> locations;

    final ScanInfo info;

    // used for sorting
    final int iteration;
    final int scansCompleted;

    RemoteResult(
        WPSReturnCode code, 
        List<HybridLocation> locations, 
        ScanInfo info, 
        int iteration, 
        int scansCompleted
    )
    {
        this.code = code;
        // A null list stays null; otherwise callers get a read-only view, so changes to the passed
        // list still show through.
        this.locations = (locations == null) 
            ? locations : Collections.unmodifiableList(locations);
        this.info = info;
        this.iteration = iteration;
        this.scansCompleted = scansCompleted;
    }

    public int compareTo(RemoteResult that)
    {
        return this.iteration - that.iteration;
    }
}
