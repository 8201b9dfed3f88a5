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
	 * @param ap The non-SSID AP and IP_GEO tiles we received.
	 * @param apWithSsid The SSID AP and IP_GEO tiles we received.
	 * @param firstChildIsApTag Whether the tag at the first child of the root node of the tiling
	 * response is "ap_tile_rs".
	 * @param cell The cell tiles we received.
	 */
	void onTilingRS(List<TileInfo> ap, List<TileInfo> apWithSsid, boolean firstChildIsApTag,
			List<TileInfo> cell);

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
