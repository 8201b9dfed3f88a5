package com.fenbetia.wps.local;

import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.Pair;

import java.io.IOException;

/**
 * Interface for objects that can read access point, cell and tower data from slabs
 */
public abstract class PositioningFile {
    /**
     * Opens a positioning file and maps it into memory.  Whatever this does, it should set the
     * result of isOpen() to true.
     *
     * @throws IOException  if there is a problem opening the file 
     */
    public abstract void open() throws IOException;

    /**
     * Closes a positioning, freeing the file in memory.  This should be reverse any changes
     * from open().  This should set the result of isOpen() to false.
     */
    public abstract void close();

    /**
     * @return     true iff the file is open
     * @see #open()
     */
    public abstract boolean isOpen();

    /**
     * Looks up a single Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    public abstract LocatedAccessPoint getAp(MAC mac)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single user Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @return         the access point data, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    public abstract LocatedAccessPoint getUserAp(MAC mac)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single venue Wi-fi access point
     *
     * @param mac      the access point's MAC
     * @return         the access point data and floor id, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    public abstract Pair<LocatedAccessPoint, Integer> getVenueAp(MAC mac)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single GSM cell tower
     *
     * @param cell     the cell to look up
     * @return         the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    public abstract LocatedCellTower getCell(GSMTower cell)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single UMTS cell tower
     *
     * @param cell         the cell to look up
     * @param cellGlobalIdTolerance the tolerance on the cellGlobalID for the look up
     * @return             the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    public abstract LocatedCellTower getCell(UMTSTower cell, int cellGlobalIdTolerance)
            throws PositioningFileCorruptedException;

    /**
     * Looks up a single LTE cell tower
     *
     * @param cell     the cell to look up
     * @return         the cell tower, or <code>null</code> if not found
     * @throws PositioningFileCorruptedException if the file is corrupted
     */
    public abstract LocatedCellTower getCell(LTETower cell)
            throws PositioningFileCorruptedException;

    /**
     * Sets the prototype implementation for <code>PositioningFile</code>
     *
     * @param prototype   the prototype
     */
    public static void setPrototype(PositioningFile prototype) {
        // The prototype is static, so it affects every later newInstance call. Passing null
        // restores the default PositioningFileImpl.
        _prototype = prototype;
    }

    /**
     * Instantiates a <code>PositioningFile</code> (factory method)
     *
     * @param realm    the realm for this file, which must be the same as the realm in the
     *                 file parameter
     * @param file     the positioning file to read wrap
     * @return         the new <code>PositioningFile</code>
     */
    public static PositioningFile newInstance(String realm, String file) {
        // The prototype, if set, decides the concrete class. Its clone is given the new realm and
        // path.
        if (_prototype == null) {
            return new PositioningFileImpl(realm, file);
        } else {
            return _prototype.clone(realm, file);
        }
    }

    /**
     * Clones this <code>PositioningFile</code>, replacing the realm and file associated with this
     * <code>PositioningFile</code> with the given values
     *
     * @param realm    the realm
     * @param path     the path
     * @return         the cloned <code>PositioningFile</code>
     */
    protected abstract PositioningFile clone(String realm, String path);

    // fields
    private static PositioningFile _prototype = null;
}
