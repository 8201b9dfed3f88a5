/*
 * Represents an LTE cell by PLMN, cell id and tracking area code, with a validating factory, a
 * packed global id and an ordering. getInstance returns null unless the MCC/MNC pair passes
 * GsmPlmn.isValidMccMnc and the cell id fits in 28 bits. The TAC appears in toString and clone,
 * but hashCode, compareTo and the global id ignore it.
 */
package com.fenbetia.spi.cell;

import com.fenbetia.spi.logging.Logger;

/**
 * Encapsulation of an LTE tower (main or neighbor)
 */

public final class LTETower extends CellTower
{

    public LTETower(int mcc, int mnc, int ci, int tac)
    {
       _plmn = new GsmPlmn(mcc, mnc);
       _ci = ci;
       _tac = tac;
    }

    public static LTETower getInstance(final int mcc, final int mnc, final int ci, final int tac)
    {
        if (isValidLteTower(mcc, mnc, ci, tac)) {
            return new LTETower(mcc, mnc, ci, tac);
        }
        return null;
    }

    private static boolean isValidLteTower(final int mcc, final int mnc, final int ci, final int tac)
    {
        if (!GsmPlmn.isValidMccMnc(mcc, mnc)) {
            return false;
        }
        // The unsigned shift rejects negative ids and any id of 2^28 or more. Example: 0x0FFFFFFF
        // passes, 0x10000000 and Integer.MAX_VALUE fail.
        if (ci >>> 28 != 0) {
            _logger.debug("Invalid lte cell id:" + ci);
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        return _ci;
    }

    @Override
    public boolean hasCellGlobalId()
    {
        return true;
    }

    @Override
    public long getCellGlobalId()
    {
        // The cell id fills bits 0-27, the MNC starts at bit 28 and the MCC at bit 38. Example:
        // MCC 310, MNC 260, ci 5 gives (310<<38)|(260<<28)|5.
        return ((long)_plmn.getMcc() << 38)
                | ((long)_plmn.getMnc() << 28)
                | _ci;
    }

    @Override
    public int compareTo(final CellTower o)
    {
        // The base comparison runs first; PLMN and cell id only break ties it leaves.
        int superComparison = super.compareTo(o);
        if (superComparison != 0) {
            return superComparison;
        }
        try {
            final LTETower oAsLteTower = (LTETower) o;
            int plmnComp = _plmn.compareTo(oAsLteTower.getPlmn());
            if (plmnComp != 0) {
                return plmnComp;
            }
            // For ids built through getInstance, which are below 2^28, this subtraction cannot
            // overflow.
            return _ci - oAsLteTower._ci;
        } catch (final ClassCastException e) {
            assert false : e.toString();
            return -1;
        }
    }

    @Override
    public String toString()
    {
        return "[lte," + _plmn.getMcc() + "," + _plmn.getMnc() + "," + _ci + "," + _tac + "]";
    }

    /**
     * @return the Id
     */
    public int getCi()
    {
        return _ci;
    }

    /**
     * @return the Tac
     */
    public int getTac()
    {
        return _tac;
    }

    /**
     * @return the _plmn
     */
    public GsmPlmn getPlmn()
    {
        return _plmn;
    }

    @Override
    public CellTower clone()
    {
        return new LTETower(_plmn.getMcc(), _plmn.getMnc(), _ci, _tac);
    }

    private final GsmPlmn _plmn;

    private final int _ci;

    private final int _tac;

    private static final Logger _logger = Logger.getLogger(LTETower.class);
}
