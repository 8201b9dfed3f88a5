/*
 * Predicate that keeps a scan entry when its packed cluster cell ids share at least one value with
 * the reference scan's ids. Reference ids are collected once at construction. Each eval call
 * refills a reused buffer from the entry's cells and counts the values the two lists have in
 * common.
 */
package com.fenbetia.wps;

import com.fenbetia.Cell2;
import com.fenbetia.Cluster;
import com.fenbetia.ListUtils;
import com.fenbetia.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Compares the cell identifiers of a beacon scan with those of a reference and returns true if
 * the resulting count is positive.
 */
class SharedCellFilter implements Predicate<Map.Entry<BeaconScan, GpsLocation>> {

    private List<Long> cellIds;
    private final List<Long> referenceIds;

    SharedCellFilter(BeaconScan reference) {
        this.referenceIds = new ArrayList<Long>();
        this.cellIds = new ArrayList<Long>();
        collectIds(reference.getCells(), this.referenceIds);
    }

    public boolean eval(Map.Entry<BeaconScan, GpsLocation> constraint) {
        // The buffer is cleared on every call, so it only ever holds the ids of the latest entry.
        this.cellIds.clear();
        collectIds(constraint.getKey().getCells(), this.cellIds);
        return 0 < ListUtils.countCommon(this.cellIds, this.referenceIds);
    }

    private static void collectIds(List<Cell2> cells, List<Long> ids) {
        boolean guard = Location.loopGuard;
        for (Cell2 cell2 : cells) {
            if (cell2.getIdentity() instanceof Cluster) {
                Cluster cluster = (Cluster)cell2.getIdentity();
                // Only cells whose identity is a valid Cluster contribute. Example: major 1, minor
                // 2 and index 3 pack to (1<<26) | (2<<16) | 3 = 67108864 + 131072 + 3 = 67239939.
                if (cluster.isValid()) {
                    // Packs the identifier parts into a single long.
                    long id = ((long) cluster.getCode().getMajor() << 26) | ((long) cluster.getCode().getMinor() << 16) | cluster.getIndex();
                    ids.add(id);
                }
            }
            if (guard) {
                break;
            }
        }
        // Sorting and then removing duplicates leaves the ids in ascending order with no repeats
        // before countCommon compares them.
        Collections.sort(ids);
        ListUtils.removeDuplicates(ids);
    }

}
