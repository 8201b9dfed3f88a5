package com.fenbetia.utils;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class contains a set of general-purpose collection and conversion functions.
 */

public final class Algorithms
{
    @Deprecated private Algorithms()
    {
        // There should never be an instance of this or a subclass of it
    }

    /**
     * Used to compare two elements when both are comparable. May end up being not that useful because often a comparator will compare a subfield of two objects instead of comparing the
     * objects themselves.
     */

    private static final Comparator<Object> _comparableComparator = new Comparator<Object>()
                                                                    {
                                                                        public int compare(Object o1, Object o2)
                                                                        {
                                                                            // Raw cast. Both arguments must be Comparable with
                                                                            // each other at run time, otherwise a
                                                                            // ClassCastException is thrown. Overloads without a
                                                                            // Comparable bound on T, such as isSubsetOfAnother,
                                                                            // mergeListsStable, getUnionSize and
                                                                            // setDifferenceSize, depend on this.
                                                                            return ((Comparable)o1).compareTo(o2);
                                                                        }
                                                                    };

    /**
     * Checks to see that the container implements a sorted sequence.
     */

    public static <T> boolean isSorted(Iterable<T> container, Comparator<? super T> comparator)
    {
        // Throws when assertions are off, so call this only inside an assert statement.
        Asserts.assertMustBeEnabled();

        Iterator<? extends T> a = container.iterator();

        if (!a.hasNext()) {
            // empty containers are sorted
            return true;
        }

        T last = a.next();

        while (a.hasNext()) {
            T cur = a.next();

            // Equal neighbours are allowed, so the check is for non-descending order.
            if (comparator.compare(last, cur) > 0) // last > cur?
            {
                return false;
            }
            
            last = cur;
        }

        return true;
    }


    /**
     * Checks if comparator.equals(a, b) for element a in subset and an element b in superset.
     *
     * @param <T>
     * @param subset
     * @param superset
     * @param comparator
     * @return true if subset is subset of superset
     */

    public static <T> boolean isSubset(Collection<T> subset, Collection<T> superset, Comparator<? super T> comparator)
    {
        // a larger collection can't be a subset
        if (subset.size() > superset.size()) return false;

        // O(n*m). Duplicates in the subset may all match the same superset element. Example: [a,a]
        // against [a,b] is true.
        for (T el1 : subset) {
            boolean isPresent = false;

            for (T el2 : superset) {
                if (comparator.compare(el2, el1) == 0) {
                    isPresent = true;
                    break;
                }
            }

            if (!isPresent) return false;
        }

        return true;
    }

    /**
     * Checks if comparator.equals(a, b) for element a in one set and an element b in other set.
     *
     * @param <T>
     * @param one
     * @param another
     * @param comparator
     * @return true is one of the sets is subset of another
     */

    public static <T> boolean isSubsetOfAnother(Collection<T> one, Collection<T> another, Comparator<? super T> comparator)
    {
        // With equal sizes, this checks whether "another" lies within "one".
        if (one.size() < another.size()) {
            return isSubset(one, another, comparator);
        } else {
            return isSubset(another, one, comparator);
        }
    }

    /**
     * Checks if elements of one set is contained into another set.
     *
     * @param <T> element class
     * @param one
     * @param another
     * @return true is one of the sets is subset of another
     */
    
    public static <T> boolean isSubsetOfAnother(Collection<T> one, Collection<T> another)
    {
        return isSubsetOfAnother(one, another, _comparableComparator);
    }

    /** 
     * Gets the match ratio between two lists.
     * @param lhs
     * @param rhs
     * @param comparator
     * @return the match ratio between [0.0000, 1.0000].
     */

    public static <T> float getMatchRatio(List<? extends T> lhs, List<? extends T> rhs, Comparator<T> comparator)
    {
        int count = getIntersectionSize(lhs, rhs, comparator);
        int union = getUnionSize(lhs, rhs, comparator);
        // The inputs must be sorted and unique, because both sizes come from diffLists. Example:
        // [1,2,3] and [2,3,4] give 2 / 4 = 0.5. Two empty lists give 0f/0, which is NaN.
        float ratio = ((float) count) / union;

        return ratio;
    }

