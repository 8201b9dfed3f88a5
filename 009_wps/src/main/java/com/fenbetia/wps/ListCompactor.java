/*
 * Compacts two parallel lists in place from diff callbacks: each pair found in both lists is
 * copied down to the next write position, so the matched pairs end up at the front, in order.
 */
package com.fenbetia.wps;

import java.util.ArrayList;

final class ListCompactor implements DiffListener
{
    final ArrayList first;
    final ArrayList second;

    public int index;

    ListCompactor(ArrayList first, ArrayList second)
    {
        this.first = first;
        this.second = second;
        this.index = 0;
    }

    public void inFirstOnly(int firstIndex, int secondIndex)
    {
    }

    public void inSecondOnly(int firstIndex, int secondIndex)
    {
    }

    public void inBoth(int firstIndex, int secondIndex)
    {
        // The write position must stay at or behind both read indexes, or a later copy would read
        // an entry already overwritten.
        assert(this.index <= firstIndex && this.index <= secondIndex);

        // move the matching entries down to compact both lists
        first.set(index, first.get(firstIndex));
        second.set(index, second.get(secondIndex));
        ++index;
    }
}
