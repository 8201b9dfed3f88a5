/*
 * Parses text as a Boolean: only "true", ignoring case, gives true, and null or any other text
 * gives false.
 */
package com.fenbetia.wps;

final class BooleanConverter implements Converter<Boolean>
{
    public Boolean convert(final String value)
    {
        return Boolean.valueOf(value);
    }
}
