package com.fenbetia.wps;

import com.fenbetia.Log;

/**
 * {@code AbstractWpsComponent} simplifies writing components by providing the ability to
 * abort tasks in its {@link TaskQueue}, and protected members {@code logger} and
 * {@code taskQueue}.
 */

abstract class AbstractWpsComponent
    implements AbortableTask
{

    protected final Log logger = Log.getLogger(getClass());

    protected final TaskQueue taskQueue = new TaskQueue();


    /**
     * Clears this component's {@link TaskQueue}.
     */
    @Override
    public void abort() {
        this.taskQueue.clear();
    }
}
