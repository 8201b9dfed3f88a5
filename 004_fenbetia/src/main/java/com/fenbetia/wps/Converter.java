/*
 * Parses strings into values of T and may fail with NumberFormatException.
 */
package com.fenbetia.wps;

interface Converter<T>
{
    public T convert(final String value) throws NumberFormatException;
}
