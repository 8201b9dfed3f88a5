package com.fenbetia.accelerator;

import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.HashMultiMap;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Location;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages downloading and caching of campaigns for a region that may change over time. The downloading happens in two phases: the initial
 * CampaignRQ/RS, and the following GeofenceRQs, one for each "sub-tile". The set of campaigns and tiles is stored in the local
 * {@link CampaignStore}.
 */

class Tiling
{
    // the receiver of events and outcomes that occur during downloads
    public interface Listener
    {
        // notification that the stored tiles have been modified
        void onTileModified();

        // notification that the main sub-tiles boundary has changed
        void onTileBoundaryChanged(S2LatLngRect boundary);

        // notification that a permanent error has occurred such as lack of authorization
        void onPermanentError(int error);

        // notification that a temporary error has occurred such as network being down
        void onDownloadError();

        // notification that the temporary error is over
        void onDownloadErrorResolved();
    }

    private final Logger _logger = Logger.getLogger(Tiling.class);

    // the listener that's notified of asynchronous outcomes during our tile downloads
    private final Listener _listener;

    private final AndroidEnvironment _environment;

    // the server or other object used to format requests and parse responses used by our tile downloads
    private final ServerProtocol _protocol;

    // the database of campaigns
    private final CampaignStore _store;

    // our access to some settings from our containing context
    private final Settings _settings;

    // the network client through which we execute tile downloads
    private final RESTClient _restClient = new RESTClient();

    // the connection used to send CampaignRQs
    private Connection _sendConnection;

    // the pending location used to find new tiles to download while a download is in progress
    HybridLocation _sendPendingLocation = null;

    // the connection used to download each sub-tile of the tile
    private Connection _downloadConnection;

    // true if we are running, which will cause us to continue to requery server for updated campaign set
    private boolean _running = false;

    // true if the current download has been interrupted in some way, which will cause flushing the download list
    private boolean _interrupted = false;

    // our list of sub-tiles we have yet to download
    private List<Collection<CampaignTile>> _downloadTileList;

    // the 9 sub-tiles that make up our "main" tile
    private List<String> _downloadMainTiles;

    // tracks which existing tiles we have in our tile table, which is based on which campaigns overlap those tiles
    private Map<String, List<String>> _downloadExistingTiles;

    // the ident of the main tile containing the last location passed in to sendCampaignRQ()
    private Long _mainTile = null;

    // a location at the center of _mainTile
    private final HybridLocation _center = new HybridLocation();

    // true if an error occurred requiring us to enter an error state
    private boolean _error;

    private final Map<RESTClient.Listener, Connection> _venueInfoConnections = new HashMap<RESTClient.Listener, Connection>();

    private interface VenueParser
    {
        List<VenueInfo> parse(byte[] responseBytes);
    }

    // take all the dependencies we'll need later; we won't do anything with these until we're started
    Tiling(Listener listener, AndroidEnvironment environment, ServerProtocol protocol, CampaignStore store, Settings settings)
    {
        _listener = listener;
        _environment = environment;
        _protocol = protocol;
        _store = store;
        _settings = settings;

        clearDownloadLists();
    }

    /**
     * Cancels every outstanding request and empties the pending sub-tile list. _running is left as
     * it is, so destroy() does not count as stop().
     */
    synchronized void destroy()
    {
        if (_sendConnection != null) {
            _sendConnection.cancel();
        }

        if (_downloadConnection != null) {
            _downloadConnection.cancel();
        }

        for (Connection connection : _venueInfoConnections.values()) {
            connection.cancel();
        }

        // empty lists in order to free their resources
        _downloadTileList.clear();
    }

    // start requesting tile updates
    synchronized void start()
    {
        _logger.debug("starting tiling");

        if (_running) {
            _logger.debug("already started");
            return;
        }

        // A restart drops any earlier error and main tile, so the next location always recomputes
        // the center and reports a new boundary.
        _error = false;
        _mainTile = null;

        // Listeners hear both events unconditionally, even if they never saw an error.
        _listener.onDownloadErrorResolved();
        _listener.onTileBoundaryChanged(S2LatLngRect.empty());

        _running = true;
    }

