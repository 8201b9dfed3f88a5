/*
 * Orders two objects by casting the first to Comparable and calling its compareTo.
 */
package com.fenbetia.wps;

import java.util.Comparator;

class NaturalOrdering implements Comparator
{
    NaturalOrdering()
    {
    }

    public int compare(final Object o, final Object b)
    {
        // A first argument that is not Comparable throws ClassCastException here.
        return ((Comparable) o).compareTo(b);
    }
}
