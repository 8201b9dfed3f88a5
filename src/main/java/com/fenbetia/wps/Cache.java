package com.fenbetia.wps;

import com.fenbetia.spi.logging.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A container that holds a fixed maximum number of elements and automatically
 * replaces elements that have not been recently accessed.  That is, older
 * elements are removed to make way for newer elements, with exactly which
 * element being replaced a function of how recently that element was used.
 * This container is designed to behave like an LRU cache from a user's point
 * of view.
 */
public class Cache<K, V>
    implements
        Iterable<Entry<K, V>>
{
    /**
     * Constructor.
     */
    public Cache()
    {
	// Default capacity of 60 entries.
	this(60);
    }


    /**
     * Constructor.
     * @param maxSize the maximum number of elements that can be stored in this
     * container
     */
    public Cache(final int maxSize)
    {
	_maxSize = maxSize;
	// accessOrder true makes get and put move an entry to the tail, so iteration and eviction run
	// least recently used first.
	_container = new LinkedHashMap<K, V>(maxSize, 0.75f, true)
	{
	    @Override
	    protected boolean removeEldestEntry(Entry<K, V> eldest)
	    {
		// Checked after each put: once size exceeds maxSize the eldest goes, so size never stays
		// above maxSize. With maxSize 0 every added entry is dropped at once; a negative maxSize
		// makes the LinkedHashMap constructor throw.
		return size() > maxSize;
	    }
	};

	assert(_container.size()<=maxSize);

	clearStats();
    }


    /**
     * Adds an element to the list of elements in this container, or updates
     * the existing element.
     * @param key the key to store.  See the {@link Map#put(Object, Object)}
     * method for details on what makes a key unique.
     * @param value the value to store
     * @return the previous value associated with the key (i.e., the previous
     * value of put(key, value)), or null if the element was not already
     * present or its previous value was null
     * @throws NullPointerException if key or value is null
     */
    public V add(K key, V value)
    {
	if (key == null) throw new NullPointerException("key must not be null");
	// Null values are refused so a null from get always means a miss.
	if (value == null) throw new NullPointerException("value must not be null");

	return _container.put(key, value);
    }


    /**
     * Returns the data associated with a given key in this container, if the
     * key has not expired or been removed since the last time the data was
     * added.
     * @param key the key of the data to look up
     * @return the data, or null if the data is no longer or never has been in
     * this container
     */
    public V get(K key)
    {
	V result = _container.get(key);
	logAccess(result);
	return result;
    }


    /**
     * Removes a given element from this container.
     * @param key the key of the element to remove
     * @return the previous value associated with the given key, or null if the
     * key was not already present or its previous value was null
     */
    public V remove(K key)
    {
	return _container.remove(key);
    }


    /**
     * Removes all elements from this container.
     */
    public void clear()
    {
	_container.clear();
	clearStats();
    }


    /**
     * Returns an {@link Iterator} over the contents of this container.
     * Iteration is in order from the least recently to the most recently
     * accessed or added element.
     */
    public Iterator<Entry<K, V>> iterator()
    {
	return _container.entrySet().iterator();
    }


    /**
     * Marks a given element in this container as being the most-recently-used
     * and most-recently-added element.
     * @param key the key of element to promote
     */
    public void promote(K key)
    {
	// A get on the access-ordered map is what moves the entry; unlike get(), it leaves the hit
	// statistics alone.
	_container.get(key);
    }


    /**
     * Returns the number of elements in this container.
     * @return the number of elements in this container
     */
    public int size()
    {
	return _container.size();
    }


    /**
     * Returns the maximum number of elements that can be stored in this list.
     * @return the maximum number of elements that can be stored in this list
     */
    public int maxSize()
    {
	return _maxSize;
    }


    private void logAccess(V result)
    {
	// Statistics are only counted while debug logging is on.
	if (!_logger.isDebugEnabled()) return;

	boolean hit = result!=null;

	_numAccesses++;
	if (hit) _numHits++;

	_logger.debug(String.format("cache %s (hit rate: %d/%d, %.2f%%)",
		hit?"hit":"miss",
		_numHits,
		_numAccesses,
		(100.0*_numHits)/_numAccesses));
    }


    private void clearStats()
    {
	_numHits = 0;
	_numAccesses = 0;
    }


    private final Logger _logger = Logger.getLogger(Cache.class);

    private int _numAccesses;
    private int _numHits;

    private final Map<K, V> _container;
    private int _maxSize;
}
