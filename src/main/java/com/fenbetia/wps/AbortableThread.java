package com.fenbetia.wps;

/**
 * A Thread that can be aborted.
 */
public class AbortableThread
    extends
	Thread
{
    /**
     * Constructor.
     * @param runnable the Runnable
     */
    public AbortableThread(AbortableRunnable runnable)
    {
	super(runnable);

	_runnable = runnable;
    }


    /**
     * Aborts the Runnable and the Thread.
     */
    public final void abort()
    {
	// The runnable is told to abort before the thread is interrupted.
	_runnable.abort();

	interrupt();
	// interrupted() is static: it clears the interrupt flag of the calling thread, not of this
	// one.
	interrupted();
    }


    /**
     * Returns the Runnable.
     * @return the Runnable
     */
    public AbortableRunnable getRunnable()
    {
        return _runnable;
    }
    

    private final AbortableRunnable _runnable;
}
