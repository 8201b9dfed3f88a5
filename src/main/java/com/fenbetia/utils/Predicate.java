package com.fenbetia.utils;

/**
 * a boolean predicate.
 */
public interface Predicate<T>
{
	/**
	 * applies an abstract {@code boolean} operetion to {@code t}.
	 * @param t any value, matching the template
	 * @return
	 * 		true iff the predicate holds for the given {@code t}
	 */
	public boolean eval(T t);
}
