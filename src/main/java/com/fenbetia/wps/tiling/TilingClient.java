package com.fenbetia.wps.tiling;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.remote.RESTClient;
import com.fenbetia.spi.remote.Response;
import com.fenbetia.utils.XmlParser;
import com.fenbetia.wps.AbortableRunnable;
import com.fenbetia.wps.AbortableThread;
import com.fenbetia.wps.Protocol;
import com.fenbetia.wps.Scan;
import com.fenbetia.wps.WPSAuthentication;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Posts and parses tiling requests and responses.
 */
final class TilingClient {
	/**
	 * Creates a new TilingClient.
	 *
	 * @param authentication The authentication parameters.
	 * @param maxApSizePerSession The maximum number of bytes that we can spend on ap tiles for one
	 * session.
	 * @param maxCellSizePerSession The maximum number of bytes that we can spend on cell tiles for
	 * one session.
	 * @param listener The listener to receive events.
	 */
	TilingClient(final WPSAuthentication authentication, final long maxApSizePerSession,
			final long maxCellSizePerSession, final TilingClientListener listener) {
		_authentication = authentication;
		_maxApSize = maxApSizePerSession;
		_maxCellSize = maxCellSizePerSession;
		_listener = listener;
	}

	/**
	 * Posts a tiling request.
	 *
	 * @param scanHistory The scan history, or null if none.
	 * @param lastScan The most recent scan, or null if none.
	 * @param needNewApTiles true if we need tiles of types AP and IP_GEO, false otherwise.
	 * @param needNewCellTiles true if we need cell tiles, false otherwise.
	 * @param includeSsid If true, returns SSID data with AP tiles
	 * 
	 * @return true if the request was accepted, false otherwise.
	 */
	boolean postTilingRQ(ScanHistory scanHistory, Scan lastScan, boolean needNewApTiles,
			boolean needNewCellTiles, boolean includeSsid) {
		synchronized(this) {
			// Checked under the lock so that abort() either sees the new thread or this returns
			// false; while abort() is running, new requests are refused.
			if (_isAborting) {
				return false;
			}

			// With neither tile kind wanted, both byte budgets below become 0. The type set built
			// later is then empty.
			if (needNewApTiles == false && needNewCellTiles == false) {
				// we don't really need to post anything -- there is just information we want to
				// send back to the server. so create a blank scan instead of telling the server all
				// the networks we see every time we run
				lastScan = new Scan();
			}

			// Each call replaces _requestThread without joining the previous thread, so abort()
			// can only reach the most recent request. A kind that was not asked for gets a budget
			// of 0; for example, needNewCellTiles false sends a cell limit of 0.
			_requestThread = new AbortableThread(new TilingRQRunnable(_authentication, scanHistory,
					lastScan, _listener, (needNewApTiles) ? _maxApSize : 0l,
					(needNewCellTiles) ? _maxCellSize : 0l, needNewApTiles, needNewCellTiles,
					includeSsid));
			_requestThread.start();
		}

		return true;
	}

	/**
	 * Gets a tile.
	 *
	 * @param tile The tile to get.
	 * @param tileIndex Identifies the tile request; passed back to the listener with the response.
	 *
	 * @return true if the request was accepted, false otherwise.
	 */
	boolean getTileRQ(TileInfo tile, int tileIndex) {
		// A tile may only be requested for a kind whose session budget is positive. This is
		// checked only when assertions are enabled.
		assert (tile.isCell() == true) ? (_maxCellSize > 0) : (_maxApSize > 0);

		synchronized(this) {
			if (_isAborting) {
				return false;
			}

			_requestTileThread = new AbortableThread(new TileRQRunnable(tile, _listener, tileIndex));
			_requestTileThread.start();
		}

		return true;
	}


	/**
	 * Cancels all pending requests.
	 */
	void abort() throws InterruptedException {
		_logger.info("aborting");

		// Set before the threads are read, so no new request starts while existing ones are being
		// cancelled.
		_isAborting = true;

		AbortableThread[] threadList = new AbortableThread[2];

		// Read under the same lock that postTilingRQ and getTileRQ use to assign these fields.
		synchronized(this) {
			threadList[0] = _requestThread;
			threadList[1] = _requestTileThread;
		}

		// abort non-null threads first, then join with those that had been aborted
		for (AbortableThread thread : threadList) {
			if (thread != null) {
				// Both requests are cancelled before either is waited on, so the second is not
				// left running while the first is joined.
				thread.abort();
			}
		}

		try {
			for (AbortableThread thread : threadList) {
				if (thread != null) {
					thread.join();
				}
			}
		} finally {
			// Requests are accepted again once the joins end, even if the wait was interrupted.
			_isAborting = false;
		}
	}

