package com.fenbetia.wps;

/**
 * Returns the raw string unchanged.
 */
final class StringConverter implements Converter<String>
{
    /**
     * Returns the given raw string as it is
     * @param value The raw string
     * @return The same string
     */
    public String convert(String value)
    {
        return value;
    }
}
