package com.fenbetia.wps;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link EventSink EventSink} that queues up {@link Event Events} for later processing.
 *
 */
public class EventQueue implements EventSink
{
    private ArrayList<Event> pending;

    /**
     * Creates an empty <tt>EventQueue</tt> and configures it to receive events from the
     * specified event sources.
     */
    public EventQueue(Event... events)
    {
        pending = new ArrayList<Event>();
        
        for (Event e : events)
        {
            e.setEventSink(this);
        }
    }

    /**
     * Waits for at most timeout_ms for events to arrive and then returns them (or an empty
     * list if no events arrived).
     */
    public List<Event> takeEvents(long timeout_ms) throws InterruptedException
    {
        synchronized (this)
        {
            if (pending.isEmpty())
            {
                wait(timeout_ms);
            }

            ArrayList<Event> results = pending;
            pending = new ArrayList<Event>(1);

            return results;
        }
    }

    /**
     * Waits until one or more events arrives and then returns them.
     */
    public List<Event> takeAll() throws InterruptedException
    {
        return takeEvents(Long.MAX_VALUE);
    }

    public void drainInto(List<Event> events, long timeout_ms) throws InterruptedException
    {
        List<Event> newEvents = takeEvents(timeout_ms);
        for (Event event : newEvents)
        {
            if (!events.contains(event)) events.add(event);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onEvent(Event e)
    {
        synchronized (this)
        {
            if (!pending.contains(e)) pending.add(e);
            notifyAll();
        }
    }
}