	/**
	 * Executes tiling requests.
	 */
	private static final class TilingRQRunnable implements AbortableRunnable {
		/**
		 * Creates a new TilingRQRunnable.
		 *
		 * @param authentication user authentication
		 * @param scanHistory scan history to restrict by scan history, or null to not restrict by
		 * scan history.
		 * @param lastScan most recent scan, or null if none.
		 * @param listener results.
		 * @param maxSize Data size limit for the tiles to be returned.
		 * @param includeAp true if we need tiles of types AP and IP_GEO, false otherwise.
		 * @param includeCell true if we need cell tiles, false otherwise.
		 * @param includeSsid If true, returns SSID data with AP tiles
		 */
		TilingRQRunnable(final WPSAuthentication authentication, final ScanHistory scanHistory,
				final Scan lastScan, final TilingClientListener listener, final long maxSize,
				final long maxCellSize, final boolean includeAp, final boolean includeCell,
				final boolean includeSsid) {
			_payloadGenerator = new Callable<String>() {
				// generate payload just-in-time, so listener has every opportunity to modify
				// scan history between the time the task is generated and the time it is actually
				// run
				@Override
				public String call() throws Exception {
					return Protocol.getTilingRQ(authentication, scanHistory, lastScan, maxSize,
							maxCellSize, getTypes(includeAp, includeCell), includeSsid);
				}
			};
			_listener = listener;
			_restClient = RESTClient.getRESTClient();
			_xmlUtils = new XmlParser();
		}

		/**
		 * Returns the set of tile types for the requested data.
		 *
		 * @param includeAp true if we need tiles of types AP and IP_GEO, false otherwise.
		 * @param includeCell true if we need cell tiles, false otherwise.
		 *
		 * @return a set containing requested data types.
		 */
		private Set<TileInfo.Type> getTypes(boolean includeAp, boolean includeCell) {
			// Stays empty when both flags are false, which is the case for the blank-scan post.
			Set<TileInfo.Type> types = EnumSet.noneOf(TileInfo.Type.class);

			if (includeAp == true) {
				types.addAll(TileInfo.Type.AP_TYPES);
			}

			if (includeCell == true) {
				types.addAll(TileInfo.Type.CELL_TYPES);
			}

			return types;
		}

		@Override
        public void abort() {
			_restClient.abort();
		}

		@Override
        public void run() {
			Response response = null;

			// Exceptions thrown while building the payload surface in the outer catch as
			// onTilingFailure(-1, ...).
			try {
				// post tiling request
				response = _restClient.post("/tiling", _payloadGenerator.call());

				// Thread.interrupted() clears the interrupt flag as it reads it. An aborted post
				// is reported as -1, "aborted" rather than by its status code.
				if (Thread.interrupted()) {
					_logger.debug("aborted");
					_listener.onTilingFailure(-1, "aborted");
					return;
				}

				// Any status but 200, including other 2xx codes, is a failure with the code and an
				// empty description.
				if (response.getStatusCode() != 200) {
					_logger.error("TilingRQ failed with status code " + response.getStatusCode());
					_listener.onTilingFailure(response.getStatusCode(), "");
					return;
				}

				// parse response
				Document document = _xmlUtils.parse(response.getContent());
				
				// A 200 response carrying an "error" element is still reported as a failure with
				// -1.
				if (XmlParser.getString(document.getDocumentElement(), "error") != null) {
					// got error in xml content
					_logger.error("failed to parse response");
					_listener.onTilingFailure(-1, "failed to parse response");
					return;
				}

				// Kept separate from the outer catch so an exception thrown by the listener is
				// only logged. Otherwise onTilingFailure would follow a delivered onTilingRS.
				try {
					// AP types are parsed twice: once for the plain tiles (false) and once for the
					// user tiles (true).
					_listener.onTilingRS(Protocol.parseTiles(document, TileInfo.Type.AP_TYPES, false),
							Protocol.parseTiles(document, TileInfo.Type.AP_TYPES, true),
							isFirstChildTag(document,
									Protocol.getTileTagName(TileInfo.Type.AP, true)),
							Protocol.parseTiles(document, TileInfo.Type.CELL_TYPES, false));
				} catch (Throwable t) {
					_logger.error("exception occurred in onTilingRS callback", t);
				}

			} catch (Exception e) {
				_listener.onTilingFailure(-1, "exception occurred: " + e.toString());
			} finally {
	            // Runs on every path, including the early returns; a failure to close is only
	            // logged.
	            if (response != null) {
	                try {
	                    response.close();
	                } catch (IOException e) {
	                    _logger.warn("exception while closing response", e);
	                }
	            }
			}
		}


