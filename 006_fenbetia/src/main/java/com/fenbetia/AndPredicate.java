package com.fenbetia;

/**
 * A predicate that is true iff its two components are both true.
 */
public class AndPredicate<T> implements Predicate<T>
{
    private final Predicate<T> first;
    private final Predicate<T> second;

    AndPredicate(Predicate<T> first, Predicate<T> second)
    {
        this.first = first;
        this.second = second;
    }

    /**
     * Construct an instance of this class with the given components
     *
     * @param first one component
     * @param second the other component
     *
     * @return a predicate that is true iff first and second both do
     */
    public static <T> AndPredicate<T> of(Predicate<T> first, Predicate<T> second)
    {
        return new AndPredicate<T>(first, second);
    }

    @Override
    public boolean eval(T val)
    {
        return first.eval(val) && second.eval(val);
    }
}
