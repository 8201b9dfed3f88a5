package com.fenbetia.wps.local;

import com.fenbetia.wps.Cache;

/**
 * Holds MACs that are likely to be unhelpful in positioning 
 */
public final class Blacklist<Key> extends Cache<Key, Integer> {
    /**
     * @param size     the maximum size of the cache
     */
    public Blacklist(int size) {
        super(size);
    }

    /**
     * @param key      the key
     * @return         the generation number of this MAC, or -1 if it is not blacklisted
     */ 
    @Override
    public Integer get(Key key) {
        return convertResult(super.get(key));   //call get fn in superclass, gets the Integer generation, or NULL
    }
    
    /* converts NULL to -1 */
    private Integer convertResult(Integer generation) {
        // A missing key comes back as -1 rather than null, so callers compare against -1; a stored
        // generation is returned unchanged as an Integer.
        if (generation == null)
        {
            return Integer.valueOf(-1);
        }
        else
        {
            return generation.intValue();
        }
    }

}
