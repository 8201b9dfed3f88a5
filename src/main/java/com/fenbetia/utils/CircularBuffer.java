package com.fenbetia.utils;

import java.util.AbstractList;

/**
 * a fixed-capacity implementation of AbstractList that is backed by a circular buffer. get(i) is
 * O(1). add(t) inserts the element at the front (index 0); if the buffer is not full, the size
 * grows by one, otherwise the oldest entry is overwritten. The backing buffer never resizes.
 */
public final class CircularBuffer<T> extends AbstractList<T>
{
	public CircularBuffer(int capacity)
	{
		_buffer = new Object[capacity];
		_size = 0;
		// Starting at capacity means the first add moves the front to the last slot; index 0
		// always maps to _front.
		_front = _buffer.length;
	}

	@Override
	public T get(int index)
	{
		if ((index >= _size) || (index < 0)) {
			throw new IndexOutOfBoundsException(index + " >= " + _size);
		}

		@SuppressWarnings("unchecked")
		T t = (T) _buffer[(_front + index) % _buffer.length];

		return t;
	}

	private int _size;
	private int _front;
	private final Object[] _buffer;

	@Override
	public boolean add(T target)
	{
		final int newFront = _front - 1;
		_front = newFront;

		// Wraps from slot 0 to the last slot. Once full, the new front is the slot of the oldest
		// element, which is overwritten.
		if (newFront < 0) _front = _buffer.length-1;
		_buffer[_front] = target;

		// Size stops growing at capacity.
		if (_size < _buffer.length) _size++;

		return true;
	}

	@Override
	public T set(int index, T target)
	{
		final int s = _size;

		if ((index >= s) || (index < 0)) {
			throw new IndexOutOfBoundsException(index + " not in [0," + s + ")");
		}

		final int newIndex = (_front + index) % _buffer.length;
		@SuppressWarnings("unchecked")
		T retval = (T) _buffer[newIndex];
		_buffer[newIndex] = target;
		return retval;
	}

	@Override
	public void clear()
	{
		// Nulls every slot so the buffer holds no references after clearing.
		for (int i = 0; i < _buffer.length; i++) _buffer[i] = null;
		_size = 0;
		_front = _buffer.length;
	}

	// Collection APIs that we need to implement

	@Override
	public int size()
	{
		return _size;
	}

	public T getLast()
	{
		@SuppressWarnings("unchecked")
		T t = (T) _buffer[(_front + _size - 1) % _buffer.length];
		return t;
	}

	public int capacity()
	{
		return _buffer.length;
	}

	@Override
	public int hashCode()
	{
		// only the front element contributes to the hash
		if (_size <= 0) return 0;
		return _buffer[_front].hashCode();
	}

	@Override
	public boolean equals(Object otherObject)
	{
		if (otherObject == null) return false;
		try {
			// A failed cast means the other object is not a CircularBuffer. Capacity is not
			// compared, only size and elements in order.
			CircularBuffer<?> other = (CircularBuffer<?>) otherObject;

			final int localSize = _size;
			if (localSize != other._size) return false;

			for (int i = 0; i < localSize; i++) {
				if (!get(i).equals(other.get(i))) return false;
			}

			return true;
		} catch (ClassCastException e) {
			return false;
		}
	}
}
