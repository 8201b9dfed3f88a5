package com.fenbetia.wps;

/**
 * A Runnable that can be asked to stop early.
 */
public interface AbortableRunnable extends Runnable {

    void abort();
}
