/*
 * Holds the common identity of GSM-style towers: a PLMN, a cell identity and a location area code.
 * It orders towers first by the inherited comparison, then by PLMN, CI and LAC, and hashes on CI
 * and LAC. isValidLac lets subclasses check LAC values before construction.
 */
package com.fenbetia.spi.cell;

public abstract class GSMBaseTower extends CellTower
{

    protected GSMBaseTower(int mcc, int mnc, int ci, int lac)
    {
        _plmn = new GsmPlmn(mcc, mnc);
        _ci = ci;
        _lac = lac;
    }

    protected static boolean isValidLac(int lac)
    {
        // Rejects 0, 0xFFFE and any value above 16 bits. For example 0x1234 passes, while 0x10000
        // and -1 fail, since -1 >>> 16 is 0xFFFF.
        return lac != 0x0000 && lac != 0xfffe && (lac >>> 16) == 0x0000;
    }

    public int getCi()
    {
        return _ci;
    }

    public boolean hasLac()
    {
        return _lac != -1;
    }

    public int getLac()
    {
        return _lac;
    }

    @Override
    public int compareTo(CellTower o)
    {
        // The inherited comparison runs first, so this cast is only reached when the superclass
        // considers the two towers equal.
        int superComparison = super.compareTo(o);
        if (superComparison != 0) return superComparison;
        try
        {
            GSMBaseTower oAsGsmBaseTower = (GSMBaseTower) o;
            int plmnComp = _plmn.compareTo(oAsGsmBaseTower.getPlmn());
            if (plmnComp != 0) return plmnComp;
            if (_ci < oAsGsmBaseTower._ci) return -1;
            if (_ci > oAsGsmBaseTower._ci) return 1;
            // Subtraction cannot overflow when both LACs are 16-bit values, for example 5 - 3
            // gives 2.
            return _lac - oAsGsmBaseTower._lac;
        }
        catch (ClassCastException e)
        {
            /*
             * GSMBaseTower should not be compared to anything but classes that
             * are more derived than it
             */
            assert (false) : e.toString();
            // With assertions disabled, a failed cast is reported as less-than instead of
            // throwing.
            return -1;
        }
    }

    @Override
    public int hashCode()
    {
        // The PLMN is left out, so towers that differ only in MCC or MNC hash alike; towers that
        // compare equal always share CI and LAC and therefore hash alike.
        return _ci ^ _lac;
    }

    public GsmPlmn getPlmn()
    {
        return _plmn;
    }

    private final GsmPlmn _plmn;

    private final int _ci;

    private final int _lac;
}
