package com.fenbetia.utils;

/** a simple EventSource that triggers due to event() being called. */
public final class ExternalEventSource extends AbstractEventSource
{
	/**
	 * Synchronized so concurrent event() calls on one source run one at a time.
	 */
	@Override
	public synchronized void event() { super.event(); }
}
