/*
 * Orders CellPair values by their first field alone, using ComparatorKey.COMPARATOR.
 */
package com.fenbetia.wps;

import com.fenbetia.ComparatorKey;

import java.util.Comparator;

final class PairFirstComparator implements Comparator<CellPair>
{
    public int compare(CellPair a, CellPair b)
    {
        return ComparatorKey.COMPARATOR.compare(a.first, b.first);
    }
}