    /**
     * Checks if a container implements a sorted sequence.
     */

    public static <T extends Comparable<? super T>> boolean isSorted(Iterable<T> container)
    {
        return isSorted(container, _comparableComparator);
    }

    /**
     *  Returns the greatest argument as judged by T#compareTo()
     */

    public static <T extends Comparable<? super T>> T max(T a, T b)
    {
        return max(a, b, _comparableComparator);
    }

    /**
     * Returns the greatest argument.
     */

    public static <T> T max(T a, T b, Comparator<? super T> comp)
    {
        // On a tie, max returns a.
        if (comp.compare(a, b) >= 0) return a;
        else return b;
    }

    /**
     *  Returns the smallest argument as judged by T#compareTo()
     */

    public static <T extends Comparable<? super T>> T min(T a, T b)
    {
        return min(a, b, _comparableComparator);
    }

    /**
     * Returns the smallest argument.
     */

    public static <T> T min(T a, T b, Comparator<? super T> comp)
    {
        // On a tie, min returns b, not a.
        if (comp.compare(a, b) >= 0) return b;
        else return a;
    }

    /**
     *  Keep only those elements of a list for which the corresponding booleans in keep are true.
     */

    public static <T> void keepIf(List<T> container, boolean keep[])
    {
        modifyIf(container, keep, true);
    }

    /**
     * Erase those elements from a list for which the corresponding booleans in erase are true.
     */
    
    public static <T> void eraseIf(List<T> container, boolean erase[])
    {
        modifyIf(container, erase, false);
    }

    /**
     * Erase elements from a list depending on the corresponding booleans. The function will erase elements at those indices where modifyList[ idx ] differs from modifyWhen
     *
     * @param container
     * @param modifyList
     * @param modifyWhen
     */

    private static <T> void modifyIf(List<T> container, boolean modifyList[], boolean modifyWhen)
    {
        int i = 0;

        final Iterator<T> end = container.iterator();

        while (end.hasNext()) {
            end.next();

            // Flags are indexed by original position, since removing through the iterator doesn't
            // shift i. The array must be at least as long as the list. XOR removes an element when
            // its flag differs from modifyWhen: keepIf drops false entries, and eraseIf drops true
            // entries.
            if ((modifyList[i] ^ modifyWhen)) {
                end.remove();
            }

            i++;
        }
    }

    /**
     * Erase all elements that are equivalent to element.
     *
     * @param <T> Type of element
     * @param container A Sequence that supports removal
     * @param element Element to remove all instances of
     * @param comp A comparator for type T
     */

    public static <T> void eraseIf(final Iterable<T> container, T element, final Comparator<? super T> comp)
    {
        // Removes every element that compares equal to element. The container's iterator must
        // support remove().
        eraseIf(container, new Predicate<T>()
                           {
                               public boolean eval(T arg)
                               {
                                   return comp.compare(arg, element) == 0;
                               }
                           });
    }

    /**
     * Erase all elements that satisfy the predicate pred.
     *
     * @param <T>
     * @param container A std::Container of Type T or any of its derived classes that supports removal
     * @param pred A function that evaluates a given element and returns true if it needs to be removed
     */

    public static <T> void eraseIf(Iterable<T> container, Predicate<? super T> pred)
    {
        // The iterator must support remove(), or this throws UnsupportedOperationException.
        Iterator<T> i = container.iterator();

        while (i.hasNext()) {
            if (pred.eval(i.next())) {
                i.remove();
            }
        }
    }

    /**
     *  Returns an Iterable containing only those elements that satisfy a predicate.
     *  
     *  @param <T> std::iterator's element Type
     *  @param pred A function that accepts an argument of Type T and returns true/false
     *  @return An Iterable containing those values that resulted in 'true' returned from pred
     */

    public static <T> Iterable<T> iterateIf(Iterable<T> container, Predicate<? super T> pred)
    {
        return new FilteredIterable<T>(container, pred);
    }

