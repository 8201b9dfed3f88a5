package com.fenbetia.wps.local;

import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.Pair;

/**
 * Interface for objects that can read access point, cell and tower data from slabs
 */
public interface IPositioningFileReader {
    /**
     * Looks up a single Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @param buffer   the buffer to search in
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted 
     */
    public LocatedAccessPoint getAp(MAC mac, BitBuffer buffer)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single user Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @param buffer   the buffer to search in
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted 
     */
    public LocatedAccessPoint getUserAp(MAC mac, BitBuffer buffer)
            throws PositioningFileCorruptedException;
    
    /**
     * Looks up a single venue Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @param buffer   the buffer to search in
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted 
     */
    public Pair<LocatedAccessPoint, Integer> getVenueAp(MAC mac, BitBuffer buffer)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single GSM cell tower
     *
     * @param cell     the cell to look up
     * @param buffer   the buffer to search in
     * @return         the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted 
     */
    public LocatedCellTower getCell(GSMTower cell, BitBuffer buffer)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single UMTS cell tower
     *
     * @param cell         the cell to look up
     * @param minCellIdLac the smallest value for cid|lac
     * @param maxCellIdLac the biggest value for cid|lac
     * @param buffer       the buffer to search in
     * @return             the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted 
     */ 
    public LocatedCellTower getCell(UMTSTower cell, long minCellIdLac, long maxCellIdLac,
                                    BitBuffer buffer)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single LTE cell tower
     *
     * @param cell     the cell to look up
     * @param buffer   the buffer to search in
     * @return         the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted 
     */
    public LocatedCellTower getCell(LTETower cell, BitBuffer buffer)
            throws PositioningFileCorruptedException;
}
