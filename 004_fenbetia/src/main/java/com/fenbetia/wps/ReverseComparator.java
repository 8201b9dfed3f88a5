package com.fenbetia.wps;

import com.fenbetia.Pair3;
import java.util.Comparator;

/**
 * Orders pairs in the reverse of their natural order
 */
class ReverseComparator implements Comparator<Pair3<Integer, ScoredItem>>
{
    /**
     * @param left a pair
     * @param right another pair
     * 
     * @return a positive, zero, or negative number if <tt>right</tt> is considered greater, equal,
     *         or smaller than <tt>left</tt>
     */
    public int compare(final Pair3<Integer, ScoredItem> left,
                       final Pair3<Integer, ScoredItem> right)
    {
        return right.compareTo(left);
    }
}
