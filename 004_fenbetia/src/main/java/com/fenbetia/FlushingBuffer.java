/*
 * Makes the inherited flush synchronized, so concurrent callers on one buffer run it one at a
 * time.
 */
package com.fenbetia;

public final class FlushingBuffer extends BufferBase
{
    @Override
    public synchronized void flush() {
        super.flush();
    }
}
