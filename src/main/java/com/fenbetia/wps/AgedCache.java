package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Pair;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A container that holds a fixed maximum number of elements and
 * automatically replaces elements that have not been recently accessed.  That
 * is, older elements are removed to make way for newer elements, with exactly
 * which element being replaced a function of how recently that element was
 * used.  The length of time that an element has been stored in this container
 * can be queried or used to remove the element.  This container is designed
 * to behave like a size-limited LRU cache from a user's point of view.
 */
public class AgedCache<K, V>
    implements
        Iterable<Entry<K, V>>
{
    /**
     * Constructor.
     */
    public AgedCache()
    {
	// Holds at most 60 entries, Cache's default; each value is paired with the Timer recorded when
	// it was added.
	_container = new Cache<K, Pair<V, Timer>>();
    }


    /**
     * Constructor.
     * @param maxSize the maximum number of elements that can be stored in this
     * container
     */
    public AgedCache(int maxSize)
    {
	_container = new Cache<K, Pair<V, Timer>>(maxSize);
    }


    /**
     * Adds an element to the list of elements in this container, or updates
     * the existing element and associated time stamp.
     * @param key the key to store as the key.  See the
     * {@link Map#put(Object, Object)} method for details on what makes a key
     * unique.
     * @param value the value to store
     * @return the previous value associated with the key (i.e., the previous
     * value of put(key, value)), or null if the element was not already
     * present or its previous value was null
     * @throws NullPointerException if key or value is null
     */
    public V add(K key, V value)
    {
	return add(key, value, Timer.getInstance());
    }


    /**
     * Adds an element to the list of elements in this container with the given
     * Timer.
     * @param key the key to store
     * @param value the value to store
     * @param timer the Timer to record for the key
     * @return the previous value associated with the key (i.e., the previous
     * value of put(key, value)), or null if the element was not already
     * present or its previous value was null
     * @throws NullPointerException if key or value is null
     */
    public V add(K key, V value, Timer timer)
    {
	// Checked here because wrapping in a Pair would hide a null value from Cache's own check; a
	// null key is still rejected by Cache.add.
	if (value == null) throw new NullPointerException("value must not be null");

	// Adding replaces the old Timer too, so re-adding a key resets its age.
	return extract(_container.add(key, Pair.create(value, timer)));
    }


    /**
     * Returns the data associated with a given key in this container, if the key
     * has not expired or been removed since the last time the data was added.
     * @param key the key of the data to look up
     * @return the data, or null if the data is no longer or never has been in this
     * container
     */
    public V get(K key)
    {
	// Reading moves the entry to the most recently used end, making it the last to be evicted; its
	// Timer is left unchanged, so age() can still drop it.
	return extract(_container.get(key));
    }


    /**
     * Returns the time stamp associated with a given element in this container.
     * The element must still be in this container.
     * @param key the key of the element to look up
     * @return the timestamp
     */
    public Timer getEntryAge(K key)
    {
	// Also counts as an access and promotes the entry. A key that is absent gives a
	// NullPointerException rather than null.
	return _container.get(key).second;
    }


    /**
     * Removes a given element from this container.
     * @param key the key of the element to remove
     * @return the previous value associated with the given key, or null if the
     * key was not already present or its previous value was null
     */
    public V remove(K key)
    {
	return extract(_container.remove(key));
    }


    /**
     * Removes all elements from this container.
     */
    public void clear()
    {
	_container.clear();
    }


    /**
     * Returns an {@link Iterator} over the contents of this container.
     * Iteration is in order from the least recently to the most recently
     * accessed or added element.
     */
    public Iterator<Entry<K, V>> iterator()
    {
	return new IteratorAdapter(_container.iterator());
    }


    /**
     * Marks a given element in this container as being the most-recently-used
     * and most-recently-added element.
     * @param key the key of element to promote
     */
    public void promote(K key)
    {
	_container.promote(key);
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
	return _container.maxSize();
    }


    /**
     * Ages the contents of this container so that only elements younger than
     * the given maximum age remain.
     * @param maxAge the maximum age
     * @param timer a Timer for the current time
     */
    public void age(long maxAge, Timer timer)
    {
	// it is safe to remove the elements during iteration in this
        // implementation

	for (Iterator<Entry<K, Pair<V, Timer>>> i = _container.iterator(); i.hasNext(); ) {
	    Entry<K, Pair<V, Timer>> e = i.next();
	    // Entries exactly maxAge old are kept. Calling get on the cache inside this loop would
	    // reorder the access-ordered map and end the iteration with
	    // ConcurrentModificationException.
	    if (e.getValue().second.getElapsed(timer) > maxAge) i.remove();
	}
    }


    private class IteratorAdapter
        implements
	        Iterator<Entry<K, V>>
    {
	private IteratorAdapter(Iterator<Entry<K, Pair<V, Timer>>> iterator)
	{
	    _iterator = iterator;
	}


	public boolean hasNext()
	{
	    return _iterator.hasNext();
	}


	public Entry<K, V> next()
	{
	    Entry<K, Pair<V, Timer>> e = _iterator.next();
	    // Each call builds a fresh entry with only the key and value; the Timer is not exposed.
	    return new EntryAdapter(e.getKey(), e.getValue().first);
	}


	public void remove()
	{
	    // Removes the entry from the cache itself.
	    _iterator.remove();
	}

	
	private class EntryAdapter
	    implements
	        Entry<K, V>
	{
	    private EntryAdapter(K key, V value)
	    {
		_key = key;
		_value = value;
	    }


	    public K getKey()
	    {
		return _key;
	    }


	    public V getValue()
	    {
		return _value;
	    }


	    /**
	     * Changes only this copy; the value stored in the cache stays as it was.
	     */
	    public V setValue(V value)
	    {
		V oldValue = _value;
		_value = value;
		return oldValue;
	    }


	    private final K _key;
	    private V _value;
	}


	private final Iterator<Entry<K, Pair<V, Timer>>> _iterator;
    }


    /**
     * Extracts the V from a Pair<V, Timer>, handling null pair values correctly.
     */
    private static <V> V extract(Pair<V, Timer> pair)
    {
	return pair==null ? null : pair.first;
    }


    private final Cache<K, Pair<V, Timer>> _container;
}
