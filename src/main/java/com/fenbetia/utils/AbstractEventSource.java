package com.fenbetia.utils;

/**
 *  A convenience implementation of EventSource.
 *  This provides a mechanism to setup a single EventSink.
 */

public abstract class AbstractEventSource
    implements EventSource
{
    private EventSink _eventSink;

    /**
     * Holds only one sink: a new one replaces the old, and null stops delivery. Both methods use
     * the same lock, so the sink can't change during an event.
     */
    public synchronized void setEventSink(EventSink eventSink)
    {
        _eventSink = eventSink;
    }

    /**
     *  Invoke this method to trigger an event. This method is not tied to any specific event class, subclasses create and
     *  supply their own type of event object.
     */

    protected synchronized void event()
    {
        if (_eventSink != null) {
            _eventSink.onEvent(this);
        }
    }
}
