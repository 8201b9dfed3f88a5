package com.fenbetia.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * a utility for waiting on external events. This is useful for any thread that respondes to multiple
 * event sources since it doesn't require you to write your own EventSink to deal with all the sources.
 * Eg:
 * <pre>
 * {@code
 * class GPS extends Thread implements GPSListener
 * {
 *     private final EventSource _timerEvent = new TimerEvent(TIME_INTERVAL_MS);
 *     private final EventSource _gpsEvent = new ExternalEventSource();
 *     private final EventSelector _selector = new EventSelector(_timerEvent, _gpsEvent);
 *
 *     public void onGPSUpdate(Location loc) {
 *         _gpsEvent.event();
 *         // do what you need
 *     }
 *
 *     void run() {
 *         while (true) {
 *             _selector.select(); // will block
 *             // a source is ready!
 *             Location loc = GPSManager.getLocation();
 *             // calculate new waypoint
 *             obtainNewWaypoint(loc.getLatitude(), loc.getLongitude());
 *         }
 *     }
 * }
 * }
 * </pre>
 */
public class EventSelector
    implements EventSink
{
    /**
     * @param eventSources the event sources to observer. Null arguments are tolerated (and
     * 			ignored).
     */
    public EventSelector(EventSource... eventSources)
    {
        // The sources are not stored; the selector learns of them only through onEvent. Null
        // entries are skipped.
        _readySources = new ArrayList<EventSource>(eventSources.length);
        for (EventSource es : eventSources) {
            if (es != null) {
                es.setEventSink(this);
            }
        }
    }

    /**
     * Selects from the event sources that are ready. If more than one is ready, all are
     * returned. If none is ready, this waits until one becomes ready.
     *
     * @return the event sources that are currently ready.
     * @throws InterruptedException if the underlying call to {@link Object#wait} is interrupted.
     */
    public List<EventSource> select()
        throws
        InterruptedException
    {
        // Long.MAX_VALUE milliseconds acts as an unbounded wait.
        return select(Long.MAX_VALUE);
    }

    /**
     * Selects from the event sources that are ready, if any. If more than one is ready, all are
     * returned. If none is ready, this waits up to timeoutMs before returning, returning whatever
     * is ready at the end.
     *
     * @return the event sources that are currently ready. This list may be empty.
     * @throws InterruptedException if the underlying call to {@link Object#wait} is interrupted.
     */
    public synchronized List<EventSource> select(long timeoutMs)
        throws
        InterruptedException
    {
        // Waits only when nothing is ready. Because onEvent holds the same monitor, an event
        // cannot slip in between this check and the wait. With a bounded timeout, a timeout or
        // spurious wake-up can still return an empty list; an unbounded wait waits again.
        if (_readySources.isEmpty()) {
            do {
                wait(timeoutMs);
            } while (_readySources.isEmpty() && timeoutMs == Long.MAX_VALUE);
        }

        // hand the current list to the caller and start collecting into a fresh one
        final List<EventSource> selectedSources = _readySources;
        // Swapping in a new list instead of clearing means onEvent never touches the list handed
        // out.
        _readySources = new ArrayList<EventSource>();
        return selectedSources;
    }

    /**
     * A utility for accumulating events. This adds the ready event sources to the given
     * accumulator, skipping those already in it.
     */
    public void accumulate(List<EventSource> accumulator,
                           long timeoutMs)
        throws
        InterruptedException
    {
        // The lock is held only inside select; the accumulator is updated after it is released.
        final List<EventSource> acquiredSources = select(timeoutMs);
        for (EventSource es : acquiredSources) {
            if (!accumulator.contains(es)) {
                accumulator.add(es);
            }
        }
    }

    @Override
    public synchronized void onEvent(final EventSource eventSource)
    {
        // A source that fires several times before the next select is listed once.
        if (!_readySources.contains(eventSource)) {
            _readySources.add(eventSource);
        }
        // Wakes every waiting selector. The first thread takes the list; the others see the fresh,
        // possibly empty one, and unbounded selects wait again.
        notifyAll();
    }

    private ArrayList<EventSource> _readySources;
}
