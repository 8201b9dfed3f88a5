package com.fenbetia.wps;

import com.fenbetia.spi.Timer;

/**
 * a cache that expires entries older than a maximum age
 *
 * @param <K>
 *          the cache key type
 * @param <V>
 *          the cache value type
 */

public class ExpiringCache<K, V> extends AgedCache<K, V>
{
	/**
	 * the maximum age of entries
	 */

	private final long _maxAge;

	/**
	 * creates a new ExpiringCache
	 *
	 * @param maxAge
	 *          the maximum age of cache entries
	 */

	public ExpiringCache(long maxAge)
	{
		_maxAge = maxAge;
	}

	/**
	 * creates a new ExpiringCache
	 *
	 * @param maxAge
	 *          the maximum age of cache entries
	 * @param maxSize
	 *          the maximum number of objects to cache
	 */

	public ExpiringCache(long maxAge, int maxSize)
	{
		super(maxSize);

		_maxAge = maxAge;
	}

	@Override
	public V add(K key, V value)
	{
		// Uses the current time as now.
		return add(key, value, Timer.getInstance());
	}

	@Override
	public V add(K key, V value, Timer now)
	{
		// Stale entries are aged out before the new one is stored.
		expire(now);

		return super.add(key, value, now);
	}

	@Override
	public V get(K key)
	{
		return get(key, Timer.getInstance());
	}

	/**
	 * gets an object from the cache after expiring old entries
	 *
	 * @param key
	 *          the key
	 * @param now
	 *          the current time
	 *
	 * @return the cached object for the key
	 */

	public V get(K key, Timer now)
	{
		// Entries older than maxAge relative to now are aged out before the lookup.
		expire(now);

		return super.get(key);
	}

	/**
	 * expire any entries that are more than maxAge old
	 *
	 * @param now
	 *          the time now
	 */

	public void expire(Timer now)
	{
		age(_maxAge, now);
	}
}
