package com.fenbetia.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields only the elements the predicate accepts; every call to iterator starts a new pass over
 * the source.
 */
class FilteredIterable<T> implements Iterable<T>
{
	/**
	 * a filtered Iterator that only returns the elements accepted by the predicate. This is not
	 * thread-safe.
	 */
	protected final class FilterIterator implements Iterator<T>
	{
		public FilterIterator(final Iterator<T> i, final Predicate<? super T> pred)
		{
			_i = i;
			_pred = pred;
			_hasNext = false;
		}

		@Override
		public boolean hasNext()
		{
			// Pulls from the source only until one accepted element is cached, so repeated hasNext
			// calls consume nothing more.
			while (!_hasNext && _i.hasNext()) {
				final T candidate = _i.next();
				if (_pred.eval(candidate)) {
					_next = candidate;
					_hasNext = true;
					break;
				}
			}
			return _hasNext;
		}

		@Override
		public T next()
		{
			if (!hasNext()) throw new NoSuchElementException();
			final T retval = _next;
			// Clears the cache so the next hasNext fetches a new element and the returned one is
			// not held.
			_next = null;
			_hasNext = false;
			return retval;
		}

		/**
		 * throws an {@link UnsupportedOperationException}.
		 */
		@Override
		public void remove() { throw new UnsupportedOperationException(); }


		private final Iterator<T> _i;
		private final Predicate<? super T> _pred;
		private T _next; // the cached lookahead
		private boolean _hasNext;
	}

	/**
	 * creates a new {@code FilteredIterable} from a given iterable {@code i} using the given
	 * predicate {@code pred}
	 */
	FilteredIterable(final Iterable<T> i, final Predicate<? super T> pred)
	{
		_i = i;
		_pred = pred;
	}

	/**
	 * creates a new iterator for this
	 * @return
	 * 		a new FilterIterator based on _i
	 */
	@Override
	public Iterator<T> iterator()
	{
		return new FilterIterator(_i.iterator(), _pred);
	}

	private final Iterable<T> _i;
	private final Predicate<? super T> _pred;
}
