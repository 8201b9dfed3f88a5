package com.fenbetia.wps;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Predicate;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list of HasAges that maintains the list according to age.
 * @param <T> the element type
 */
class AgedList<T extends HasAge>
    implements
	Iterable<T>
{
    AgedList(long maxAge)
    {
	_maxAge = maxAge;
	// The head holds the newest element and the tail the oldest.
	_list = new LinkedList<T>();
    }


    public Iterator<T> iterator()
    {
	return _list.iterator();
    }


    int age(Timer timer)
    {
	// start at the end (i.e., the oldest object) and keep removing
	// objects until we find one whose age is below our maximum.  Since the
	// list is sorted (i.e., maintained in a FILO order where the head (i.e.,
	// the getFirst element) of the list is the youngest), we can stop
	// there.

	int n = 0;

	while (!_list.isEmpty()) {
	    // An element exactly _maxAge old is kept. The return value is the number of elements
	    // removed.
	    if (_list.getLast().getAge().getElapsed(timer) <= _maxAge) break;

	    _list.removeLast();

	    n++;
	}

	return n;
    }


    void add(T newT)
    {
	_list.addFirst(newT);

	// ensure the list is still sorted by age

	assert(Algorithms.isSorted(_list, HasAge.COMPARATOR));
    }


    void addAll(Collection<? extends T> c)
    {
	// Each element goes to the head in turn, so c must run from oldest to newest to leave the
	// newest at the head.
	for (T t : c) _list.addFirst(t);

	// ensure the list is still sorted by age

	assert(Algorithms.isSorted(_list, HasAge.COMPARATOR));
    }


    int size()
    {
	return _list.size();
    }


    void clear()
    {
	_list.clear();
    }


    T getLatest()
    {
	return _list.isEmpty() ? null : _list.getFirst();
    }


    int getNumInWindow(Timer now, long window)
    {
	int n = 0;
        for (T t : getInWindow(now, window)) {
	    n++;
	}
	return n;
    }


    T getLatestInWindow(Timer now, long window)
    {
	T t = getLatest();
	// Only the head is checked; if the newest element is outside the window, nothing is returned.
	return t!=null && t.getAge().getElapsed(now)<=window ? t : null;
    }


    Iterable<T> getInWindow(final Timer now, final long window)
    {
	return Algorithms.iterateIf(_list, new Predicate<T>()
	    {
		public boolean eval(T t)
		{
		    return t.getAge().getElapsed(now) <= window;
		}
	    });
    }


    private final long _maxAge;
    private final LinkedList<T> _list;
}