    // stop requesting tile updates; pending connections will still come back but won't do anything
    synchronized void stop()
    {
        _logger.debug("stopping tiling");

        if (!_running) {
            // we're already stopped
            _logger.debug("already stopped");
            return;
        }

        _running = false;

        // Only the geofence download is cancelled. An in-flight CampaignRQ still completes, and
        // because _running is false its response clears the lists and starts nothing.
        if (_downloadConnection != null) {
            _downloadConnection.cancel();
        }
        _sendPendingLocation = null;

        clearDownloadLists();
    }

    // throw away the tile cache and kick off a new download
    synchronized void refreshTiles(HybridLocation location)
    {
        _logger.debug("refreshing tiles");

        // wipe out tile tables and current download; we'll either initiate a new download or just leave ourselves in a safe default state
        _store.forceTileRefresh();
        // This makes an in-flight CampaignRS discard its tile results. sendCampaignRQ() resets the
        // flag only when no request is outstanding.
        _interrupted = true;
        _sendPendingLocation = null;
        clearDownloadLists();

        if (!location.isNull()) {
            sendCampaignRQ(location);
        }
        // note that if location was null, does not trigger startup, meaning the next call we get to updateLocation will be needed to
        // start things up again
    }

    // let this instance know the location is now at 'location', which may mean updating _center and sending a CampaignRQ
    synchronized void updateLocation(HybridLocation location)
    {
        sendCampaignRQ(location);
    }

    /**
     * The outcome always arrives through callback, never as a return value.
     */
    void fetchVenueInfo(List<Long> ids, Callback<AcceleratorClient.VenueInfoListener> callback)
    {
        fetchVenueInfo(_protocol.getVenueByIdRQ(_settings.getKey(), _settings.getUserId(), ids), "venue-by-id", new VenueParser() {
            public List<VenueInfo> parse(byte[] responseBytes)
            {
                return _protocol.parseVenueByIdRS(responseBytes);
            }
        }, callback);
    }

    void fetchVenueInfo(HybridLocation location, Callback<AcceleratorClient.VenueInfoListener> callback)
    {
        fetchVenueInfo(_protocol.getVenueByLocationRQ(_settings.getKey(), _settings.getUserId(), location, location.getHPE()),
                       "venue-by-location", new VenueParser() {
                           public List<VenueInfo> parse(byte[] responseBytes)
                           {
                               return _protocol.parseVenueByLocationRS(responseBytes);
                           }
                       }, callback);
    }

    /**
     * Builds no request itself; it sends the given bytes and routes the reply to parser and then
     * callback.
     */
    private synchronized void fetchVenueInfo(byte[] request, String requestName, final VenueParser parser,
                                             final Callback<AcceleratorClient.VenueInfoListener> callback)
    {
        final RESTClient.Listener listener = new RESTClient.Listener() {
            public void onRequestComplete(byte[] responseBytes, int responseCode)
            {
                _logger.debug("handling VenueRS");

                // The response arrives outside this method's lock, so the map is touched under the
                // same monitor that destroy() uses.
                synchronized (Tiling.this) {
                    _venueInfoConnections.remove(this);
                }

                onVenueRS(responseBytes, responseCode, parser, callback);
            }
        };

        Connection connection = _restClient.postData(request, requestName, true, _protocol.getContentType(), listener);

        // Only a still-active connection is tracked for cancellation in destroy().
        if (connection.isActive()) {
            _venueInfoConnections.put(listener, connection);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(_venueInfoConnections.size() + " venue requests in progress");
        }
    }

    // clear out our list of sub-tiles we have yet to download
    private void clearDownloadLists()
    {
        _logger.debug("clearing download lists");

        _downloadTileList = new LinkedList<Collection<CampaignTile>>();
        _downloadMainTiles = new LinkedList<String>();
        _downloadExistingTiles = new HashMap<String, List<String>>();
    }

