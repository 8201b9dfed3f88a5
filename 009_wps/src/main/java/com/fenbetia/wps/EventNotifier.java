package com.fenbetia.wps;

/**
 * A utility class that facilitates simple notifications.  These notifications are <tt>Event</tt>s 
 * that carry no additional information.
 *
 */
public final class EventNotifier implements Event
{
    private EventSink sink;

    /** {@inheritDoc} */
    public synchronized void setEventSink(EventSink sink)
    {
        this.sink = sink;
    }

    /** Passes this event to the sink, if one is set. */
    public synchronized void emit()
    {
        if (sink != null) sink.onEvent(this);
    }
}
