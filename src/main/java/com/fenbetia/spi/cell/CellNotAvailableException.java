/*
 * Unchecked exception signalling that cell information cannot be obtained, optionally wrapping a
 * cause.
 */
package com.fenbetia.spi.cell;

public class CellNotAvailableException extends RuntimeException {

    public CellNotAvailableException(String string) {
        super(string);
    }

    public CellNotAvailableException(String string, Throwable t) {
        super(string, t);
    }
}
