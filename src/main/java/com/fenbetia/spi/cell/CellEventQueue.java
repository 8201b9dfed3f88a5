package com.fenbetia.spi.cell;

import com.fenbetia.spi.AndroidExecutor;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.wps.Tunables;

/**
 * Delays and coalesces cell location and signal strength events, using the
 * latencies configured in Tunables.
 */
class CellEventQueue {

	/**
	 * add a cell location changed event. It runs after the configured cell
	 * update latency; if one is already pending, the pending one is cancelled
	 * and this event runs right away.
	 * 
	 * @param event
	 *            event to handle the end-of-scan
	 */
	synchronized void addMainCellEvent(Runnable event) {
		// cancel any existing signal strength updates, as this is
		// more recent

		if (_signalStrengthEvent.isPending()) {
			_logger.debug("cancelling a delayed pending signal strength update");
			_signalStrengthEvent.cancel();
		}

		// If a second main-cell event arrives while one is still waiting, the waiting one is
		// dropped and the new one runs at once on the caller's thread, under this lock.
		if (_cellEvent.isPending()) {
			_logger.debug("a delayed cell update is already scheduled, cancelling");
			_cellEvent.cancel();
			event.run();
		} else {
			long delayMs = Tunables.getCellNetworkTypeUpdateLatency();
			_logger.debug("scheduling a delayed cell location update in "
					+ delayMs + "ms");
			_cellEvent.postDelayed(event, delayMs);
		}

		// Each event restarts the quiet-time clock that addSignalStrengthEvent reads.
		_lastEvent = Timer.getInstance();
	}

	synchronized void addSignalStrengthEvent(Runnable event) {
		// a pending event is replaced; otherwise the event runs right away,
		// unless the cell api has been quiet for too long, in which case it
		// is delayed by the max cell update latency

		if (_signalStrengthEvent.isPending()) {
			_logger.debug("changing delayed signal strength update");
			// Swapping keeps the original deadline and runs only the newest event.
			_signalStrengthEvent.swap(event);
		} else {
			// If no event has arrived for longer than the quiet threshold, the signal update is
			// held back by the max cell update latency.
			ApiState state = (_lastEvent.getElapsed() > Tunables
					.getCellApiQuietTimeToRequireCellUpdate()) ? ApiState.UNKNOWN
					: ApiState.GOOD;
			switch (state) {
			case GOOD:
				event.run();
				break;
			case UNKNOWN: {
				long delayMs = Tunables.getMaxCellUpdateLatency();
				if (_logger.isDebugEnabled()) {
					_logger.debug("scheduling a delayed signal strength update in "
							+ delayMs + "ms");
				}
				_signalStrengthEvent.postDelayed(event, delayMs);
				break;
			}
			}
		}

		_lastEvent = Timer.getInstance();
	}

	synchronized void clear() {
		// Cancelling an idle wrapper does nothing.
		_signalStrengthEvent.cancel();
		_cellEvent.cancel();
	}

	private enum ApiState {
		UNKNOWN, GOOD
	}

	private class RunnableWrapper implements Runnable {
		/**
		 * The wrapper itself is what gets submitted, so cancel can remove it by identity.
		 */
		void postDelayed(Runnable runnable, long delayMs) {
			_runnable = runnable;
			AndroidExecutor.submitDelayed(this, delayMs);
		}

		void swap(Runnable runnable) {
			// just replace the runnable we'll execute, and return
			_runnable = runnable;
		}

		void cancel() {
			if (isPending()) {
				AndroidExecutor.cancel(this);
				_runnable = null;
			}
		}

		boolean isPending() {
			return _runnable != null;
		}

		@Override
		public void run() {
			try {
				Runnable r = null;
				// The runnable is taken and cleared under the queue lock so it can't race cancel
				// or swap. It runs outside the lock.
				synchronized (CellEventQueue.this) {
					r = _runnable;
					_runnable = null;
				}

				if (r != null) {
					r.run();
				}
			} catch (Throwable t) {
				// Failures are logged rather than propagated to the executor.
				_logger.error("exception in run", t);
			}
		}

		private Runnable _runnable;
	}

	private Timer _lastEvent = Timer.getInstance();
	private final RunnableWrapper _signalStrengthEvent = new RunnableWrapper();
	private final RunnableWrapper _cellEvent = new RunnableWrapper();

	private final Logger _logger = Logger.getLogger(CellEventQueue.class);
}
