package com.fenbetia.wps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Helper methods for sorted collections. */

public final class SortedCollections
{
    /** hidden constructor */
    @Deprecated
    private SortedCollections()
    {
    }

    /**
     * Returns <code>true</code> if the elements of <code>c</code> are sorted using comparator
     * <code>comparator</code>.
     */

    public static <T> boolean isSorted(final Iterable<T> c, final Comparator<? super T> comparator)
    {
        Checks.check();

        final Iterator<T> iterator = c.iterator();

        if (!iterator.hasNext()) return true;

        T old = iterator.next();

        while (iterator.hasNext())
        {
            final T next = iterator.next();

            final int result = comparator.compare(old, next);

            if (result <= 0)
                old = next;
            else
                return false;
        }

        return true;
    }

    /**
     * Returns <code>true</code> if the elements of <code>c</code> are sorted into ascending order,
     * using the elements' <code>compareTo</code> method.
     */

    public static <T extends Comparable<? super T>> boolean isSorted(final Iterable<T> c)
    {
        return isSorted(c, naturalOrder);
    }

    /**
     * Returns <code>true</code> if the elements of <code>c</code> are distinct. The elements are
     * sorted using comparator <code>comparator</code>, then neighbours are compared with
     * <code>equals</code>.
     */

    public static <T> boolean isDistinct(final Iterable<? extends T> c,
                                         final Comparator<T> comparator)
    {
        Checks.check();

        final List<T> sorted = new ArrayList<T>();

        for (final T t : c)
        {
            sorted.add(t);
        }

        Collections.sort(sorted, comparator);

        final Iterator<T> iterator = sorted.iterator();

        if (!iterator.hasNext()) return true;

        T old = iterator.next();

        while (iterator.hasNext())
        {
            final T next = iterator.next();

            final boolean result = !old.equals(next);

            if (result)
                old = next;
            else
                return false;
        }

        return true;
    }

    /** Returns <code>true</code> if the elements of <code>c</code> are distinct. */

    public static <T extends Comparable<? super T>> boolean isDistinct(final Iterable<T> c)
    {
        return isDistinct(c, naturalOrder);
    }

    /**
     * Removes consecutive duplicates from sorted sequence <code>c</code>, using comparator
     * <code>comparator</code>.
     */

    public static <T> void removeDuplicates(final Iterable<T> c,
                                            final Comparator<? super T> comparator)
    {
        assert isSorted(c, comparator);

        final Iterator<T> iterator = c.iterator();

        if (!iterator.hasNext()) return;

        T old = iterator.next();

        while (iterator.hasNext())
        {
            final T next = iterator.next();

            final int result = comparator.compare(old, next);

            if (result == 0)
                iterator.remove();

            old = next;
        }

        assert isDistinct(c, comparator);
    }

    /**
     * Removes consecutive duplicates from sorted collection <code>c</code>, using elements'
     * <code>compareTo</code> method.
     */

    public static <T extends Comparable<? super T>> void removeDuplicates(final Iterable<T> c)
    {
        removeDuplicates(c, naturalOrder);
    }

    /**
     * Calls <code>DiffListener</code> methods for the differences between sorted lists <code>s1</code>
     * and <code>s2</code>, using <code>comparator</code> to compare their elements. The elements of
     * <code>s1</code> and <code>s2</code> must be distinct, i.e. no two elements must be equal.
     */

    public static <T> void diff(final List<? extends T> s1, final List<? extends T> s2,
                                final DiffListener listener, final Comparator<T> comparator)
    {
        assert isSorted(s1, comparator);
        assert isSorted(s2, comparator);
        assert isDistinct(s1, comparator);
        assert isDistinct(s2, comparator);

        int i1 = 0;
        int i2 = 0;

        while (i1 < s1.size() && i2 < s2.size())
        {
            final int result = comparator.compare(s1.get(i1), s2.get(i2));

            if (result < 0)
            {
                listener.inFirstOnly(i1, i2);

                ++i1;
            }
            else if (result > 0)
            {
                listener.inSecondOnly(i1, i2);

                ++i2;
            }
            else
            {
                listener.inBoth(i1, i2);

                ++i1;
                ++i2;
            }
        }

        while (i1 < s1.size())
        {
            listener.inFirstOnly(i1, s2.size());

            ++i1;
        }

        while (i2 < s2.size())
        {
            listener.inSecondOnly(s1.size(), i2);

            ++i2;
        }
    }

    /**
     * Calls <code>DiffListener</code> methods for the differences between sorted lists <code>s1</code>
     * and <code>s2</code>, using the elements' <code>compareTo</code> method to compare their
     * elements. The elements of <code>s1</code> and <code>s2</code> must be distinct, i.e. no two
     * elements must be equal.
     */

    public static <T extends Comparable<T>> void diff(final List<? extends T> s1,
                                                      final List<? extends T> s2,
                                                      final DiffListener listener)
    {
        diff(s1, s2, listener, naturalOrder);
    }

    /**
     * Returns the size of the symmetric difference between lists <code>a</code> and <code>b</code>,
     * i.e. the number of elements in <code>a</code> or <code>b</code>, but not both. The elements of
     * <code>a</code> and <code>b</code> must be distinct.
     */

    public static <T> int symmetricDifferenceSize(final List<? extends T> a,
                                                  final List<? extends T> b,
                                                  final Comparator<T> comparator)
    {
        assert isDistinct(a, comparator);
        assert isDistinct(b, comparator);

        int d = a.size() + b.size();

        for (T t : a)
        {
            for (T u : b)
            {
                if (0 == comparator.compare(t, u)) // element in both lists
                {
                    d -= 2;
                    break;
                }
            }
        }

        assert a.size() + b.size() >= d;

        return d;
    }

    /**
     * Returns the size of the symmetric difference between lists <code>a</code> and <code>b</code>,
     * i.e. the number of elements in <code>a</code> or <code>b</code>, but not both, and using the
     * elements' <code>compareTo</code> methods. The elements of
     * <code>a</code> and <code>b</code> must be distinct.
     */

    public static <T extends Comparable<T>> int symmetricDifferenceSize(
                                                                        final List<? extends T> a,
                                                                        final List<? extends T> b)
    {
        return symmetricDifferenceSize(a, b, naturalOrder);
    }

    private static final Comparator naturalOrder = new NaturalOrdering();
}
