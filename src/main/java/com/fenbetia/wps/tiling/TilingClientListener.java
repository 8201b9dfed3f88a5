package com.fenbetia.wps.tiling;

import java.io.InputStream;
import java.util.List;

/**
 * Listener interface for tiling requests.
 */
interface TilingClientListener {
	/**
	 * Called when we get a tiling response.
	 *
	 * @param aps The AP and IP_GEO tiles we received.
	 * @param userAps The user AP and IP_GEO tiles we received.
	 * @param userApsFirst Whether the tag at the first child of the root node of the tiling
	 * response is "user-tile".
	 * @param cells The cell tiles we received.
	 */
	void onTilingRS(List<TileInfo> aps, List<TileInfo> userAps, boolean userApsFirst,
			List<TileInfo> cells);

	/**
	 * Called when we get a tile response.
	 *
	 * @param tile Container class for tile id and date.
	 * @param tileData The tile data.
	 * @param dataLen Length of the tile data being read.
	 * @param requestToken Identifies the tile request that resulted in this response.
	 */
	void onTileRS(TileInfo tile, InputStream tileData, long dataLen, int requestToken);

	/**
	 * Called when a tiling request has failed.
	 *
	 * @param errorCode the HTTP status code, or -1 if an exception occurred.
	 * @param description if errorCode is -1, the description of the failure.
	 * Otherwise, an empty string.
	 */
	void onTilingFailure(int errorCode, String description);

	/**
	 * Called when a tile request has failed.
	 *
	 * @param errorCode the HTTP status code, or -1 if an exception occurred.
	 * @param description if errorCode is -1, the description of the failure.
	 * Otherwise, an empty string.
	 */
	void onTileFailure(int errorCode, String description);
}
