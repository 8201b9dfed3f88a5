package com.fenbetia.wps;

/**
 * Converts strings to objects
 */
interface StringConverter<T> {
    /**
     * Converts a string into object
     *
     * @param value the string to convert
     * @return value converted to Object
     * @throws NumberFormatException if string will not convert
     */
    T convert(String value) throws NumberFormatException;
}
