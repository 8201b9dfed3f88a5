package com.fenbetia.wps.local;

/**
 * Interface for objects that expose their size
 */
public interface HasSize {
    /**
     * @return     the size of the object
     */
    int size();
}
