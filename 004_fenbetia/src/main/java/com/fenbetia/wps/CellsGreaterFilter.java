package com.fenbetia.wps;

import com.fenbetia.Cell2;
import com.fenbetia.CellHistory;
import com.fenbetia.ListUtils;
import com.fenbetia.Predicate;

import java.util.List;
import java.util.Map;

/**
 * Returns true if comparing the reference cells with the cells of the scan under consideration
 * yields a positive count.
 */
class CellsGreaterFilter implements Predicate<Map.Entry<BeaconScan, GpsLocation>> {

    private final List<Cell2> cells;

    private CellsGreaterFilter(BeaconScan reference) {
        this.cells = reference.getCells();
    }

    public boolean eval(Map.Entry<BeaconScan, GpsLocation> constraint) {
        return 0 < ListUtils.countShared(
            this.cells, constraint.getKey().getCells(), CellHistory.CELL_COMPARATOR);
    }

}
