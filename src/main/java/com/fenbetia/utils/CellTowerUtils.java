package com.fenbetia.utils;

import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.wps.Tunables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class CellTowerUtils
{
    /**
     * Clamps the ScannedCellTower.getRssi() values of the given cell towers to the range given by
     * the tunables. A new list is always returned; towers whose signal has to change are replaced
     * by copies. This method does not modify any of the given cell towers.
     *
     * @param scannedCells the cell towers to normalize
     *
     * @return the normalized cell towers, or an empty list if scannedCells is null
     */
    public static Collection<ScannedCellTower> normalizeCells(Collection<ScannedCellTower> scannedCells)
    {
        if (scannedCells == null) return Collections.emptyList();

        // Read once so message strings are built only when debug logging is on.
        final boolean debug = _logger.isDebugEnabled();

        // Presized to the input size, since every tower yields exactly one entry.
        final Collection<ScannedCellTower> list = new ArrayList<ScannedCellTower>(scannedCells.size());

        for (ScannedCellTower scannedCell : scannedCells) {
            final int rssi = scannedCell.getRssi();
            final int newRssi;

            // The bounds are read again for every tower, so a tunable changed during the loop
            // applies to the towers after it.
            final int minRssi = Tunables.getMinCellRssi();
            final int maxRssi = Tunables.getMaxCellRssi();

            if (rssi < minRssi) {
                if (debug) _logger.debug("signal (" + rssi + ") of cell (" + scannedCell + ") is too weak, " + "setting it to " + minRssi);

                newRssi = minRssi;
            } else if (rssi > maxRssi) {
                if (debug) _logger.debug("signal (" + rssi + ") of cell (" + scannedCell + ") is too strong, " + "setting it to " + maxRssi);

                newRssi = maxRssi;
            } else {
                newRssi = rssi;
            }

            // Only out-of-range towers are copied; in-range towers are added as the same instance.
            // With bounds 10 and 20, a signal of 5 becomes 10, 25 becomes 20 and 15 is kept.
            if (newRssi != rssi) {
                // The cell is cloned so the copy does not share the input tower's cell object.
                scannedCell = new ScannedCellTower(scannedCell.getCell().clone(),
                                                   scannedCell.getTimingAdvance(),
                                                   newRssi,
                                                   scannedCell.getTimestamp(),
                                                   scannedCell.getAge());
            }

            list.add(scannedCell);
        }

        return list;
    }

    private CellTowerUtils()
    {}

    private static final Logger _logger = Logger.getLogger(CellTowerUtils.class);
}
