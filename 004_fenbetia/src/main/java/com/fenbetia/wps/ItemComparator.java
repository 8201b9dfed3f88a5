/*
 * Orders access points by key and breaks ties with the sub-key, so points that share a key still
 * get a stable, distinct order.
 */
package com.fenbetia.wps;

import com.fenbetia.AccessPoint;
import java.util.Comparator;

class ItemComparator
    implements Comparator<AccessPoint>
{

    final ApIndex owner;


    ItemComparator(ApIndex owner)
    {
        this.owner = owner;
    }

    public int compare(AccessPoint ap1, AccessPoint ap2)
    {
        int diff = ap1.getKey().compareTo(ap2.getKey());

        // With equal keys and sub-keys 3 and 5, the result is -2, so the first point sorts before
        // the second.
        return diff == 0 ? ap1.getSubKey() - ap2.getSubKey() : diff;
    }

}
