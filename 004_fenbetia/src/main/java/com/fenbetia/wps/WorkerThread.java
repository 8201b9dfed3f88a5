/*
 * A thread that keeps its abortable task so that abort can signal the task and then interrupt the
 * thread.
 */
package com.fenbetia.wps;

public class WorkerThread extends Thread
{
    private final AbortableTask runnable;

    public WorkerThread(AbortableTask runnable)
    {
        super(runnable);

        this.runnable = runnable;
    }

    public final void abort()
    {
        runnable.abort();
        interrupt();

        // This clears the interrupt status of whichever thread calls abort.
        Thread.interrupted();
    }

    public AbortableTask getRunnable()
    {
        return runnable;
    }
}