    /**
     * Remove incoming beacons whose age is greater than window.
     */

    public static <T extends HasAge> List<T> filterByAge(Collection<T> beacons, final long window, final Timer timer)
    {
        Predicate<HasAge> pred = new Predicate<HasAge>()
                                 {
                                     public boolean eval(HasAge beacon)
                                     {
                                         // An age exactly equal to window is kept. The result is a
                                         // new list made from the elements that pass.
                                         return beacon.getAge().getElapsed(timer) <= window;
                                     }
                                 };

        return createList(iterateIf(beacons, pred));
    }


    /**
     * Calls a predicate and returns the inverse of the result.
     *
     * @param <T>
     */

    public static class Not<T> implements Predicate<T>
    {
        private final Predicate<T> __predicate;

        Not(Predicate<T> predicate)
        {
            __predicate = predicate;
        }
        public static <T> Not<T> apply(Predicate<T> predicate)
        {
            return new Not<T>(predicate);
        }

        public boolean eval(T arg)
        {
            return !__predicate.eval(arg);
        }
    }

    /**
     * Calls two predicates and returns the result of an Logical And operation.
     *
     * @param <T>
     */

    public static class And<T> implements Predicate<T>
    {
        private final Predicate<T> __lhs;

        private final Predicate<T> __rhs;

        And(Predicate<T> lhs, Predicate<T> rhs)
        {
            __lhs = lhs;
            __rhs = rhs;
        }

        public static <T> And<T> apply(Predicate<T> lhs, Predicate<T> rhs)
        {
            return new And<T>(lhs, rhs);
        }

        public boolean eval(T arg)
        {
            // Short-circuits: the right-hand predicate is not evaluated when the left one is
            // false.
            return __lhs.eval(arg) && __rhs.eval(arg);
        }
    }

    /**
     * Checks if all elements of a collection are unique using the provided comparator.
     */

    public static <T> boolean elementsAreUnique(Iterable<T> elements, Comparator<? super T> comparator)
    {
        // Throws unless assertions are on. This method sorts a copy, so the caller's order is left
        // unchanged.
        Asserts.assertMustBeEnabled();

        List<T> array = new ArrayList<T>();

        for (T el : elements) {
            array.add(el);
        }

        Collections.sort(array, comparator);

        Iterator<T> a = array.iterator();

        if (!a.hasNext()) {
            // empty containers are considered unique
            return true;
        }

        T last = a.next();

        while (a.hasNext()) {
            T cur = a.next();

            // Neighbours are compared with the comparator.
            if (comparator.compare(last, cur) == 0) {
                return false;
            }

            last = cur;
        }

        return true;
    }

    /**
     * Checks if all elements of a collection are unique.
     */

    public static <T extends Comparable<? super T>> boolean elementsAreUnique(Iterable<T> elements)
    {
        return elementsAreUnique(elements, _comparableComparator);
    }

    /**
     * Modifies the sequence to retain only unique elements. The input sequence must be sorted in ascending order.
     *
     * @param container The sorted sequence that may contain duplicates
     * @param comparator The comparator for T that implements proper 'less than' semantics
     */

    public static <T> void unique(Iterable<T> container, Comparator<? super T> comparator)
    {
        // The container's iterator must support remove(). These checks run inside assert, so the
        // debug-only helpers run only when assertions are enabled.
        assert isSorted(container, comparator);

        Iterator<? extends T> a = container.iterator();

        if (!a.hasNext()) {
            // empty containers are unique
            return;
        }

        T last = a.next();

        while (a.hasNext()) {
            T cur = a.next();

            if (comparator.compare(last, cur) == 0) {
                a.remove();
            }

            // last moves to the removed element, which is equal, so runs of any length collapse.
            // Example: [1,1,1,2] becomes [1,2].
            last = cur;
        }

        assert elementsAreUnique(container, comparator);
    }

    /**
     * Modifies the sequence to retain only unique elements. The input sequence must be sorted in ascending order.
     *
     * @param container The sorted sequence that may contain duplicates
     */
    
