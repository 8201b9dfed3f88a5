package com.fenbetia.spi;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs tasks on the Skyhook event thread.
 */
public class AndroidExecutor
{
	/**
	 * Returns null if the handler refuses the post, so callers must check the result before
	 * calling get.
	 */
	public static <T> Future<T> submit(final Callable<T> callable)
	{
		FutureTask<T> task = new FutureTask<T>(callable)
		{
			/**
			 * {@inheritDoc}
			 * <p>
			 * Overridden in order to avoid deadlock when called from the event thread.
			 */
			@Override
			public T get() throws ExecutionException, InterruptedException
			{
				// On the event thread, waiting would block the only thread that can run the task,
				// so it runs inline here. FutureTask.run does nothing once the task has started or
				// finished, so the queued copy is then a no-op.
				if (!super.isDone())
				{
					/* if we block the event thread, run this task here as well */
					if (inLooperThread()) run();
				}
				return super.get();
			}

			/**
			 * {@inheritDoc}
			 * <p>
			 * Overridden in order to avoid deadlock when called from the event thread.
			 */
			@Override
			public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException,
					TimeoutException
			{
				// Same inline run as the untimed get. Without it, the timeout would always expire
				// on the event thread.
				if (!super.isDone())
				{
					/* if we block the event thread, run this task here as well */
					if (inLooperThread()) run();
				}
				return super.get(timeout, unit);
			}
		};
		if (!_handler.post(task)) return null;
		return task;
	}

	private static boolean inLooperThread()
	{
		return Thread.currentThread().getId() == getLooper().getThread().getId();
	}

	/**
	 * Queue a task for immediate execution on the Skyhook event thread.
	 *
	 * @param task the {@link Runnable} task to be queued for execution, cannot be null
	 * @return <code>true</code> if the task was queued successfully, or <code>false</code> if the
	 *         task was not enqueued successfully and will not be run
	 */
	public static boolean submit(final Runnable task)
	{
		return _handler.post(task);
	}

	/**
	 * Queue a task for delayed execution on the Skyhook event thread.
	 *
	 * @param task the {@link Runnable} task to be queued for execution, cannot be null
	 * @param delay the amount of time to delay before enqueuing the runnable, must be non-negative
	 *            and specified in milliseconds
	 * @return <code>true</code> if the task was queued successfully, or <code>false</code> if the
	 *         task was not enqueued successfully and will not be run
	 */
	public static boolean submitDelayed(final Runnable task, final long delay)
	{
		return _handler.postDelayed(task, delay);
	}

	/**
	 * Cancel any scheduled tasks that had earlier been enqueued.
	 *
	 * @param task {@link Runnable} task to be cancelled, cannot be null
	 */
	public static void cancel(final Runnable task)
	{
		_handler.removeCallbacks(task);
	}

	/**
	 * Get the {@link Looper} used by the Skyhook event thread.
	 */
	public static Looper getLooper()
	{
		return _handler.getLooper();
	}

	/*
	 * Hidden to prevent instantiation.
	 */
	private AndroidExecutor()
	{

	}

	private static Handler _handler;

	static
	{
		// Priority -1 is one step more favourable than the default of 0. The thread is started
		// once, at class load, and every submit shares its single queue.
		HandlerThread looperThread = new HandlerThread("skyhook_handler", -1);
		looperThread.start();
		_handler = new Handler(looperThread.getLooper());
	}
}
