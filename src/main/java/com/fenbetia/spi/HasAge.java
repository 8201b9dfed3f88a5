package com.fenbetia.spi;

import java.util.Comparator;

/**
 * Interface for objects that have an associated age.
 */

public interface HasAge
{
	/**
	 * Comparator for comparing two HasAge objects by their ages
	 */

	Comparator<HasAge> COMPARATOR = new Comparator<HasAge>()
	{
		public int compare(HasAge lhs, HasAge rhs)
		{
			// Timer orders newer timers first, so this sorts the youngest objects first.
			return lhs.getAge().compareTo(rhs.getAge());
		}
	};

	/**
	 * Get the age of this object
	 *
	 * @return this object's age
	 */

	Timer getAge();
}