    public static <T extends Comparable<? super T>> void unique(Iterable<T> container)
    {
        unique(container, _comparableComparator);
    }

    /**
     * Reports differences between two sorted sequences to a listener using the provided comparator. The sequences should consist of strictly unique values.
     *
     * @param first A sorted sequence of unique elements
     * @param second A sorted sequence of unique elements
     * @param listener The listener to call
     */

    public static <T> void diffLists(List<? extends T> first, List<? extends T> second, ListDiffListener listener, Comparator<T> comparator)
    {
        assert isSorted(first, comparator);
        assert isSorted(second, comparator);
        assert elementsAreUnique(first, comparator);
        assert elementsAreUnique(second, comparator);

        int i = 0;
        int j = 0;

        // Merge walk. The indices passed are each list's current position. Example: first [1,3]
        // and second [2,3] produce inFirstOnly(0,0), inSecondOnly(1,0), inBoth(1,1).
        while (i < first.size() && j < second.size()) {
            final int comp = comparator.compare(first.get(i), second.get(j));

            if (comp < 0) {
                listener.inFirstOnly(i++, j);
            } else if (comp > 0) {
                listener.inSecondOnly(i, j++);
            } else {
                listener.inBoth(i++, j++);
            }
        }

        // Once one list runs out, the remaining elements are reported with the other list's size
        // as their index.
        for (; i < first.size(); i++) {
            listener.inFirstOnly(i, second.size());
        }

        for (; j < second.size(); j++) {
            listener.inSecondOnly(first.size(), j);
        }
    }

    /**
     * Reports differences between two sorted sequences to a listener. The sequences should consist of strictly unique values.
     *
     * @param first A sorted sequence of unique elements
     * @param second A sorted sequence of unique elements
     * @param listener The listener to call
     */
    
    public static <T extends Comparable<T>> void diffLists(List<? extends T> first, List<? extends T> second, ListDiffListener listener)
    {
        diffLists(first, second, listener, _comparableComparator);
    }

    /**
     * Merges two lists.
     *
     * @param <T>
     * @param first
     * @param second
     * @return The calculated set union operator. The leftmost container is added first, followed by the elements in the rightmost container which are not in the lefmost container.
     */
    
    public static <T> List<T> mergeListsStable(List<? extends T> first, List<? extends T> second, Comparator<? super T> comparator)
    {
        assert elementsAreUnique(first, comparator);
        assert elementsAreUnique(second, comparator);

        // Membership uses contains() (equals), not the comparator. The comparator is used only by
        // the asserts. Runs in O(n*m).
        List<T> result = new ArrayList<T>(first);

        for (T x : second) {
            if (!first.contains(x)) {
                result.add(x);
            }
        }

        return result;
    }

    /**
     * Merges two lists.
     *
     * @param <T>
     * @param first
     * @param second
     * @return The calculated set union operator. The leftmost container is added first, followed by the elements in the rightmost container which are not in the lefmost container.
     */

    public static <T> List<T> mergeListsStable(List<? extends T> first, List<? extends T> second)
    {
        return mergeListsStable(first, second, _comparableComparator);
    }

    /**
     * Finds the processing difference between the lists. Performs a linear search of the two lists.
     */

    public static <T> int distance(List<? extends T> lhs, List<? extends T> rhs, Comparator<T> comparator)
    {
        assert elementsAreUnique(lhs, comparator);
        assert elementsAreUnique(rhs, comparator);

        // Each shared element removes 2 from the total. Example: [a,b] and [b,c] give 4 - 2 = 2.
        // The lists need not be sorted.
        int dist = lhs.size() + rhs.size();

        for (T i : lhs) {
            for (T j : rhs) {
                if (comparator.compare(i, j) == 0) {
                    dist -= 2;
                    break;
                }
            }
        }

        assert (lhs.size() + rhs.size() >= dist);

        return dist;
    }

    /**
     * Finds the processing difference between the lists. Performs a linear search of the two lists.
     */
    
    public static <T extends Comparable<T>> int distance(List<? extends T> lhs, List<? extends T> rhs)
    {
        return distance(lhs, rhs, _comparableComparator);
    }

