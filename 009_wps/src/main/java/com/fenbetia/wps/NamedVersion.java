/*
 * Pairs a name with numeric version text and a value, marked exact or loose by whichever factory
 * created it. The text is parsed once in the constructor, so non-numeric text makes creation throw
 * NumberFormatException.
 */
package com.fenbetia.wps;

final class NamedVersion
{
    static NamedVersion newExact(String name, String text, String value)
    {
        return new NamedVersion(name, text, value, true);
    }

    static NamedVersion newLoose(String name, String text, String value)
    {
        return new NamedVersion(name, text, value, false);
    }

    private final boolean exact;
    private final String name;
    private final String text;
    private final int number;
    private final String looseValue;

    private NamedVersion(String name, String text, String value, boolean exact)
    {
        this.name = name;
        this.text = text;
        this.looseValue = value;
        this.exact = exact;

        number = Integer.parseInt(this.text);
    }

    String getName()
    {
        return name;
    }

    String getText()
    {
        return text;
    }

    int getNumber()
    {
        return number;
    }

    String getLooseValue()
    {
        // Assertions, when enabled, check that the value is read through the accessor matching the
        // factory used.
        assert !exact;
        return looseValue;
    }

    String getExactValue()
    {
        assert exact;
        return looseValue;
    }

    boolean isPrefixCompatible(NamedVersion other)
    {
        int len1 = name.length();
        int len2 = other.name.length();
        if (len1 == len2) return name.equals(other.name);
        // Names are compatible when one starts with the other, e.g. "ab" and "abc", but not "ab"
        // and "ac".
        return (len1 < len2) ? other.name.startsWith(name) : name.startsWith(other.name);
    }
}
