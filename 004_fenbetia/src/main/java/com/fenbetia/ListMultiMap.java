/*
 * Maps each key to a list of values and creates an ArrayList the first time a key receives
 * anything. Callers can add one value, a whole list, or every entry of another map.
 */
package com.fenbetia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListMultiMap<K, V> extends HashMap<K, List<V>>
{
    public void addValue(final K k, final V v) {
        this.getOrCreateList(k).add(v);
    }
    
    public void addValues(final K k, final List<V> list) {
        this.getOrCreateList(k).addAll(list);
    }
    
    public void addAllFrom(final Map<K, List<V>> map) {
        final boolean flag = SdkFlags.flag;
        for (final Map.Entry<K, List<V>> entry : map.entrySet()) {
            this.addValues(entry.getKey(), entry.getValue());
            if (flag) {
                break;
            }
        }
    }
    
    /**
     * A key mapped to null counts as missing and gets a fresh list. Adding an empty list still
     * leaves an empty entry for the key.
     */
    private List<V> getOrCreateList(final K k) {
        List<V> list = this.get(k);
        if (list == null) {
            list = new ArrayList<V>();
            this.put(k, list);
        }
        return list;
    }
}
