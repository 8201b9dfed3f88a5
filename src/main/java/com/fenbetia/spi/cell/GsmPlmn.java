/*
 * An immutable MCC/MNC pair, created only from within its package. isValidMccMnc sets the accepted
 * ranges, and compareTo orders pairs by MCC and then MNC.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.logging.Logger;

public final class GsmPlmn implements Comparable<GsmPlmn>
{
    GsmPlmn(int mcc, int mnc)
    {
        _mcc = mcc;
        _mnc = mnc;
    }

    public int getMcc()
    {
        return _mcc;
    }

    public int getMnc()
    {
        return _mnc;
    }

    public static boolean isValidMccMnc(int mcc, int mnc)
    {
        // MNC must be 0-999; MCC must be 200-999, excluding 800-899
        if (((mnc < 0) || (999 < mnc)) || ((mcc < 200) || (800 <= mcc && mcc < 900))
                || (999 < mcc))
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Invalid plmn mcc:" + mcc + " mnc:" + mnc);
            }
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(GsmPlmn o)
    {
        // Subtraction does not overflow for valid codes, since both values lie between 0 and 999.
        int mccComp = _mcc - o._mcc;
        if (mccComp != 0) return mccComp;
        return _mnc - o._mnc;
    }

    private final int _mcc;

    private final int _mnc;

    private static final Logger _logger = Logger.getLogger(GsmPlmn.class);
}
