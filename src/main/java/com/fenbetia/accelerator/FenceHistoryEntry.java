/*
 * Immutable record of one stay in a fence, holding its campaign name, fence id and the entry and
 * exit times.
 */
package com.fenbetia.accelerator;

import java.util.Date;

class FenceHistoryEntry {
    final String campaignName;
    final long fenceId;
    final Date timeIn;
    final Date timeOut;

    FenceHistoryEntry(String campaignName, long fenceId, Date timeIn, Date timeOut) {
        this.campaignName = campaignName;
        this.fenceId = fenceId;
        this.timeIn = timeIn;
        this.timeOut = timeOut;
    }
}
