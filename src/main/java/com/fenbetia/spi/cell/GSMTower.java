/*
 * A concrete GSM tower with a full cell global identity. getInstance validates PLMN, LAC and CI
 * before construction and returns null for invalid input, whereas the public constructor accepts
 * values as given. getCellGlobalId packs the four fields into one long, and toString prints them
 * in the order MCC, MNC, LAC, CI.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.logging.Logger;

public class GSMTower extends GSMBaseTower
{
    public GSMTower(int mcc, int mnc, int ci, int lac)
    {
        super(mcc, mnc, ci, lac);
        // don't call this constructor without a real value for lac.
   }

    /**
     * This is the validating way to create a tower; callers must handle a null result.
     */
    public static GSMTower getInstance(int mcc, int mnc, int ci, int lac)
    {
        if (isValidGsmTower(mcc, mnc, ci, lac))
        {
            return new GSMTower(mcc, mnc, ci, lac);
        }
        else
        {
            return null;
        }
    }

    private static boolean isValidGsmTower(int mcc, int mnc, int ci, int lac)
    {
        boolean debug = _logger.isDebugEnabled();
        // PLMN failures return without logging here, because isValidMccMnc logs them itself.
        if (!GsmPlmn.isValidMccMnc(mcc, mnc))
        {
            return false;
        }
        else if (!isValidLac(lac))
        {
            if (debug) _logger.debug("invalid lac: " + lac);
            return false;
        }
        else if ((ci >>> 16) != 0)
        {
            if (debug) _logger.debug("invalid ci: " + ci);
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean hasCellGlobalId()
    {
        return true;
    }

    @Override
    public long getCellGlobalId()
    {
        // For values that pass isValidGsmTower the fields do not overlap: CI occupies bits 0-15,
        // LAC bits 16-31, MNC (at most 999, 10 bits) bits 32-41 and MCC from bit 42. For example
        // MCC 1, MNC 0, LAC 1, CI 1 gives 0x40000010001.
        return ((long) getPlmn().getMcc() << 42) | ((long) getPlmn().getMnc() << 32)
                | ((long) getLac() << 16) | getCi();
    }

    @Override
    public String toString()
    {
        return "[gsm," + getPlmn().getMcc() + "," + getPlmn().getMnc() + "," + getLac() + ","
                + getCi() + "]";
    }

    @Override
    public CellTower clone()
    {
        // Arguments are passed in constructor order, CI before LAC, whereas toString prints LAC
        // first.
        return new GSMTower(getPlmn().getMcc(), getPlmn().getMnc(), getCi(), getLac());
    }

    private static final Logger _logger = Logger.getLogger(GSMTower.class);
}
