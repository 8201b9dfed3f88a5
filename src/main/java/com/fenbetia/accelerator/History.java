/*
 * Pairs spatial history entries with fence history entries in a single holder.
 */
package com.fenbetia.accelerator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Aggregates both {@link HistoryEntry} and {@link FenceHistoryEntry} from Accelerator.
 */
class History {
    final Collection<HistoryEntry> spatialHistory;
    final Collection<FenceHistoryEntry> fenceHistory;

    /**
     * Starts with two empty, growable lists.
     */
    History() {
        spatialHistory = new ArrayList<HistoryEntry>();
        fenceHistory = new ArrayList<FenceHistoryEntry>();
    }

    /**
     * Keeps the given collections as references, without copying them.
     */
    History(Collection<HistoryEntry> spatialHistory, Collection<FenceHistoryEntry> fenceHistory) {
        this.spatialHistory = spatialHistory;
        this.fenceHistory = fenceHistory;
    }
}