    // given the new location, send a CampaignRQ
    private void sendCampaignRQ(HybridLocation location)
    {
        // get the ident of the smallest tile and then compute the range of tiles around the tile we were requested at
        long spatialID = GeoMath.tileIdFromLocation(location.getLatitude(), location.getLongitude(), SPATIAL_ID_LEVEL);
        // Callers hold the Tiling lock: every caller is synchronized or runs from a synchronized
        // handler.
        String ident = GeoMath.stringFromTileID(spatialID, SPATIAL_ID_LEVEL);

        if (_logger.isDebugEnabled()) {
            _logger.debug("checking if CampaignRQ is needed: " + ident + " " + location);
        }

        // record the spatial ident in the local db
        _store.logSpatialID(ident, location.getHPE(), location.getAge());

        // get the ident of the located tile
        long tileID = GeoMath.convertTileID(spatialID, SPATIAL_ID_LEVEL, MAIN_TILE_LEVEL);

        // The spatial ID is logged above even when stopped. A stopped instance only ever uploads
        // history; it never requests tiles or moves the center.
        if (!_running) {
            _logger.debug("tiling is not running");

            // even if we're not running, send up the history if it's over the limit.
            if (isSending() || isDownloading()) {
                _logger.debug("skipping since one is already in progress");
            } else if (isHistoryOverThreshold()) {
                // null tiles means a history-only CampaignRQ.
                postCampaignRQForTiles(null);
            } else {
                _logger.debug("skipping since history is not full");
            }
            return;
        }

        // clear out any error before we initiate more connections that may themselves produce an error
        clearError();

        // keep location values up to date regardless of what we may decide to do next
        updateCenterFromTile(tileID);

        // if a request is already in progress, allow that to finish and remember the location for later
        if (isSending() || isDownloading()) {
            _logger.debug("skipping since one is already in progress");
            // Only the latest deferred location is kept. checkPendingLocation() replays it after
            // the CampaignRS, or once the sub-tile list runs out.
            _sendPendingLocation = location;
            return;
        }

        // at this point there's no outstanding requests of either type
        _interrupted = false;

        // build the group of tiles around the main tile
        List<String> tiles = GeoMath.createGroupFromTile(tileID, MAIN_TILE_LEVEL, 1+calculateNumNeighbors(MAIN_TILE_LEVEL));

        // The group holds 1 + calculateNumNeighbors(2) = 25 tiles, a 5x5 square, and its first 9
        // are the main tiles.
        List<String> mainTiles = getMainTiles(tiles);

        // update access times to reflect the fact that the given tile group has been accessed
        if (!_store.updateAccessTime(location.getAge(), mainTiles)) {
            // A store failure or a missing refresh time raises the download error and sends
            // nothing.
            markSendError();
            return;
        }

        Long lastFetchTime = _store.fetchOldestRefreshTimeForTiles(mainTiles);

        if (lastFetchTime == null) {
            markSendError();
            return;
        }

        long secondsSinceThisTileWasFetched = Utils.timeNowSeconds() - lastFetchTime;

        // For example, a last fetch at 1,000 and a current time of 4,700 give 3,700, which is at
        // least 3600, so the whole 25-tile group is re-requested.
        if (secondsSinceThisTileWasFetched >= Config.TILE_FETCH_THRESHOLD) {
            // it's been a while since tile was fetched, refresh it regardless of anything else
            postCampaignRQForTiles(tiles);
        } else if (isHistoryOverThreshold()) {
            // with the corresponding tile within refresh threshold, we upload history only if that's above the limit
            postCampaignRQForTiles(null);
        } else if (_logger.isDebugEnabled()) {
            _logger.debug("not sending since last tile fetch was too recent (" + secondsSinceThisTileWasFetched
                          + " seconds ago) and history is not full");
        }
    }

    // check for a sub-tile and send a refresh to server on it if necessary
    private void sendGeofenceRQ()
    {
        // Sends at most one GeofenceRQ. onGeofenceRS() calls back in for the next one, so
        // sub-tiles download one at a time in list order. Caller holds the Tiling lock.
        _logger.debug("checking if GeofenceRQ is needed");

        Collection<CampaignTile> tileList;

        // take the next non-empty sub-tile from the download list
        while (true) {
            // Only an exhausted list hands over to a pending location; the early returns below
            // leave it waiting.
            if (_downloadTileList.size() <= 0) {
                _logger.debug("done downloading tiles");

                // a location that arrived during the download can now be handled
                checkPendingLocation();
                return;
            }

            // Pops the head. An empty collection is dropped and the loop moves on.
            tileList = _downloadTileList.iterator().next();

            _downloadTileList.remove(0);

            if (tileList.size() > 0) {
                break;
            }
        }

        // Every entry in one collection shares a tile ident, since they were grouped by it, so the
        // first stands for the whole sub-tile.
        CampaignTile tile = tileList.iterator().next();

        // ignore the size constraint for the main tiles
        if (!_downloadMainTiles.contains(tile.tileId)) {
            // A non-main sub-tile stops the chain once the stored size reaches 20000. The rest
            // stay queued until the next fill or clear replaces the list. A null size also stops
            // it, without raising an error.
            Integer downloadSize = _store.determineSizeOfTiles(_downloadExistingTiles);
 
            if (downloadSize == null) {
                return;
            } else if (downloadSize >= Config.MAX_TILING_SESSION_SIZE) {
                _logger.debug("skipping rest of tile downloads since session size is exceeded: " + downloadSize);
                return;
            }
        }

        String userId = _settings.getUserId();
        assert userId != null;

        byte[] data = _protocol.getGeofenceRQ(_settings.getKey(), userId, tileList);

        // The connection is kept so that isDownloading() sees this request and stop() can cancel
        // it.
        _downloadConnection = _restClient.postData(data, "geofence", false, _protocol.getContentType(), new RESTClient.Listener() {
            public void onRequestComplete(byte[] responseBytes, int responseCode)
            {
                onGeofenceRS(responseBytes, responseCode);
            }
        });
    }

