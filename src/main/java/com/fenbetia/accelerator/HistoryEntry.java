package com.fenbetia.accelerator;

import java.util.Date;

class HistoryEntry {
    /// A unique identifier assigned to the spatial region that has a boundary.
    final String spatialId;

    /// The Horizontal Position Error.
    final double hpe;

    /// The UTC time of the entry.
    final Date timestamp;

    /**
     * No checks are made; the Date is held by reference.
     */
    HistoryEntry(String spatialId, double hpe, Date timestamp) {
        this.spatialId = spatialId;
        this.hpe = hpe;
        this.timestamp = timestamp;
    }
}
