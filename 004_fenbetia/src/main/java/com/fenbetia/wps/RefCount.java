/*
 * Holds a count that can be changed in place while it stays stored in a map.
 */
package com.fenbetia.wps;

final class RefCount
{
    int count;

    RefCount(final int count)
    {
        this.count = count;
    }
}
