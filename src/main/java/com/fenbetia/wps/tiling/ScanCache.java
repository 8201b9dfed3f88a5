package com.fenbetia.wps.tiling;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Predicate;
import com.fenbetia.wps.Scan;
import com.fenbetia.wps.Tunables;

/**
 * A {@link ScanCache} is a storage for {@link Scan}s that takes care of avoiding sending duplicate
 * scans and removing them when they are successfully sent.
 * 
 * It may also be snapshotted and rolled back when the last request failed.
 * 
 * <p>Scans are added with {@link #add(Scan)} and removed with {@link #prune(Scan)}.
 */

public final class ScanCache {
	public ScanCache() {
		this(Tunables.getScanCacheSize());
	}
	
	/**
	 * Pending data and sent scans share one beacon budget. _sent gets what _data leaves over, e.g.
	 * maxSize 100 with 30 in _data caps _sent at 70. The listener re-caps _sent whenever _data
	 * changes size.
	 */
	public ScanCache(int maxSize) {
		_maxSize = maxSize;
		_data = new ScanHistory(_maxSize);
		
		_sent = new History(_maxSize - _data.size());
		_data.setOnSizeChangedListener(_dataSizeListener);
		
		_snapshot = null;
	}
	
	/**
	 * Adds the scan unless a superset of it is contained in the sent {@link History} or in a
	 * snapshot.
	 * 
	 * <p>If an identical scan already exists, this one will not be added.  If an existing scan is
	 * a subset of this scan this one will supersede it.
	 * 
	 * <p>Older scans are removed as the total number of beacons exceeds the size specified when
	 * this ScanCache was constructed.  Currently, the algorithm for removing older scans is simply
	 * based on scan age.
	 * 
	 * @param scan this scan will be added
	 */
	
	public synchronized void add(Scan scan) {
		// Scans already sent, or in flight in a snapshot, are skipped so they are not queued
		// again.
		if (_sent.hasSuperset(scan) ||
				(snapshotExists() && _snapshot.hasSuperset(scan)))
			return;
		
		_data.add(scan);
	}
	
	/**
	 * Removes this scan from us, if it is contained within.
	 * 
	 * <p>Also adds the scan to the {@link History} of sent scans.
	 * 
	 * @param scan this scan will be removed
	 */
	
	public synchronized void prune(Scan scan) {
		// The scan is recorded as sent even when it was not in _data, so later adds of it or its
		// subsets are ignored.
		_data.prune(scan);
		_sent.add(scan);
	}
	
	/**
	 * Clears the contents of the {@link ScanCache} and the snapshot if any.  The references to the
	 * values which have been returned from {@link #getData()} or {@link #getSnapshot()} become
	 * invalid and must not be used.
	 */
	
	public synchronized void clear() {
		// The sent history is kept, so scans cleared here are still treated as sent.
		_data.clear();
		_snapshot = null;
	}
	
	/**
	 * Returns a reference to the {@link History} which is the current top-of-the-queue for our
	 * scans.  The scans may be used for location lookup.
	 * 
	 * The caller must not modify the returned scan history.
	 */
	
	public synchronized ScanHistory getData() {
		return _data;
	}
	
	/**
	 * Returns a snapshot of the {@link ScanCache}.
	 * 
	 * A snapshot must have been taken before this method can be called.
	 * 
	 * @return the snapshot
	 * 
	 * @throws IllegalStateException when no snapshot exists
	 */
	
	public synchronized ScanHistory getSnapshot() {
		if (!snapshotExists()) throw new IllegalStateException(
				"A snapshot must exist before getSnapshot is called");
		return _snapshot;
	}
	
