package com.fenbetia.wps;

import com.fenbetia.Identity;
import com.fenbetia.Log;
import com.fenbetia.Pair;

import java.util.Iterator;
import java.util.LinkedList;

/** A fixed-size MRU cache of <code>CacheKey</code>/<code>CacheValue</code> pairs,
 * fronting a <code>LookupTable</code>.
 */
public final class LocationCache
{
    // logger
    private final Log logger;

    // small MRU cache that holds <cache key, cache value> pairs
    private final LinkedList<Pair<CacheKey,CacheValue>> entries = new LinkedList<Pair<CacheKey,CacheValue>>();

    // backing lookup table
    private final LookupTable lookup;

    // remaining free slots in the MRU cache
    private int freeSlots = 50;

    public LocationCache(final WPSAuthentication authentication)
    {
        logger = Log.getLogger(LocationCache.class);
        lookup = new LookupTable(authentication);
    }

    public CacheKey lookupKey(final String s)
    {
        return lookup.lookupKey(s);
    }

    public Pair<CacheKey,CacheValue> get(final Identity identity)
    {
        // check our local cache
        final Pair<CacheKey,CacheValue> entry = findEntry(identity);
        if (entry != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + identity + strings[0]);
            }
            return entry;
        }

        // check the lookup table
        final Pair<CacheKey,CacheValue> entry2 = lookup.get(identity);
        if (entry2 != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + identity + strings[1]);
            }
            insert(entry2);
            return entry2;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + identity + strings[1]);
        }
        return null;
    }

    public void remove(final CacheKey key)
    {
        lookup.remove(removeEntries(key));
    }

    public CacheKey evictNext()
    {
        return removeEntries(lookup.evictNext());
    }

    /** Insert a <code>CacheKey</code>/<code>CacheValue</code> pair into the local MRU cache.
     *
     * @param entry the pair to insert
     */
    private void insert(final Pair<CacheKey,CacheValue> entry)
    {
        if (freeSlots > 0) {
            freeSlots--;
        } else {
            entries.removeLast();
        }

        entries.add(0, entry);
    }

    /** Find an entry given an <code>Identity</code>.
     *
     * @param identity the <code>Identity</code> to look for
     * @return the entry matching <code>identity</code>, or <code>null</code> if
     * no such entry exists
     */
    private Pair<CacheKey,CacheValue> findEntry(final Identity identity)
    {
        for (Pair<CacheKey,CacheValue> entry : entries) {

            if (entry.second.identity().equals(identity)) {
                entries.remove(entry);
                entries.add(0, entry);
                return entry;
            }
        }

        return null;
    }

    /** Remove all entries of a given <code>CacheKey</code>.
     *
     * @param key the <code>CacheKey</code> to evict
     * @return <code>key</code>
     */
    private CacheKey removeEntries(final CacheKey key)
    {
        for (Iterator<Pair<CacheKey,CacheValue>> i = entries.iterator(); i.hasNext();) {
            if (i.next().first == key) {
                i.remove();
                freeSlots++;
            }
        }

        return key;
    }

    static {
        final String[] a = new String[4];
        a[0] = decode("");
        a[1] = decode("");
        a[2] = decode("");
        a[3] = decode("");
        strings = a;
    }

    private static final String[] strings;

    // reverses the XOR encoding of the log message strings
    private static String decode(final String s)
    {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
            case 0:
                key = 31;
                break;
            case 1:
                key = 108;
                break;
            case 2:
                key = 38;
                break;
            case 3:
                key = 85;
                break;
            default:
                key = 94;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
