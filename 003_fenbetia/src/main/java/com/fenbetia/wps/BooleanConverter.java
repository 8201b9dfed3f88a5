package com.fenbetia.wps;

/**
 * Converts strings to boolean object
 */
final class BooleanConverter implements StringConverter<Boolean> {
    public Boolean convert(String in) {
        return Boolean.valueOf(in);
    }
}
