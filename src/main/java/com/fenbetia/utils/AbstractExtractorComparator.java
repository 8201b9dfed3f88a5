package com.fenbetia.utils;

import java.util.Comparator;

/**
 * The comparator used to compare elements of custom types. This class allows you to make a comparator for a list of elements <T> to sort based on a different field/type <U>. For
 * example, to sort a list of objects by age, define your class:
 *
 * <pre>
 * class Person {
 *     public Person(String name, int age) {
 *         this.name = name;
 *         this.age = age;
 *     }
 *
 *     public String getName() {
 *         return name;
 *     }
 *
 *     public int getAge() {
 *         return age;
 *     }
 *
 *     private String name;
 *     private int age;
 * }
 * </pre>
 *
 * Then define a Comparator:
 *
 * <pre>
 * public class AgeComparator extends AbstractExtractorComparator&lt;Person,Integer&gt; {
 *     public Integer extract(Person person) {
 *         return person.getAge( );
 *     }
 * }
 * </pre>
 *
 * Then sort your list using the AgeComparator:
 *
 * <pre>
 * Person[] people = new Person[2];
 * people[0] = new Person("Jim", 21);
 * people[1] = new Person("Tom", 27);
 * Arrays.sort(people, new AgeComparator());
 * </pre>
 */

public abstract class AbstractExtractorComparator<T, U extends Comparable<? super U>> implements Comparator<T>
{
    /**
     * Extract the field to be used for comparison.
     */

    public abstract U extract(T arg);

    /**
     * Compare two values of type <T>.
     */

    public int compare(T l, T r)
    {
        // Orders by the extracted keys, so two objects whose keys are equal compare as 0. The left
        // key must not be null, because compareTo is called on it.
        return extract(l).compareTo(extract(r));
    }
}
