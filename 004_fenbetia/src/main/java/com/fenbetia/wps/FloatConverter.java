package com.fenbetia.wps;

/**
 * Generates float values from raw string by parsing.
 */
final class FloatConverter implements Converter<Float>
{
    /**
     * Creates a value of type {@code Float} from the given raw string
     * @param value The raw string
     * @return The value of type {@code Float} corresponding to {@code value}
     * @throws NumberFormatException if the raw string can't be parsed into the float type
     */
    public Float convert(String value) throws NumberFormatException
    {
        return Float.valueOf(value);
    }
}