    // handle the outcome of a CampaignRS; if our CampaignRQ specified the tiles parameter list, then those are the tiles we need to
    // query server for now
    private synchronized void onCampaignRS(final byte[] responseBytes, final int responseCode, final List<String> tiles,
                                           final int spatialHistoryCount, final int fenceHistoryCount)
    {
        // Runs for every outcome, including the helper's early returns, so history is always
        // purged and a deferred location is always replayed.
        onCampaignRSAux(responseBytes, responseCode, tiles, spatialHistoryCount, fenceHistoryCount);

        // purge old history entries
        _store.purgeHistoryOverTimeLimit(Config.HISTORY_TIME_LIMIT, Config.HISTORY_ENTRY_LIMIT);

        // If a pending campaign request location is set, now's the time to issue the new request.
        checkPendingLocation();
    }

    // some of the stuff extracted; unlike onCampaignRS, can just return without dealing with purging history normally done by that method.
    private void onCampaignRSAux(final byte[] responseBytes, final int responseCode, final List<String> tiles,
                                 final int spatialHistoryCount, final int fenceHistoryCount)
    {
        // tiles is null for a history-only request.
        final boolean isActualCampaignSend = tiles != null;

        _logger.debug("handling CampaignRS");

        // Unauthorized is reported as permanent for both kinds of request. History is not cleared,
        // so it goes up again on a later send.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            reportKeyError();
            return;
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (_logger.isWarnEnabled()) {
                _logger.warn("CampaignRQ failed: " + responseCode);
            }

            // mark a campaigns-specific error only if campaigns were requested
            if (isActualCampaignSend) {
                markSendError();
            }
            return;
        }

        CampaignInfoGroup tilesGroup = _protocol.parseCampaignRS(responseBytes);

        if (tilesGroup == null) {
            _logger.warn("error parsing CampaignRS");

            if (isActualCampaignSend) {
                markSendError();
            }
            return;
        }

        // remove processed entries from history entries
        _store.clearOldestHistoryWithLimit(spatialHistoryCount);
        // The limits are the counts taken when the request was built, so at most the entries that
        // went into it are cleared. Clearing happens only after a parsed OK response.
        _store.clearOldestFenceHistoryWithLimit(fenceHistoryCount);

        // leave now if history was all we were interested in
        if (!isActualCampaignSend) {
            _logger.debug("CampaignRS completed (for history only)");
            return;
        }

        // The check after filling also catches a stop: the fill can run while _running is false,
        // and its results are then thrown away.
        if (!_interrupted) {
            fillDownloadListWithCampaigns(tilesGroup, tiles);
        }

        if (_interrupted || !_running) {
            // forget about the downloads if we were interrupted or stopped
            clearDownloadLists();
        } else {
            // start the geofence downloads unless they're already in progress
            if (!isDownloading()) {
                sendGeofenceRQ();
            }
        }

