package com.fenbetia.wps;

/**
 * Generates integer values from raw string by parsing.
 */
final class IntConverter implements Converter<Integer>
{
    /**
     * Creates a value of type {@code Integer} from the given raw string
     * @param value The raw string
     * @return The value of type {@code Integer} corresponding to {@code value}
     * @throws NumberFormatException if the raw string can't be parsed into the int type
     */
    public Integer convert(String value) throws NumberFormatException
    {
        return Integer.valueOf(value);
    }
}
