package com.fenbetia.utils;

/**
 * Comparable two-element tuple whose elements are both comparable to themselves
 *
 * @see Pair
 */
public class ComparablePair<T extends Comparable<? super T>, U extends Comparable<? super U>> extends Pair<T, U> implements Comparable<Pair<T, U>> {

    public ComparablePair(final T first, final U second) {
        super(first, second);
    }

    public static <T extends Comparable<? super T>, U extends Comparable<? super U>> ComparablePair<T, U> create(final T first, final U second) {
        return new ComparablePair<T, U>(first, second);
    }

    /**
     * First compare the first element of this pair with the first element of the other.
     * If they are both null elements or equivalent, then compare the second elements
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Pair<T, U> other) {
        if (this == other)
            return 0;

        int result = compareNullable(first, other.first);

        if (result != 0)
            return result;

        return compareNullable(second, other.second);
    }

    private static <V extends Comparable<? super V>> int compareNullable(V first, V second) {
        if (first == second)
            return 0;

        if (first == null)
            return -1;
        else if (second == null)
            return 1;
        else
            return first.compareTo(second);
    }
}