    /**
     * Finds the processing difference between two sorted lists.
     */
    
    public static <T> int distanceSorted(List<? extends T> lhs, List<? extends T> rhs, Comparator<T> comparator)
    {
        // Needs sorted, unique lists, because the intersection comes from diffLists.
        int result = lhs.size() + rhs.size() - (2 * getIntersectionSize(lhs, rhs, comparator));
        assert result <= lhs.size() + rhs.size();

        return result;
    }

    /**
     * Finds the processing difference between two sorted lists.
     */
    
    public static <T extends Comparable<T>> int distanceSorted(List<? extends T> lhs, List<? extends T> rhs)
    {
        return distanceSorted(lhs, rhs, _comparableComparator);
    }

    /**
     * Computes the number of elements in the set union of two sorted sequences.
     */

    static public <T> int getUnionSize(List<? extends T> lhs, List<? extends T> rhs, Comparator<T> comparator)
    {
        // |lhs| + |rhs| - |lhs ∩ rhs|. Example: [1,2] and [2,3] give 2 + 2 - 1 = 3.
        return lhs.size() + rhs.size() - getIntersectionSize(lhs, rhs, comparator);
    }

    /**
     * Computes the number of elements in the set intersection of two sorted sequences.
     */

    static public <T> int getIntersectionSize(List<? extends T> lhs, List<? extends T> rhs, Comparator<T> comparator)
    {
        class IntersectionListener implements ListDiffListener
        {
            public int count = 0;

            public void inFirstOnly(int lhsIndex, int rhsIndex)
            {
            }

            public void inSecondOnly(int lhsIndex, int rhsIndex)
            {
            }

            public void inBoth(int lhsIndex, int rhsIndex)
            {
                count++;
            }
        }

        IntersectionListener listener = new IntersectionListener();

        diffLists(lhs, rhs, listener, comparator);

        assert (listener.count <= Math.min(lhs.size(), rhs.size()));

        return listener.count;
    }

    /**
     * Computes the number of elements in the set intersection of two sorted sequences.
     */

    static public <T extends Comparable<T>> int getIntersectionSize(List<? extends T> lhs, List<? extends T> rhs)
    {
        return getIntersectionSize(lhs, rhs, _comparableComparator);
    }

    /**
     * Computes the number of elements in the set difference of two sorted sequences ( lhs - rhs ).
     *
     * @param lhs First std::Container that holds type T objects
     * @param rhs Second std::Container that holds type T objects
     * @param comparator The comparator that provides strict 'less than' functionality for items of type T
     * @return The number of elements found in lhs that are not in rhs
     */

    static public <T> int setDifferenceSize(List<? extends T> lhs, List<? extends T> rhs, Comparator<T> comparator)
    {
        class SetDifferenceListener implements ListDiffListener
        {
            public int count = 0;

            public void inFirstOnly(int lhsIndex, int rhsIndex)
            {
                count++;
            }

            public void inSecondOnly(int lhsIndex, int rhsIndex)
            {
            }

            public void inBoth(int lhsIndex, int rhsIndex)
            {
            }
        }

        SetDifferenceListener listener = new SetDifferenceListener();

        diffLists(lhs, rhs, listener, comparator);

        assert (listener.count <= lhs.size());

        return listener.count;
    }

    /**
     * Reduces two sorted lists to their intersection, keeping the matching elements of each list.
     */
    
