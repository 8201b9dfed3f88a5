/*
 * Orders SortKey values by primary key, falling back to the secondary key only when the primary
 * keys compare equal.
 */
package com.fenbetia.wps;

import com.fenbetia.SortKey;

import java.util.Comparator;

class SortKeyComparator
    implements Comparator<SortKey>
{
    final KeySorter outer;

    SortKeyComparator(final KeySorter owner)
    {
        outer = owner;
    }

    public int compare(final SortKey Lhs, final SortKey Rhs)
    {
        final int cmp = Lhs.primaryKey().compareTo(Rhs.primaryKey());
        if (cmp != 0)
            return cmp;
        // With equal primary keys, secondary keys 3 and 5 give -2, so Lhs sorts first.
        return Lhs.secondaryKey() - Rhs.secondaryKey();
    }
}
