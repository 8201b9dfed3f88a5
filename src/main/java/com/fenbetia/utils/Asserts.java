package com.fenbetia.utils;

/**
 * Contains assert-oriented methods.
 */

public abstract class Asserts
{
    /**
     * Returns whether or not we're in debug mode.
     *
     * @return Whether assert is enabled or not.
     */

    public static boolean isAssertEnabled()
    {
        boolean assertionsEnabled = false;

        // The assignment runs only when assertions are enabled for this class, so the flag is true
        // just then. The "== true" keeps the assert itself from failing.
        assert (assertionsEnabled = true) == true;

        return assertionsEnabled;
    }

    /**
     * Tests that assertions are enabled. The only time this will throw an exception is assertions are off. Outside of the case where this is being called inside an assert statement, it
     * isn't useful.
     */

    public static void assertMustBeEnabled()
    {
        // We always want assertions enabled for a debug method,
        // otherwise if this method was called elsewhere it would be just a no-op

        if (!isAssertEnabled()) {
            // The debug helpers such as isSorted and elementsAreUnique call this, which makes them
            // usable only inside assert statements.
            throw new IllegalStateException("attempted to use debug-mode function without assert enabled");
        }
    }

    public static void assertTrue(boolean b)
    {
        if (!b) throw new AssertionError(b);
    }
    public static void assertTrue(boolean b, Object errorMessage)
    {
        if(!b) throw new AssertionError(errorMessage);
    }
    public static void assertEqual(Object a, Object b)
    {
        // Two nulls count as equal, and a single null counts as unequal.
        if (a == null || b == null) {
            if (a != b) throw new AssertionError(a + " == " + b);
        } else if (!a.equals(b)) {
            throw new AssertionError(a + " == " + b);
        }
    }
    public static void assertNotEqual(Object a, Object b)
    {
        if (a == null || b == null) {
            if (a == b) throw new AssertionError(a + " != " + b);
        } else if (a.equals(b)) {
            throw new AssertionError(a + " != " + b);
        }
    }
    public static void assertDeltaDouble(double a, double b, double delta)
    {
        // A difference of exactly delta passes.
        if (Math.abs(a - b) > delta) throw new AssertionError("abs(" + a + " - " + b + ") < " + delta);
    }
    public static void assertLessThanDouble(double a, double b)
    {
        // Equal values pass.
        if (a > b) throw new AssertionError(a + " < " + b);
    }
}
