/*
 * Represents a UMTS cell on top of GSMBaseTower, with a validating factory and packed global ids.
 * getInstance returns null unless the MCC/MNC pair, the LAC (checked by GSMTower.isValidLac) and a
 * 28-bit cell id are all valid. getCellGlobalId packs MCC, MNC, LAC and the low 28 bits of the
 * cell id into a long. getAdjacentCellGlobalId does the same after shifting the low 16 bits of the
 * cell id by a delta.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.logging.Logger;

public class UMTSTower extends GSMBaseTower
{

    public UMTSTower(int mcc, int mnc, int ci, int lac)
    {
        super(mcc, mnc, ci, lac);
    }

    public static UMTSTower getInstance(final int mcc, final int mnc, final int ci, final int lac)
    {
        if (isValidUmtsTower(mcc, mnc, ci, lac)) {
            return new UMTSTower(mcc, mnc, ci, lac);
        }
        return null;
    }

    private static boolean isValidUmtsTower(final int mcc, final int mnc, final int ci,
            final int lac)
    {
        final boolean debug = _logger.isDebugEnabled();
        if (!GsmPlmn.isValidMccMnc(mcc, mnc)) {
            return false;
        }
        if (!GSMTower.isValidLac(lac)) {
            if (debug) {
                _logger.debug("invalid lac: " + lac);
            }
            return false;
        }
        // only the lower 28 bits of a UMTS cell id are valid
        if (ci >>> 28 != 0) {
            if (debug) {
                _logger.debug("invalid ci: " + ci);
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        //*MUST* have a parsable log format.
        return "[umts," + getPlmn().getMcc() + "," + getPlmn().getMnc() + "," + getLac() + "," + getCi() + "]";
    }

    @Override
    public boolean hasCellGlobalId()
    {
        return true;
    }

    @Override
    public long getCellGlobalId()
    {
        return getAdjacentCellGlobalId(0);
    }

    public long getAdjacentCellGlobalId(final int delta)
    {
        return getCellGlobalId(getPlmn().getMcc(), getPlmn().getMnc(),
                getLac(), getAdjacentCellId(getCi(), delta));
    }
    
    private long getCellGlobalId(final int mcc, final int mnc, final int lac,
            final int ci)
    {
        // The cell id fills bits 0-27, the LAC starts at bit 28, the MNC at bit 44 and the MCC at
        // bit 54.
        return ((long) mcc << 54) | ((long) mnc << 44) | ((long) lac << 28) | (ci & 0xFFFFFFF);
    }

    private static int getAdjacentCellId(final int ci, final int delta)
    {
        // A delta of 0 returns the id unchanged, so getCellGlobalId keeps all 28 bits.
        if (delta == 0)
        {
            return ci;
        }
        // The low 16 bits move by delta and are clamped to 0..65535; bits 16-27 are kept. Example:
        // ci 0x0123FFF0 with delta 20 gives 65540, clamped to 0xFFFF, so the result is 0x0123FFFF.
        return Math.max(0, Math.min(65535, (ci & 0xFFFF) + delta)) | (ci & 0xFFF0000);
    }

    @Override
    public CellTower clone()
    {
        // Arguments are passed in constructor order, ci before lac, so the copy has the same
        // fields as the original.
        return new UMTSTower(getPlmn().getMcc(), getPlmn().getMnc(), getCi(), getLac());
    }

    private static final Logger _logger = Logger.getLogger(UMTSTower.class);
}