        _logger.debug("CampaignRS completed (when tile needed)");
    }

    // handle the outcome of a GeofenceRS, in which we received campaigns; precondition is that we're still running
    private synchronized void onGeofenceRS(byte[] responseBytes, int responseCode)
    {
        assert _running;

        _logger.debug("handling GeofenceRS");

        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (_logger.isWarnEnabled()) {
                _logger.warn("GeofenceRQ failed: " + responseCode);
            }
            // A failed sub-tile still moves on to the next one below.
            markDownloadError();
        } else {
            CampaignGroup group = _protocol.parseGeofenceRS(responseBytes);

            if (group == null) {
                // we may get here if the server is giving us invalid XML for some reason
                _logger.warn("error parsing GeofenceRS");
                // An unparsable response counts as a failed sub-tile; the next one is still
                // requested below.
                markDownloadError();
            } else {
                // Only campaigns the store accepted count toward _downloadExistingTiles, and so
                // toward the 20000 size check.
                if (_store.addCampaigns(group, _downloadMainTiles)) {
                    // record which tiles now hold these campaigns
                    for (Campaign campaign : group.campaigns) {
                        for (Tile tile : campaign.tiles) {
                            CampaignStore.addTileIdent(tile.id, campaign.name, _downloadExistingTiles);
                        }
                    }

                    // signal that the store has new campaigns
                    _listener.onTileModified();
                }
            }
        }

        // see if there are other tiles we need to get
        sendGeofenceRQ();
    }

    /**
     * Each outcome reaches the callback exactly once, either as an error code or as the parsed
     * venues, always through callback.invoke().
     */
    private void onVenueRS(byte[] responseBytes, int responseCode, VenueParser parser,
                           final Callback<AcceleratorClient.VenueInfoListener> callback)
    {
        // 1000 is the same code onPermanentError gets for an unauthorized key. Other HTTP failures
        // and unparsable bodies share 1001.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            _logger.error("the key is unauthorized");
            reportVenueInfoError(AcceleratorStatusCodes.ERROR_UNAUTHORIZED, callback);
            return;
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (_logger.isWarnEnabled()) {
                _logger.warn("server is unavailable: " + responseCode);
            }
            reportVenueInfoError(AcceleratorStatusCodes.ERROR_SERVER_UNAVAILABLE, callback);
            return;
        }

        final List<VenueInfo> venues = parser.parse(responseBytes);

        if (venues == null) {
            _logger.warn("venue info is unavailable");
            reportVenueInfoError(AcceleratorStatusCodes.ERROR_SERVER_UNAVAILABLE, callback);
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("received Venue RS: " + venues);
        }

        callback.invoke(new Runnable() {
            public void run()
            {
                callback.listener.onVenueInfoFetched(venues);
            }
        });
    }

    // Create and post a campaign request packet. If tiles is not null, fetch the corresponding ads and subsequently submit geofence
    // requests for these tiles. If tiles is null, *ONLY* post up history contents.
    private void postCampaignRQForTiles(List<String> tiles)
    {
        if (tiles != null) {
            _logger.debug("posting CampaignRQ (when tile needed)");
        } else {
            _logger.debug("posting CampaignRQ (for history only)");
        }

        // the radius (in meters) of a circle enclosing the square of tiles around the center, plus one meter
        double radius;
        if (tiles != null) {
            // The side is 3 tiles: 3475.82 * sqrt(2) * 3 is about 14746.7, and adding 1 gives
            // about 14747.7 m. History-only requests send radius 0.
            radius = HALF_HEIGHT * Math.sqrt(2) * calculateNeighborSide(1);
            radius++;
        } else {
            radius = 0;
        }

        // load campaigns from the local db that we monitor via geofences
        Collection<String> monitoredCampaigns = _store.fetchMonitoredCampaigns();

        // A failed read aborts even a history-only request and raises the error.
        if (monitoredCampaigns == null) {
            markSendError();
            return;
        }

        // fetch the history lists from local db
        final History history = fetchHistory();

        // create and send CampaignRQ
        _logger.debug("sending CampaignRQ");

        // _center is whatever updateCenterFromTile() last set. While stopped it is not updated, so
        // it can differ from the location that triggered this send.
        byte[] data = _protocol.getCampaignRQ(_settings.getKey(), _settings.getUserId(),
                                              AdIdManager.getAdId(_environment, _settings), _center, radius, monitoredCampaigns,
                                              history.spatialHistory, history.fenceHistory);

        // this is for getting back campaign data so we can hydrate the tile store
        _sendConnection = _restClient.postData(data, "campaign", true, _protocol.getContentType(), new RESTClient.Listener() {
            public void onRequestComplete(byte[] responseBytes, int responseCode)
            {
                // The history sizes are captured at send time so the response clears only as many
                // entries as were sent.
                onCampaignRS(responseBytes, responseCode, tiles, history.spatialHistory.size(), history.fenceHistory.size());
            }
        });
    }

    /**
     * Caller holds the Tiling lock.
     */
    private void checkPendingLocation()
    {
        if (_sendPendingLocation == null) {
            // nope, nothing to send
            return;
        }

        _logger.debug("another CampaignRQ is pending");

        HybridLocation location = _sendPendingLocation;
        // Cleared before the call so sendCampaignRQ() can store a new pending location if a
        // request is still active.
        _sendPendingLocation = null;
        sendCampaignRQ(location);
    }

    // index the campaign tiles by tile ident
    static private Map<String, List<CampaignTile>> indexTilesById(CampaignInfoGroup group)
    {
        // Each tile ident maps to every CampaignTile carrying it. The HashMultiMap is returned
        // through the Map<String, List<CampaignTile>> type.
        HashMultiMap<String, CampaignTile> index = new HashMultiMap<String, CampaignTile>();

        for (CampaignTile tile : group.tiles) {
            index.add(tile.tileId, tile);
        }

        return index;
    }

    // analyze the contents of the CampaignRS so we can determine which campaigns and tiles are needed
    private void fillDownloadListWithCampaigns(CampaignInfoGroup group, List<String> tiles)
    {
        _logger.debug("filling download list");

        Map<String, List<CampaignTile>> tileIndex = indexTilesById(group);

        // the ordering here will determine which sub-tiles get processed first
        List<Collection<CampaignTile>> downloadTileList = new ArrayList<Collection<CampaignTile>>(tiles.size());
        List<String> emptyTiles = new LinkedList<String>();

        // Iterates in group order, so the 9 main tiles at the front download first and are exempt
        // from the size limit. A missing ident and an empty list both count as an empty tile.
        for (String tile : tiles) {
            Collection<CampaignTile> sub = tileIndex.get(tile);

            // if sub-tile not found, it came back empty
            if (sub != null && sub.size() > 0) {
                downloadTileList.add(sub);
            } else {
                emptyTiles.add(tile);
            }
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("empty tiles: " + emptyTiles);
        }

        // clear the empty tiles in the store
        boolean changedEmptyTileCount = (emptyTiles.size() > 0) && _store.clearEmptyTiles(emptyTiles);

        // now go through each tile and find out which one(s) we actually need to process
        Map<String, List<String>> downloadExistingTiles = new HashMap<String, List<String>>();

        // On failure the previous download lists stay in place and the error is raised. The empty
        // tiles have already been cleared from the store.
        if (!_store.checkForNeededTiles(downloadTileList, group.campaigns, downloadExistingTiles)) {
            markSendError();
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("tiles to download: " + downloadTileList);
        }

        // The fields change only after the store check has passed.
        _downloadTileList = downloadTileList;
        _downloadMainTiles = getMainTiles(tiles);
        _downloadExistingTiles = downloadExistingTiles;

        // When something is queued, onGeofenceRS() announces the change. Only an empty-tile
        // cleanup with nothing to download needs its own notice here.
        if (changedEmptyTileCount && downloadTileList.size() <= 0) {
            _listener.onTileModified();
        }
    }

    // update the main tile and the center location from the given tile ident
    private void updateCenterFromTile(long tileID)
    {
        // _mainTile is a Long, so equals() compares values. The null set by start() forces an
        // update.
        if (_mainTile != null && _mainTile.equals(tileID)) {
            // our tile has not changed so no need to update the center
            _logger.debug("center doesn't need update since tile is the same");
            return;
        }
        _mainTile = tileID;

        // compute the new center location based on our tile ident
        Location location = GeoMath.locationFromTileID(tileID, MAIN_TILE_LEVEL);

        // Adding HALF_DELTA, half of the 0.0625 degree tile width, moves from the tile's location
        // to its center. The reported boundary reaches 3 * HALF_DELTA = 0.09375 degrees each way
        // from the center, 0.1875 degrees per side.
        _center.setLatitude(location.getLatitude() + HALF_DELTA);
        _center.setLongitude(location.getLongitude() + HALF_DELTA);

        // report the new boundary around the tile
        _listener.onTileBoundaryChanged(new S2LatLngRect(S2LatLng.fromDegrees(_center.getLatitude() - HALF_DELTA * 3,
                                                                              _center.getLongitude() - HALF_DELTA * 3),
                                                         S2LatLng.fromDegrees(_center.getLatitude() + HALF_DELTA * 3,
                                                                              _center.getLongitude() + HALF_DELTA * 3)));
    }

    /**
     * A finished or cancelled connection counts as idle.
     */
    private boolean isSending()
    {
        return _sendConnection != null && _sendConnection.isActive();
    }

    private boolean isDownloading()
    {
        return _downloadConnection != null && _downloadConnection.isActive();
    }

    private void clearError()
    {
        // only bother to report the event if we thought we were in an error condition
        if (_error) {
            _error = false;
            _listener.onDownloadErrorResolved();
        }
    }

    /**
     * Reporting is edge-triggered: one onDownloadError per error spell, and one
     * onDownloadErrorResolved when the next CampaignRQ attempt clears it.
     */
    private void markSendError()
    {
        // only bother to report the error if we were not already in some error condition
        if (!_error) {
            _error = true;
            _listener.onDownloadError();
        }
    }

    // mark a GeofenceRQ error only if no CampaignRQ is in progress
    private void markDownloadError()
    {
        // An in-flight CampaignRQ will settle the error state on its own.
        if (!isSending()) {
            markSendError();
        }
    }

    /**
     * Returns a view, not a copy. tiles must hold at least 9 entries, or subList throws
     * IndexOutOfBoundsException.
     */
    private List<String> getMainTiles(List<String> tiles)
    {
        // the first 9 entries are the main tiles
        return tiles.subList(0, 9);
    }

    /**
     * A one-hour window, using the same count limit that fetchHistory() uses.
     */
    private boolean isHistoryOverThreshold()
    {
        long timePeriod = Config.HISTORY_TIME_THRESHOLD;
        int countLimit = Config.HISTORY_ENTRY_TRANSFER_LIMIT;
        return _store.isHistoryOverTimeThreshold(timePeriod, countLimit);
    }

    private History fetchHistory()
    {
        // load history entries, both spatial and geofencing in order to place them together with current request
        History history = _store.fetchHistory(Config.HISTORY_ENTRY_TRANSFER_LIMIT);

        // A failed read falls back to a new History so the request still goes out.
        if (history == null) {
            _logger.warn("failed to fetch history");
            history = new History();
        } else if (_logger.isDebugEnabled()) {
            _logger.debug("fetched " + history.spatialHistory.size() + " history entries and " + history.fenceHistory.size()
                          + " fence history entries");
        }

        return history;
    }

    private void reportKeyError()
    {
        _logger.error("the key is unauthorized");

        _listener.onPermanentError(AcceleratorStatusCodes.ERROR_UNAUTHORIZED);
    }

    // Calculate the dimension of the square of neighbors around, and taking into account, center, for the number of rings indicated by
    // 'requested'.
    private int calculateNeighborSide(int requested)
    {
        // For example, 1 ring gives 3 and 2 rings give 5.
        return 2 * requested + 1;
    }

    // Calculate the number of tiles around, not *including*, center, for the number of rings indicated by 'requested'.
    private int calculateNumNeighbors(int requested)
    {
        final int square = calculateNeighborSide(requested);
        // For example, 2 rings give 5 * 5 - 1 = 24 neighbors.
        return square * square - 1;
    }

    /**
     * Static so it captures no Tiling state. The error reaches the listener through the callback's
     * own dispatch.
     */
    private static void reportVenueInfoError(final int errorCode, final Callback<AcceleratorClient.VenueInfoListener> callback)
    {
        callback.invoke(new Runnable() {
            public void run()
            {
                callback.listener.onVenueInfoError(errorCode);
            }
        });
    }

    /**
     * Main tiles sit 6 levels above spatial IDs: MAIN_TILE_LEVEL = 8 - 6 = 2.
     */
    private static final int SPATIAL_ID_LEVEL = 8;
    /**
     * HALF_HEIGHT below equals EARTH_CIRCUMFERENCE / 360 * HALF_DELTA: 40041483.3 / 360 * 0.03125
     * is about 3475.82 m.
     */
    private static final int MAIN_TILE_LEVEL = SPATIAL_ID_LEVEL - 6;

    // approximate circumference of the earth, in meters
    private static final double EARTH_CIRCUMFERENCE = 4.004148332559407E07;

    // half of the width of a main tile, in degrees
    private static final double HALF_DELTA = 0.03125;

    // half the height of a main tile, in meters
    private static final double HALF_HEIGHT = 3475.8232053467073;

    private static final int NEIGHBOR_PADDING = 2;
}
