package com.fenbetia;

/**
 * Event source that exposes notifyEventSink publicly so that other
 * classes in this package can trigger its EventSink.
 */

public final class DefaultEventSource extends EventSourceBase
{
    // notify the EventSink assigned to us that an event has
    // happened.
    @Override
    public synchronized void notifyEventSink()
    {
        super.notifyEventSink();
    }
}
