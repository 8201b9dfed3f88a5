package com.fenbetia;

/**
 * Predicate that evaluates to true when all of its subpredicates evaluate to true.
 *
 * @param <T> type of the evaluated value
 */
public class AndPredicate<T> implements Predicate<T> {
    private final Predicate<T> left, right;

    AndPredicate(Predicate<T> left, Predicate<T> right) {
        this.left = left;
        this.right = right;
    }

    /**
     * @return a new AndPredicate
     */
    public static <T> AndPredicate<T> of(final Predicate<T> left, final Predicate<T> right) {
        return new AndPredicate<T>(left, right);
    }

    public boolean eval(final T t) {
        return left.eval(t) && right.eval(t);
    }
}