		/**
		 * Tests if the first child tag of a tile document is of a particular type.
		 *
		 * @param document The document to examine.
		 * @param tag The tag name to test for.
		 *
		 * @return true if document's first child is of the type specified.
		 */
		private static boolean isFirstChildTag(Document document, String tag) {
			// An empty document has no first child, and the result is then false.
			Node n = document.getFirstChild();
			return (n != null) && tag.equals(n.getNodeName());
		}

	    private final Logger _logger = Logger.getLogger(TilingRQRunnable.class);

		final Callable<String> _payloadGenerator;
		private final TilingClientListener _listener;

		private final RESTClient _restClient;
		private final XmlParser _xmlUtils;
	}

	/**
	 * Executes tile requests.
	 */
	private static final class TileRQRunnable implements AbortableRunnable {
		/**
		 * Creates a new TileRQRunnable.
		 *
		 * @param tile The tile to get.
		 * @param listener results.
		 */
		TileRQRunnable(final TileInfo tile, final TilingClientListener listener, final int tileIndex) {

			_tile = tile;
			_listener = listener;
			_restClient = RESTClient.getRESTClient();
			_tileIndex = tileIndex;
		}

		@Override
        public void abort() {
			_restClient.abort();
		}

		@Override
        public void run() {
			Response response = null;

			try {
				// The base URL is optional; without it the client resolves the op on its own.
				if (_tile.hasBaseUrl()) {
					response = _restClient.get(_tile.getBaseUrl(), _tile.getOp());
				} else {
					response = _restClient.get(_tile.getOp());
				}

				if (Thread.interrupted()) {
					_listener.onTileFailure(-1, "aborted");
					return;
				}

				if (response.getStatusCode() != 200) {
					_listener.onTileFailure(response.getStatusCode(), "");
					return;
				}

				// hand the tile data to the listener
				_listener.onTileRS(_tile, response.getContent(), response.getContentLength(), _tileIndex);
			} catch (Exception e) {
				// Unlike the tiling request, an exception thrown from onTileRS lands here and is
				// reported as onTileFailure.
				_listener.onTileFailure(-1, "exception occurred: " + e.toString());
			} finally {
	            // The response is closed once onTileRS returns, so the listener must read tileData
	            // inside the callback.
	            if (response != null) {
	                try {
	                    response.close();
	                } catch (IOException e) {
	                    _logger.warn("exception while closing response", e);
	                }
	            }
			}
		}

		private final Logger _logger = Logger.getLogger(TileRQRunnable.class);

		private final TileInfo _tile;
		private final TilingClientListener _listener;

		private final RESTClient _restClient;

		private final int _tileIndex;
	}

	/**
	 * user authentication
	 */
	private final WPSAuthentication _authentication;

	/**
	 * The maximum number of bytes that we can spend on ap tiles for one session.
	 */
	final long _maxApSize;

	/**
	 * The maximum number of bytes that we can spend on cell tiles for one session.
	 */
	final long _maxCellSize;

	/**
	 * The listener to receive events.
	 */
	private final TilingClientListener _listener;

	private volatile boolean _isAborting = false;

	/**
	 * Both fields are written and read only under the lock on this.
	 */
	private AbortableThread _requestThread = null;
	private AbortableThread _requestTileThread = null;

    private final Logger _logger = Logger.getLogger(TilingClient.class);
}
