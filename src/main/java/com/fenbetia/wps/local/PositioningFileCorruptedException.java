package com.fenbetia.wps.local;

import java.io.IOException;

/**
 * An exception that indicates that a positioning file is corrupted
 */
public final class PositioningFileCorruptedException extends IOException {
    /**
     * Constructs a <code>PositioningFileCorruptedException</code>
     *
     * @param why      why the file is corrupted
     */
    PositioningFileCorruptedException(String why) {
        // Only classes in this package can raise it. Callers can handle it together with the
        // IOException thrown by open().
        super(why);
    }
}
