package com.fenbetia;

import java.util.Comparator;

// KeyComparator is a Comparator that extracts a key value
// from each of the objects being compared.

public abstract class KeyComparator<T, U extends Comparable<? super U>> implements Comparator<T>
{
    // methods

    /**
     * extracts a key from the object passed in.
     *
     * @param t the object to extract the key from.
     *
     * @return the key extracted from t.
     */
    public abstract U extract(T t);

    public int compare(T t1, T t2)
    {
        return extract(t1).compareTo(extract(t2));
    }
}
