package com.fenbetia.wps;

public final class TileRequest
{

	private final TilingListener listener;
	private final long sequenceNumber;
	private final long revision;
	private final String key;

	/**
	 * Constructor.
	 * 
	 * @param sequenceNumber sequence number
	 * @param listener listener
	 */
	public TileRequest(String key, long sequenceNumber, long revision, TilingListener listener) {
		this.key = key;
		this.sequenceNumber = sequenceNumber;
		this.revision = revision;
		this.listener = listener;
	}

	/**
	 * Returns the tiling key.
	 * 
	 * @return key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the request sequence number.
	 * 
	 * @return sequence number
	 */
	public long getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Returns the tile revision.
	 * 
	 * @return tile revision
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * Returns listener.
	 * 
	 * @return listener
	 */
	public TilingListener getListener() {
		return listener;
	}

	/**
	 * @return true if the supplied request is the same as this one, (key/sequenceNumber/revision) all 
	 * the same
	 */
	public boolean isSameAs(TileRequest other) {
		if (key == null || other.key == null) {
			if (key != other.key) {
				return false;
			}
		} 
		else if (!key.equals(other.key)) {
			return false;
		}
		return sequenceNumber == other.sequenceNumber &&
				revision == other.revision;
	}

	public static boolean verbose = false;

}
