package com.fenbetia.wps;

/**
 * Generates long values from raw string by parsing.
 */
final class LongConverter implements Converter<Long>
{
    /**
     * Creates a value of type {@code Long} from the given raw string
     * @param value The raw string
     * @return The value of type {@code Long} corresponding to {@code value}
     * @throws NumberFormatException if the raw string can't be parsed into the long type
     */
    public Long convert(String value) throws NumberFormatException
    {
        return Long.valueOf(value);
    }
}
