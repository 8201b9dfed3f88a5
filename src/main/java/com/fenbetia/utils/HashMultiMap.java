package com.fenbetia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a HashMap that maps each key to a list of values.
 */
public class HashMultiMap<K,V> extends HashMap<K,List<V>>
{
	/**
	 * adds a single object, creating the bucket if needed.
	 */
	public void add(final K key, final V value)
	{
		getEntry(key).add(value);
	}

	/**
	 * adds a bunch of objects, creating the bucket if needed.
	 */
	public void add(final K key, final List<V> value)
	{
		getEntry(key).addAll(value);
	}

	/**
	 * adds a map of values to this
	 */
	public void addAll(final Map<K,List<V>> map)
	{
		// Elements are copied into this map's own lists, so later changes to map's lists are not
		// seen here.
		for (Map.Entry<K, List<V>> e : map.entrySet()) add(e.getKey(), e.getValue());
	}

	/**
	 * The first use stores an empty list, so adding even an empty list leaves a bucket behind.
	 */
	private List<V> getEntry(final K key)
	{
		List<V> entry = get(key);
		if (entry == null) {
			entry = new ArrayList<V>();
			put(key, entry);
		}
		return entry;
	}
}
