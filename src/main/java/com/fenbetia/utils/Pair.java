/*
 * Holds two values, either of which may be null, and compares them by value. equals accepts any
 * Pair whatever its type arguments and checks each side with equals, with two nulls counting as
 * equal.
 */
package com.fenbetia.utils;

/**
 * Immutable two-element tuple with value equality.
 */
public class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(final A first, final B second) {
        return new Pair<A, B>(first, second);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Pair))
            return false;
        final Pair<?, ?> other = (Pair<?, ?>) o;
        return (first == null ? other.first == null : first.equals(other.first))
            && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        // Null counts as 0. Hashes 1 and 2 give 31*1+2 = 33, while swapped they give 31*2+1 = 63.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
