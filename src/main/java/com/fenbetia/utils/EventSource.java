package com.fenbetia.utils;

/**
 * an interface indicating that a class generates events for consumption by an EventSink
 */
public interface EventSource
{
	/**
	 * subscribes the given eventSink to this EventSource.
	 */
	public void setEventSink(EventSink eventSink);
}
