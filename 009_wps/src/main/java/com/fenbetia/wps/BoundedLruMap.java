package com.fenbetia.wps;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Maps <code>MacAddress</code> instances to <code>int</code> values. It uses a finite space, and
 * has a least-recently-used entry discard policy.
 */

public final class BoundedLruMap
{
    /**
     * Constructs a <code>BoundedLruMap</code> instance.
     *
     * @param capacity capacity of the created <code>BoundedLruMap</code> instance
     */

    public BoundedLruMap(final int capacity)
    {
        this.capacity = capacity;
    }

    /**
     * Retrieves the value for a given key, moving its entry to the front of the list.
     *
     * @param key the key for which the value will be retrieved
     *
     * @return if there is an entry for <code>key</code> in the cache, then this value is returned,
     *         otherwise <code>-1</code> is returned
     */

    public int get(final MacAddress key)
    {
        if (entries.size() > 0)
        {
            for (Iterator<CacheEntry> i = entries.iterator(); i.hasNext();)
            {
                final CacheEntry cacheEntry = i.next();

                if (cacheEntry.key.equals(key))
                {
                    i.remove();
                    entries.addFirst(cacheEntry);

                    return cacheEntry.value;
                }
            }
        }

        return -1;
    }

    /** Removes the value for a given key. */

    public void remove(final MacAddress key)
    {
        if (entries.size() > 0)
        {
            for (Iterator<CacheEntry> i = entries.iterator(); i.hasNext();)
                if (i.next().key.equals(key)) i.remove();
        }
    }

    /** Inserts or replaces the value for a given key. */

    public void put(final MacAddress key, final int value)
    {
        assert key != null;
        assert value > -1;

        final boolean isUpdate = get(key) > -1;

        if (isUpdate)
        {
            assert entries.getFirst().key.equals(key);

            // a successful get() moves the found entry to the front of the list

            final CacheEntry cacheEntry = entries.getFirst();
            cacheEntry.value = value;
        }
        else
        {
            final CacheEntry cacheEntry;

            if (entries.size() == capacity)
            {
                cacheEntry = entries.removeLast();
                cacheEntry.key = key;
                cacheEntry.value = value;
            }
            else
                cacheEntry = new CacheEntry(key, value);

            entries.addFirst(cacheEntry);
        }

        assert entries.size() <= capacity;
    }

    private final LinkedList<CacheEntry> entries = new LinkedList<CacheEntry>();
    private final int                    capacity;
}
