package com.fenbetia.wps;

import com.fenbetia.Cell2;
import com.fenbetia.CellHistory;
import com.fenbetia.ListUtils;
import com.fenbetia.Predicate;

import java.util.List;
import java.util.Map;

/**
 * Filter used to compare the cells of a scan with those of the reference scan.
 */
class CellMatchFilter implements Predicate<Map.Entry<BeaconScan, GpsLocation>> {

    private final List<Cell2> cells;

    private CellMatchFilter(BeaconScan reference) {
        this.cells = reference.getCells();
    }

    public boolean eval(Map.Entry<BeaconScan, GpsLocation> constraint) {
        return ListUtils.intersects(constraint.getKey().getCells(), this.cells, CellHistory.CELL_COMPARATOR);
    }
}
