package com.fenbetia.wps;

/**
 * A Converter from String to Boolean
 */

final class BooleanStringConverter implements Converter<Boolean>
{
    public Boolean convert(String s)
    {
        // Only "true", ignoring case, gives true; null and any other text give false.
        return Boolean.valueOf(s);
    }
}
