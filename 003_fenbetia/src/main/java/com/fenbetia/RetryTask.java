package com.fenbetia;

/**
 * Runnable that, under the scheduler's lock, decrements its pending
 * count and passes on the retry flag.
 */

class RetryTask implements Runnable
{
    final Scheduler scheduler;

    final boolean retry;

    // constructors

    RetryTask(Scheduler scheduler,
              boolean retry)
    {
        this.scheduler = scheduler;
        this.retry = retry;
    }

    // Runnable

    public void run()
    {
        synchronized (scheduler) {
            --scheduler.pendingCount;
            Scheduler.handleRetry(scheduler, retry);
        }
    }
}
