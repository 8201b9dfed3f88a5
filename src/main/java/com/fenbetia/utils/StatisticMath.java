package com.fenbetia.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class StatisticMath {
	public static int fixToRange(final int b, final int lower, final int upper) {
		assert lower <= upper;
		return Math.max(lower, Math.min(b, upper));
	}

	public static long fixToRange(final long b, final long lower, final long upper) {
		assert lower <= upper;
		return Math.max(lower, Math.min(b, upper));
	}

	public static float fixToRange(final float b, final float lower, final float upper) {
		assert lower <= upper;
		return Math.max(lower, Math.min(b, upper));
	}

	public static double fixToRange(final double b, final double lower, final double upper) {
		assert lower <= upper;
		// Math.min and Math.max return NaN when given NaN, so a NaN value is not clamped.
		return Math.max(lower, Math.min(b, upper));
	}

	public static double fixToRange(final double b, final double[] bounds) {
		assert bounds.length == 2;
		return fixToRange(b, bounds[0], bounds[1]);
	}

	/**
	 * Variant of the fixToRange method that replaces any value outside
	 * the range with the lower limit.
	 * @param b the value to be fixed
	 * @param lower the floor for the return value
	 * @param upper the highest value accepted
	 * @return b if it is in the specified range, and lower if not
	 */
	public static int fixToRangeLower(int b, int lower, int upper) {
		assert lower <= upper;
		// Unlike fixToRange, a value above upper also becomes lower: with [0, 10], 12 gives 0.
		return (lower <= b && b <= upper) ? b : lower;
	}

	/**
	 * @return the log-base-2 of x rounded up, or 0 iff {@code x <= 0}
	 */
	public static int log2(final int x) {
		// For x=5: 4 has 29 leading zeros, 32-29=3, and 2^3=8 is the first power of two at least
		// 5. x=1 gives 0.
		return (x <= 0) ? 0 : 32-Integer.numberOfLeadingZeros(x - 1);
	}

	/**
	 * a simple utility to calculate a/b, rounding up where appropriate. For example:
	 * <dl style="margin-left:2em">
	 * <dt><code>divideCeiling(1, 3) == 1</code></dt>
	 * <dd>1/3 is about .333..; rounding up gives 1</dd>
	 * <dt><code>divideCeiling(3, 1) == 3</code></dt>
	 * <dt><code>divideCeiling(8, 4) == 2</code></dt>
	 * </dl>
	 * @throws IllegalArgumentException when either {@code a<0} or {@code b<0}
	 */
	public static int divideCeiling(int a, int b) {
		if (a<0 || b<0) throw new IllegalArgumentException("dividend and divisor must each be greater than or equal to zero");

		// A zero divisor throws ArithmeticException. For example, 7 and 2 give (7+1)/2 = 4.
		return (a + b - 1)/b;
	}

	/**
	 * Calculates the sum of a Collection of values
	 * @param c a collection of arbitrary Number's
	 * @return the sum of each element in the collection
	 */
	public static double calcSum(Collection<? extends Number> c) {
		double ret = 0.0;
		for (Number a : c)
			ret += a.doubleValue();
		return ret;
	}

	/**
	 * Calculates the average of two numbers.
	 * @return (b+c)/2
	 */
	public static double calcAverage(final double b, final double c) {
		return (b + c) / 2;
	}

	/**
	 * Calculate the average of a collection
	 * @param c a Collection of arbitrary Number's
	 * @return the average of the elements in the collection
	 */
	public static double calcAverage(Collection<? extends Number> c) {
		// An empty collection gives 0/0, which is NaN.
		return calcSum(c) / c.size();
	}


	/**
	 * Get the median value from a list of Double values
	 * @param list the list, which is sorted in place
	 * @return the median value
	 */
	public static double getMedian(List<Double> list) {
		final double median;
		final int size = list.size();
		assert list.size() > 0;
		// Sorts the caller's list in place. For size 4, indices 1 and 2 are averaged; for size 5,
		// index 2 is returned.
		Collections.sort(list);
		// account for the fact that size==1 will have median as index=0
		median = list.get((size - 1) / 2);
		if (size % 2 == 1)
			return median;
		else
			return calcAverage(median, list.get(size / 2));
	}

	/**
	 * Calculate the (population) variance of a collection of values
	 * @param c the values
	 * @return the variance, or null if c is empty
	 */
	public static Double calcVariance(Collection<? extends Number> c) {
		if(c.size() == 0) return null;
		// running update of mean and squared deviations, which avoids the floating point
		// error of ( sum(x^2) - sum(x)^2/n )
		long n=0;
		double m=0.0, s=0.0;

		for (Number x0 : c) {
			double x = x0.doubleValue();
			n += 1;
			// This is Welford's running update. For values 2 and 4, m goes to 2 then 3, s adds 0
			// then (4-2)*(4-3)=2, and the variance is 2/2 = 1.
			final double m2 = m + (x - m)/n;
			s += (x - m) * (x - m2);
			m = m2;
		}
		return s / n;
	}

	/**
	 * Calculates the weighted average of a set of values and weights.
	 * @param values a set of data values
	 * @param weights corresponding weights for the data values
	 * @return (b_1 * w_1) + (b_2 * w_2) +... / (w_1 + w_2 +...), or null if the weights sum to zero
	 */
	public static <T extends Number> Double calcWeightedMean(Collection<T> values, Collection<T> weights) {
		double total = 0.0;
		Iterator<T> itWeights = weights.iterator();
		for(T v: values) {
			// Weights are paired with values by iteration order, so both collections must iterate
			// in matching order.
			assert(itWeights.hasNext());
			total += (v.doubleValue() * itWeights.next().doubleValue());
		}
		double sumWeights = calcSum(weights);
		if(sumWeights == 0.0)
			return null;
		else
			return total/sumWeights;
	}

	private StatisticMath() {}
}
