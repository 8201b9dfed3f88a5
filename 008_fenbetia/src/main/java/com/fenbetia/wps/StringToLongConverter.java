/*
 * Parses a signed decimal string into a Long, passing NumberFormatException up on malformed input.
 */
package com.fenbetia.wps;

final class StringToLongConverter
    implements Converter<Long>
{
    public Long convert(final String s)
        throws NumberFormatException
    {
        return Long.valueOf(s);
    }
}