    public static <T, X extends T, Y extends T> void intersect(final List<X> lhs, final List<Y> rhs, Comparator<T> comparator)
    {

        final class IntersectListDiffListener implements ListDiffListener
        {
            public int i = 0;

            public void inFirstOnly(int lhsIndex, int rhsIndex)
            {
            }

            public void inSecondOnly(int lhsIndex, int rhsIndex)
            {
            }

            public void inBoth(int lhsIndex, int rhsIndex)
            {
                // an item in intersection appeared in the old lhs
                assert (i <= lhsIndex && i <= rhsIndex);
                // Compacts in place. The i-th shared element moves to slot i of each list. Because
                // i never passes the read index, no unread element is overwritten. Example:
                // [1,2,4] and [2,3,4] both become [2,4].
                lhs.set(i, lhs.get(lhsIndex));
                rhs.set(i, rhs.get(rhsIndex));
                ++i;
            }
        }

        IntersectListDiffListener listener = new IntersectListDiffListener();

        diffLists(lhs, rhs, listener, comparator);

        // Trims from the end so each remove is cheap on an ArrayList.
        while (lhs.size() > listener.i) {
            lhs.remove(lhs.size() - 1);
        }

        while (rhs.size() > listener.i) {
            rhs.remove(rhs.size() - 1);
        }

        assert (lhs.size() == rhs.size());
    }

    /**
     * Returns the HasAge object with the most recent time stamp. Empty containers are not supported.
     */

    public static HasAge findYoungest(Collection<? extends HasAge> elements)
    {
        assert !elements.isEmpty();

        // If the collection is empty and assertions are off, Collections.min throws
        // NoSuchElementException.
        HasAge youngest = Collections.min(elements, HasAge.COMPARATOR);

        return youngest;
    }

    /**
     *  Return true if the two collections have the same contents in the same order.
     */

    public static <T> boolean equal(Collection<T> lhs, Collection<T> rhs, Comparator<? super T> comparator)
    {
        if (lhs.size() != rhs.size()) {
            return false;
        }

        // Sizes are checked first, so equality needs every pair to compare as 0.
        return compare(lhs, rhs, comparator) == 0;
    }

    /**
     * Works like T.compareTo() for collections.
     *
     * @param lhs A list of Ts
     * @param rhs A list of Ts
     * @return An int <0 if lhs < rhs, 0 if lhs = rhs, and >0 if lhs > rhs.
     */

    public static <T> int compare(Collection<T> lhs, Collection<T> rhs, Comparator<? super T> comparator)
    {
        int lhsSize = lhs.size();
        int rhsSize = rhs.size();
        final int minSize = Math.min(lhsSize, rhsSize);

        Iterator<T> a = lhs.iterator();
        Iterator<T> b = rhs.iterator();

        // Lexicographic comparison. When one list is a prefix of the other, the shorter sorts
        // first. Example: [1,2] against [1,2,3] gives -1.
        for (int i = 0; i < minSize; ++i) {
            int r = comparator.compare(a.next(), b.next());
            // returning a zero might be confusing: Is the comparison is complete or not?
            if (r != 0) return r;
        }

        return lhsSize - rhsSize;
    }

    /**
     *  Return true if a list starts with the given list.
     */