	/**
	 * Takes a snapshot of the contents of the {@link ScanCache}.  The snapshot will maintain its
	 * scans until one of two things happens:
	 * <ol>
	 *     <li>The snapshot is discarded after a successful operation.</li>
	 *     <li>The snapshot is rolled back because of some error path.</li>
	 * </ol>
	 * 
	 * <p>When the snapshot is discarded, we will also discard all scans that were used to make up
	 * the snapshot, i.e., they were sent successfully.
	 * 
	 * <p>It is an application error to snapshot more than once without either rolling back or
	 * discarding the previous one.  This triggers an IllegalStateException.
	 * 
	 * @param size the desired size of the snapshot
	 * 
	 * @return the snapshot
	 * 
	 * @throws IllegalStateException if a snapshot already exists
	 */
	
	public synchronized ScanHistory snapshot(int size) {
		if (snapshotExists()) throw new IllegalStateException(
				"The snapshot must be cleared or rolled back before another one is taken");

		if (_logger.isDebugEnabled())
			_logger.debug("taking partial snapshot (" + size + ")");

		// The snapshot gets the same cap. Scans are moved out of _data, so they cannot be handed
		// out twice while in flight.
		_snapshot = new ScanHistory(_maxSize);
		_data.snapshot(_snapshot, size);

		return getSnapshot();
	}

	public synchronized ScanHistory snapshot(Predicate<ScanHistory> isFull) {
		if (snapshotExists()) throw new IllegalStateException(
				"The snapshot must be cleared or rolled back before another one is taken");

		if (_logger.isDebugEnabled())
			_logger.debug("taking partial snapshot");

		_snapshot = new ScanHistory(_maxSize);
		_data.snapshot(_snapshot, isFull);

		return getSnapshot();
	}
	
	/**
	 * Discards the snapshot.
	 * The scans remain sent.  Therefore, they shall not be returned from the data queue.
	 * 
	 * <p>It is an application error when there is no snapshot, in which case an IllegalStateException
	 * is thrown.
	 * 
	 * @throws IllegalStateException when the snapshot does not exist.
	 */
	
	public synchronized void clearSnapshot() {
		if (!snapshotExists()) throw new IllegalStateException(
				"A snapshot must exist for it to be cleared");
		
		_logger.debug("clearing snapshot");
		// Every snapshot scan goes into the sent history, oldest first, so later duplicates are
		// ignored. _sent trims itself to its current limit.
		_snapshot.rollback(_sent);
		_snapshot = null;
	}
	
	/**
	 * Rolls back the snapshot.
	 * The scans in the snapshot will be removed, and the data which had been taken by the
	 * snapshot will be returned into the data queue.
	 * 
	 * <p>It is an application error when there is no snapshot, in which case an IllegalStateException
	 * is thrown.
	 * 
	 * @throws IllegalStateException when the snapshot does not exist.
	 */
	
	public synchronized void rollbackSnapshot() {
		if (!snapshotExists()) throw new IllegalStateException(
				"A snapshot must exist for it to be rolled back");
		
		_logger.debug("rolling back snapshot");
		// Scans added to _data since the snapshot are pushed into the snapshot, oldest first, so
		// they end up ahead of the returned scans. Subset and superset handling applies.
		_data.rollback(_snapshot);
		// The snapshot object becomes the data queue. References from earlier getData calls no
		// longer point at it.
		_data = _snapshot;
		_data.setOnSizeChangedListener(_dataSizeListener);
		_dataSizeListener.onSizeChanged(_data.size());
		_snapshot = null;
	}
	
	private boolean snapshotExists() {
		return _snapshot != null;
	}
	
	private final Logger _logger = Logger.getLogger(ScanCache.class);
	private final int _maxSize;
	private ScanHistory _data;
	private ScanHistory _snapshot;
	private History _sent;
	/** Re-caps _sent to what _data leaves of the budget; set on whichever history is _data. */
	private final History.OnSizeChangedListener _dataSizeListener = new History.OnSizeChangedListener() {
		public void onSizeChanged(int newSize) {
			_sent.setMaxSize(_maxSize - _data.size());
		}
	};
}
