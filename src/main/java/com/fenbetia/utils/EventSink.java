package com.fenbetia.utils;

/**
 * a simple interface for handling external events. The EventSink is "subscribed" to an
 * EventSource; when the source fires, the sink is called.
 */
public interface EventSink
{
	/**
	 * called when this sink has been subscribed to the given source and said source has fired.
	 * This must be thread safe; it may be called from any arbitrary calling thread.
	 */
	public void onEvent(EventSource source);
}