    public static <T> boolean startsWith(Collection<T> prefix, Collection<T> c, Comparator<? super T> comparator)
    {
        if (prefix.size() > c.size()) {
            return false;
        }

        // i.next() can't run past the end, because the size check above ensures the prefix is no
        // longer than c.
        Iterator<T> i = c.iterator();

        for (T e : prefix) {
            if (comparator.compare(e, i.next()) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     *  Return true if a list ends with the given list.
     */

    public static <T> boolean endsWith(List<T> suffix, List<T> c, Comparator<? super T> comparator)
    {
        if (suffix.size() > c.size()) {
            return false;
        }

        // Both iterators start past the last element and walk backwards together.
        ListIterator<T> i = c.listIterator(c.size());
        ListIterator<T> j = suffix.listIterator(suffix.size());

        while (j.hasPrevious()) {
            if (comparator.compare(j.previous(), i.previous()) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a list out of an Iterable. This is just a convenience since Java doesn't deduce template parameters the way C++ does.
     */
    
    public static <T> List<T> createList(Iterable<T> container)
    {
        List<T> result = new ArrayList<T>();

        for (T entry : container) {
            result.add(entry);
        }

        return result;
    }

    /**
     * Returns the last maximum element (as judged by comp) of sequence container.
     *
     * @param a The sequence to search.
     * @param comp A comparator that implements strict 'less than' functionality. If f(c, x) is true, then c is less than x.
     */

    public static <T> T maxLast(Iterable<T> a, Comparator<? super T> comp)
    {
        T max = null;

        for (T entry : a) {
            // >= lets later equal elements replace earlier ones, so ties return the last one. An
            // empty input returns null.
            if (max == null || comp.compare(entry, max) >= 0) {
                max = entry;
            }
        }

        return max;
    }

    /**
     * Returns the last minimum element (as judged by comp) of sequence container.
     *
     * @param a The sequence to search.
     * @param comp A comparator that implements strict 'less than' functionality. If f(c, x) is true, then c is less than x.
     */

    public static <T> T minLast(Iterable<T> a, Comparator<? super T> comp)
    {
        T min = null;

        for (T entry : a) {
            // <= lets later equal elements win ties. An empty input returns null.
            if (min == null || comp.compare(entry, min) <= 0) {
                min = entry;
            }
        }

        return min;
    }

    /**
     *  Returns a buffer holding the big-endian bytes of x.
     */

    public static ByteBuffer toByteBuffer(int x)
    {
        // ByteBuffer is big-endian by default. Example: 1 gives {0,0,0,1}. The position is left at
        // the end, so rewind the buffer before reading it; array() ignores the position.
        return ByteBuffer.allocate(4).putInt(x);
    }

    /**
     *  Returns a buffer holding the big-endian bytes of x.
     */

    public static ByteBuffer toByteBuffer(long x)
    {
        return ByteBuffer.allocate(8).putLong(x);
    }

    public static byte[] toByteArray(int x)
    {
        return toByteBuffer(x).array();
    }

    public static byte[] toByteArray(long x)
    {
        return toByteBuffer(x).array();
    }

    public static int toUnsignedInt(byte x)
    {
        // Example: (byte) -1 gives 255.
        return x & 0xff;
    }

    public static int toUnsignedInt(short x)
    {
        return x & 0xffff;
    }

    public static long toUnsignedLong(int x)
    {
        // Example: -1 gives 4294967295L.
        return x & 0xffffffffL;
    }

    /**
     *  Encodes a string as UTF-8. Returns null for a null string.
     */

    public static byte[] toByteArray(String str)
    {
        if (str == null) {
            return null;
        }

        try {
            // Every JVM supports UTF-8, so in practice the catch only wraps a checked exception.
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *  Decodes UTF-8 bytes into a string. Returns null for a null array.
     */

    public static String toString(byte[] bytes)
    {
        if (bytes == null) {
            return null;
        }

        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     *  Joins the string forms of the elements, separated by delimiter.
     */

    public static <T> String joinStrings(Collection<T> strings, String delimiter)
    {
        if (strings.isEmpty()) {
            return "";
        }

        // estimate the capacity from the first element
        int elementSize = strings.iterator().next().toString().length() + delimiter.length();
        int capacity = strings.size() * elementSize;

        StringBuilder s = new StringBuilder(capacity);
        Iterator<T> i = strings.iterator();

        s.append(i.next().toString());

        while (i.hasNext()) {
            s.append(delimiter);
            s.append(i.next().toString());
        }

        return s.toString();
    }

    /**
     *  Returns s repeated n times, separated by delimiter.
     */

    public static String repeatString(String s, int n, String delimiter)
    {
        // n = 0 gives "". A negative n makes the ArrayList constructor throw
        // IllegalArgumentException.
        List<String> strings = new ArrayList<String>(n);

        for (int i = 0; i < n; i++) {
            strings.add(s);
        }

        return joinStrings(strings, delimiter);
    }

    /**
     *  Receives the results of diffLists.
     */
    
    public static interface ListDiffListener
    {
        /**
         *  Called for an element that is only in the first list.
         *
         * @param firstIndex
         * @param secondIndex
         */
        
        public void inFirstOnly(int firstIndex, int secondIndex);

        /**
         *  Called for an element that is only in the second list.
         */
        
        public void inSecondOnly(int firstIndex, int secondIndex);

        /**
         *  Called for an element that is in both lists.
         */
        
        public void inBoth(int firstIndex, int secondIndex);
    }
}
