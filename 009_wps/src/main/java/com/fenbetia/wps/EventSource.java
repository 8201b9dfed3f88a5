/*
 * Keeps one optional event sink and hands this object to it on notify; both setting and notifying
 * lock on this object.
 */
package com.fenbetia.wps;

public abstract class EventSource implements Event
{
	private EventSink eventSink;

	public void setEventSink(EventSink eventSink)
	{
		synchronized (this) {
			this.eventSink = eventSink;
		}
	}
	
	protected void notifyEventSink()
	{
		synchronized (this) {
			if (eventSink != null) {
				eventSink.onEvent(this);
			}
		}
	}

    public static int flags;
}
