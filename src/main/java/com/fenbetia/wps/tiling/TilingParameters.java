package com.fenbetia.wps.tiling;

import com.fenbetia.wps.TilingListener;

/**
 * Parameters for tile servers, in order to be able to make requests for cache tiles.
 */
public final class TilingParameters {
	/**
	 * Creates a new TilingParameters instance.
	 *
	 * @param path tile server path.
	 * @param maxDataSizePerSession maximum number of bytes to download per session.
	 * @param maxDataSizeTotal maximum number of bytes to store on local storage with each cache.
	 * @param listener listener to get progress information.
	 */
	public TilingParameters(String path, long maxDataSizePerSession, long maxDataSizeTotal,
			TilingListener listener) {
		_path = path;
		_maxDataSizePerSession = maxDataSizePerSession;
		_maxDataSizeTotal = maxDataSizeTotal;
		_listener = listener;
	}

	/**
	 * Gets the path to the tile server(s).
	 *
	 * @return path to the tile server(s).
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Gets the maximum number of bytes to download per session.
	 *
	 * @return maximum number of bytes to download per session.
	 */
	public long getMaxDataSizePerSession() {
		return _maxDataSizePerSession;
	}

	/**
	 * Gets the maximum number of bytes to store on local storage with each cache.
	 *
	 * @return maximum number of bytes to store on local storage with each cache.
	 */
	public long getMaxDataSizeTotal() {
		return _maxDataSizeTotal;
	}

	/**
	 * Gets the listener to get progress information.
	 *
	 * @return listener to get progress information.
	 */
	public TilingListener getListener() {
		return _listener;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		}

		try {
			// A non-TilingParameters argument makes the cast throw, and equals returns false. The
			// class is final, so no subclass can match.
			TilingParameters rhs = (TilingParameters)o;

			// Null-safe comparison: two null paths are equal, and exactly one null path is
			// unequal.
			if (_path != null && rhs._path != null) {
				if (!_path.equals(rhs._path)) {
					return false;
				}
			} else if (_path != rhs._path) {
				return false;
			}

			// The listener is left out of equality, and hashCode leaves it out too, so the two
			// stay consistent.
			return _maxDataSizePerSession == rhs._maxDataSizePerSession &&
					_maxDataSizeTotal == rhs._maxDataSizeTotal;
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + (_path != null ? _path.hashCode() : 0);
		// Folds the 64-bit value into 32 bits by XORing its high half into its low half, the same
		// formula as Long.hashCode.
		result = 37 * result + (int)(_maxDataSizePerSession ^ (_maxDataSizePerSession >>> 32));
		result = 37 * result + (int)(_maxDataSizeTotal ^ (_maxDataSizeTotal >>> 32));
		return result;
	}

	/**
	 * The NULL value.
	 */
	public static final TilingParameters NULL_TILING_PARAMETERS =
			new TilingParameters("", 0, 1, null);

	private final String _path;
	private final long _maxDataSizePerSession;
	private final long _maxDataSizeTotal;
	private final TilingListener _listener;
}
