package com.fenbetia;

/**
 * Base event source that notifies its assigned EventSink.
 */

public abstract class EventSourceBase implements EventSource
{
    // the object to notify when we have an event
    private EventSink eventSink = null;

    // toggled by LocationService.logProgress while LocationService.breakFlag is set
    public static boolean flag;

    // methods

    /**
     * assigns the EventSink that should be notified when events
     * happen.
     *
     * @param eventSink the EventSink to use.
     *
     * @see EventSink
     */
    public synchronized void setEventSink(EventSink eventSink)
    {
        this.eventSink = eventSink;
    }

    protected synchronized void notifyEventSink()
    {
        if (eventSink != null) {
            eventSink.onEvent(this);
        }
    }
}
