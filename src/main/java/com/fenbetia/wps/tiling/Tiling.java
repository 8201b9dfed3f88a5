package com.fenbetia.wps.tiling;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.connectivity.ConnectionInfo;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.power.PowerStatus;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.Predicate;
import com.fenbetia.wps.Protocol;
import com.fenbetia.wps.Scan;
import com.fenbetia.wps.TilingListener;
import com.fenbetia.wps.Tunables;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedAccessPoint;
import com.fenbetia.wps.local.LocatedCellTower;
import com.fenbetia.wps.local.PositioningFileCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class queries the server to download tiles
 * 
 */
public final class Tiling {
    /**
     * Constructor
     * 
     * @param authentication
     *     the server authentication information
     * @param params
     *     the tiling storage parameters
     * @param scans
     *     the scan cache
     */
    
    public Tiling(WPSAuthentication authentication, TilingParameters params, ScanCache scans) {
        _logger = Logger.getLogger(Tiling.class);
        
        if (authentication == null || params == null) {
            throw new IllegalArgumentException("(authentication, params) = (" + authentication +
                    "," + params + ")");
        }
        
        _scans = scans;
        
        final long maxDataSizeTotal = params.getMaxDataSizeTotal();
        final int maxOpenedFiles = Tunables.getMaxOpenedFiles();
        
        // All three collections start from the same total budget. The listeners below shrink the
        // AP and user AP budgets as other collections grow.
        _userApTiles = new TileCollection(authentication, false, maxDataSizeTotal, 1, 1);
        _apTiles = new TileCollection(authentication, maxDataSizeTotal, maxOpenedFiles - 1);
        _cellTiles = new TileCollection(authentication, true, Math
                .round(maxDataSizeTotal * Tunables.getCellTileSizeRatio()), maxOpenedFiles);
        
        // AP tiles get what user AP tiles leave, never below 1. For example, a total of 10 MB with
        // 3 MB of user AP tiles leaves 7 MB. A user size at or above the total leaves 1.
        _userApTiles.setListener(new TileCollection.ISizeChangeListener() {
            public void sizeChanged(long size) {
                _apTiles.setMaxDataSizeTotal(Math.max(maxDataSizeTotal - size, 1));
            }
        });
        
        // The chain is cell size, then user AP budget, then (through the listener above) AP
        // budget.
        _cellTiles.setListener(new TileCollection.ISizeChangeListener() {
            public void sizeChanged(long size) {
                _userApTiles.setMaxDataSizeTotal(Math.max(maxDataSizeTotal - size, 1));
            }
        });
        
        _listener = params.getListener();
        
        // first, find all the previously downloaded tiles in our tiling directory
        
        _path = params.getPath();
        
        // This must run after _path is read. It appends the trailing separator, and its result
        // decides whether each tile type can be downloaded at all.
        final Pair<Boolean, Boolean> pathConfigured = scanDirectory();
        
        // max sizes for tile download per session
        
        long maxDataSizePerSession = params.getMaxDataSizePerSession();
        
        if (maxDataSizePerSession > maxDataSizeTotal) {
            _logger.warn("maxDataSizePerSession " + maxDataSizePerSession +
                    " is greater than maxDataSizeTotal " + maxDataSizeTotal +
                    ", will be reduced to match");
            
            // The per-session size never exceeds the total size.
            maxDataSizePerSession = maxDataSizeTotal;
        }
        
        final long maxApSizePerSession = pathConfigured.first ? maxDataSizePerSession : 0;
        // For example, 1000 bytes per session with a ratio of 0.25 gives 250 for cell tiles. An
        // unusable path gives 0 for both types, which disables downloads below.
        final long maxCellSizePerSession = pathConfigured.second ? Math.round(maxDataSizePerSession *
                Tunables.getCellTileSizePerSessionRatio()) : 0;
        
        /*
         * Downloads are disabled once there is no tile path or max size per session is zero.
         */
        
        _apDownloadDisabled = maxApSizePerSession == 0;
        _cellDownloadDisabled = maxCellSizePerSession == 0;
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("tiling is " + (_apDownloadDisabled ? "disabled" : "enabled") +
                    " for ap, " + (_cellDownloadDisabled ? "disabled" : "enabled") +
                    " for cell");
        }
        
        // _tilingClientListener is an initialized field, so it is already non-null when the
        // constructor body runs.
        _tilingClient = new TilingClient(authentication, maxApSizePerSession, maxCellSizePerSession,
                _tilingClientListener);
        
        // Started here so the 40 s TILING_RQ_TIMEOUT in getAp counts from construction until the
        // first posted request.
        _tilingRQTimer = Timer.getInstance();
    }
    
    /**
     * @return true if a tiling session is in progress
     */
    
    public synchronized boolean isActive() {
        return _isRunning || isDownloading();
    }
    
    /**
     * Get a currently relevant tile
     * 
     * @param measurements
     *     the scan with the scanned Access Points and cell towers
     * @param userAps
     *     the list of Located User Access Points
     * @param cells
     *     the list of located cell towers
     * @param cellOnly
     *     LocationMode.CELL_ONLY
     * @param isNetworkRequestAllowed
     *     is a network request allowed at this time
     * @param cellTilesNeeded
     *     do we need cell tiles
     */
    
    public void get(Scan measurements, LocatedAPCollection userAps, List<LocatedCellTower> cells,
            boolean cellOnly, boolean isNetworkRequestAllowed, boolean cellTilesNeeded,
            boolean forceCellRq) {
        
        // Returning before the add keeps beacon-less scans out of the scan history.
        if (!measurements.hasBeacons()) {
            _logger.debug("no APs or cells scanned");
            return;
        }
        
        // Read without the monitor, so callers return at once instead of blocking while
        // searchAllTiles holds it. The scan is then not added to the history.
        if (!_isReady) {
            _logger.debug("tiling is not ready (deep search is in progress)");
            return;
        }
        
        synchronized (this) {
            // add this scan to our scan history
            _scans.add(measurements);
            
            // The last scan is what postTilingRQAux sends and what the null tile caches key on
            // when the response comes back.
            _lastScan = measurements;
            
            // A true result means a request is running or scheduled, so the history-size check is
            // skipped.
            if (cellOnly) {
                if (getCell(measurements, cells, isNetworkRequestAllowed, forceCellRq)) {
                    return;
                }
            } else {
                if (getAp(measurements, userAps, isNetworkRequestAllowed, cellTilesNeeded)) {
                    return;
                }
            }
            
            final int rqSize = Protocol.rqSize(_scans.getData(), false);
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("scan history size: " + (rqSize / 1024) + " KB");
            }
            
            // Reaching here means getCell or getAp found no running request, which
            // scheduleTilingRQ asserts. Both flags false asks only to upload the history.
            if (rqSize >= getFullRQSize()) {
                scheduleTilingRQ(false, false);
            } else if (rqSize >= getAlmostFullRQSize()) {
                // the history is almost full: send it if network requests are allowed, or if the
                // large RQ sizes are in use while connected to Wi-Fi
                if (isNetworkRequestAllowed
                        || (_rqSizes.equals(LARGE_RQ_SIZES) && _isWifiConnected)) {
                    scheduleTilingRQ(false, false);
                }
            }
        }
    }
    
    /**
     * Test if a tiling session is already in progress
     * 
     * @return true if a tiling session is already in progress, or false otherwise
     */
    
    private boolean isRunning() {
        if (_isRunning) {
            _logger.debug("another tiling session is already in progress");
            return true;
        }
        
        return false;
    }
    
    /**
     * Get a cell tile
     * 
     * @param scan
     *     the current scan
     * @param cells
     *     the list of located cell towers
     * @param isNetworkRequestAllowed
     *     is a network request allowed at this time
     * @param forceCellRq
     *     determines if we always make a cell-tile-only request if no cell tiles are found
     * @return true if a tile request is currently running or is scheduled to run as a result of this
     *     call
     */
    
    private synchronized boolean getCell(Scan scan, List<LocatedCellTower> cells,
            boolean isNetworkRequestAllowed, boolean forceCellRq) {
        if (scan.getCells().isEmpty()) {
            _logger.debug("no cells scanned");
            return isRunning();
        }
        
        // A pending request is dropped and re-decided from this scan unless AP tiles are also
        // wanted.
        if (!_needNewApTiles) {
            _isPending = false;
        }
        
        // try to find the best cell tile for our location
        
        final TileInfo foundMainTile = _cellTiles.get(scan.getCells(), cells);
        
        if (_logger.isDebugEnabled()) {
            _logger
                    .debug("most points were found in cell tile " +
                            (foundMainTile == null ? "unknown" : foundMainTile.getId()));
        }
        
        if (isRunning()) {
            return true;
        }
        
        // we can tell if we need to get a new tile set if we have
        // a) no tiles, or
        // b) the tile we got is only a fall-back tile (adjacentCellDelta != 0)
        // if we can get a new tile set, send a new tiling request
        
        if (_isCellDownloading && currentCellTileToDownload() < 2) {
            _logger.debug("the main cell tile hasn't been downloaded yet");
            
            return true;
        }
        
        // Reads the first located cell. Once a tile was found, the list must not be empty here. A
        // non-zero delta means only a fall-back cell matched.
        if (foundMainTile == null || cells.get(0).getAdjacentCellIdDelta() != 0) {
            _logger.debug("can't determine good location from the current cell tiles");
            
            if (isNetworkRequestAllowed) {
                scheduleTilingRQ(false, true, forceCellRq);
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Get an AP tile
     * 
     * @param scan
     *     the current scan
     * @param userAps
     *     the list of Located User Access Points
     * @param isNetworkRequestAllowed
     *     is a network request allowed at this time
     * @param cellTilesNeeded
     *     do we need cell tiles
     * @return true if a tile request is currently running or is scheduled to run as a result of this
     *     call
     */
    
    private synchronized boolean getAp(Scan scan, LocatedAPCollection userAps,
            boolean isNetworkRequestAllowed, boolean cellTilesNeeded) {
        if (scan.getAPs().isEmpty()) {
            _logger.debug("no APs scanned");
            
            return isRunning();
        }
        
        // A pending request is dropped and re-decided from this scan unless cell tiles are also
        // wanted.
        if (!_needNewCellTiles) {
            _isPending = false;
        }
        
        /*
         * If we aren't waiting for a tuning and we did not just receive a tuning,
         * let's try to find the best tile for our location. Otherwise, if there is no
         * intersection between the tuned scan and our current one, then the following
         * adjustment to the main tile will very likely return no tiles.
         */
        
        TileInfo foundMainTile = null;
        // Despite its name, this is true when there is no tuned scan, or the tuned scan shares no
        // AP with this one. For example, tuned {A, B} and current {B, C} intersect in 1, so the
        // lookup is skipped and foundMainTile stays null, which leads to a request below.
        final boolean gotTunedData =
                _tunedScan == null ||
                        Algorithms.getIntersectionSize(_tunedScan.getAPs(), scan.getAPs(),
                                HasMAC.COMPARATOR) <= 0;
        
        if (gotTunedData) {
            foundMainTile = locateAPs(scan.getAPs(), userAps, true);
        } else {
            _logger.debug("skipping tile lookup because haven't received tuned data yet");
        }
        
        if (isRunning()) {
            return true;
        }
        
        // we can tell if we need to get a new tile set if we have
        // a) no tiles, or
        // b) the tile we got is not in our set of recent tiles
        // if it's time for a new tile set, send a new tiling request
        
        _foundMainApTile = foundMainTile;
        
        // The count is the number of sets already taken off the list. Below 2 means the main set,
        // or the one right after it, is still in flight. For example, total 3 with 2 left gives 1.
        if (_isApDownloading && currentApTileToDownload() < 2) {
            _logger.debug("the main tile hasn't been downloaded yet");
            
            return true;
        }
        
        _movedOutOfMainTile = false;
        
        if (foundMainTile == null) {
            _movedOutOfMainTile = true;
            
            if (isNetworkRequestAllowed) {
                scheduleTilingRQ(true, cellTilesNeeded);
                
                return true;
            }
        } else if (!_mainTileSet.hasIntersecting(foundMainTile)) {
            _logger.debug("tile not found in main tile set: " + _mainTileSet);
            
            // Leaving an empty main set is not counted as moving out, since there was no main tile
            // to leave.
            _movedOutOfMainTile = !_mainTileSet.isEmpty();
            
            if (isNetworkRequestAllowed) {
                scheduleTilingRQ(true, cellTilesNeeded);
                
                return true;
            }
        } else {
            _mainTileSet.add(foundMainTile);
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("tile found in main tile set: " + _mainTileSet);
            }
            
            final int knownAPs = userAps.size();
            
            // The known-AP ratio is checked only after 40 s since the last posted request (or
            // since construction). scannedAPs is non-zero because the empty case returned above.
            // For example, 1 known of 6 scanned is 0.167 < 0.2, so a request is made.
            if (knownAPs != 0 && _tilingRQTimer.getElapsed() > TILING_RQ_TIMEOUT) {
                final int scannedAPs = scan.getAPs().size();
                final double knownAPsRatio = (double) knownAPs / scannedAPs;
                
                if (knownAPsRatio < KNOWN_APS_RATIO_THRESHOLD) {
                    _logger.debug("known APs ratio is less than threshold: " + knownAPsRatio +
                            " (" + knownAPs + "/" + scannedAPs + ") < " +
                            KNOWN_APS_RATIO_THRESHOLD);
                    
                    _movedOutOfMainTile = true;
                    
                    if (isNetworkRequestAllowed) {
                        scheduleTilingRQ(true, cellTilesNeeded);
                        
                        return true;
                    }
                }
            }
        }
        
        /*
         * We need to override the isNetworkRequestAllowed = false restriction if we have external
         * power and we're connected to Wi-Fi.
         */
        
        if (isPowerWifiRequestNeeded()) {
            _logger.debug("scheduling request because on Wi-Fi and external power");
            
            scheduleTilingRQ(true, cellTilesNeeded);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Locates APs passed as input
     * 
     * @param scan
     *     the list of scanned Access Points
     * @param userAps
     *     the list of Located User Access Points
     * @param checkRecentOnly
     *     should the locate method only return tiles that are in the recent tile list
     * @return The most likely tile
     */
    
    private TileInfo locateAPs(List<ScannedAccessPoint> scan, LocatedAPCollection userAps,
            boolean checkRecentOnly) {
        final boolean isDebugEnabled = _logger.isDebugEnabled();
        
        final TileInfo foundMainUserApTile = _userApTiles.get(scan, userAps, true, EnumSet
                .of(PositioningFileCollection.ApType.USER_AP));
        
        final TileInfo foundMainApTile = _apTiles.get(scan, userAps, true, EnumSet.of(
                PositioningFileCollection.ApType.AP, PositioningFileCollection.ApType.VENUE_AP));
        
        if (isDebugEnabled) {
            _logger.debug("most points were found in AP tile " +
                    (foundMainApTile == null ? "unknown" : foundMainApTile.getId())
                    + " and user AP tile " +
                    (foundMainUserApTile == null ? "unknown" : foundMainUserApTile.getId()));
        }
        
        // Without venue or user APs, the answer is simply the AP tile lookup, which may be null.
        if (userAps.getVenueAPs().isEmpty() && userAps.getUserAPs().isEmpty()) {
            if (foundMainApTile == null) {
                _logger.debug("main AP tile not found, and no venue or user APs to use");
                return null;
            }
            
            if (isDebugEnabled) {
                _logger.debug("main AP tile found: " + foundMainApTile +
                        ", without using venue or user APs");
            }
            
            return foundMainApTile;
        }
        
        // We know this list contains all the venue and user APs in userAps, and possibly some
        // others, given that the collection creates multiple containers where it groups different
        // types of tiles
        
        final int numAPsAllTypes = userAps.getVenueAPs().size() + userAps.getUserAPs().size() +
                userAps.getAPs().size();
        final List<LocatedAccessPoint> aps = new ArrayList<LocatedAccessPoint>(numAPsAllTypes);
        
        for (final Map.Entry<Integer, List<LocatedAccessPoint>> venueAP : userAps.getVenueAPs()
                .entrySet()) {
            aps.addAll(venueAP.getValue());
        }
        
        // Adding user APs and standard APs in case they are part of different tiles
        
        aps.addAll(userAps.getUserAPs());
        aps.addAll(userAps.getAPs());
        
        // Sorting by MAC puts the same AP from different groups side by side, so unique keeps one
        // of each and every AP is counted once.
        Collections.sort(aps, HasMAC.COMPARATOR);
        Algorithms.unique(aps, HasMAC.COMPARATOR);
        
        // Insertion order is kept. Collections.max replaces its candidate only on a strictly
        // greater count, so on a tie the tile counted first wins.
        final Map<TileInfo, Integer> numLocatedApsPerTile = new LinkedHashMap<TileInfo, Integer>();
        
        for (final LocatedAccessPoint ap : aps) {
            // Each located AP maps to a level-4 tile placeholder with version and size 0. It is
            // replaced by a held AP tile or a main-set tile when one intersects it.
            final String generatedTileId = toLevel4TileId(ap.getLatitude(), ap.getLongitude());
            final TileInfo generatedUserTile = TileInfo.forFilePath(generatedTileId, 0, 0,
                    TileInfo.Type.AP, true, "" /* placeHolder */);
            
            // We query the tile collection to try to find a type AP tile that contains this user AP
            
            final TileInfo apTile = _apTiles.findIntersectingTileOfSameType(generatedUserTile);
            
            /*
             * If we have the AP tile in the collection, then we use it, but if we don't then we
             * check in our main tiles. If we have the main tile where the user AP is located, then
             * we use it instead of the user tile we generated above.
             */
            
            final TileInfo intersecting = apTile == null ? _mainTileSet
                    .findIntersecting(generatedUserTile) : apTile;
            
            final TileInfo tileToCount = intersecting == null ? generatedUserTile : intersecting;
            final Integer count = numLocatedApsPerTile.get(tileToCount);
            
            numLocatedApsPerTile.put(tileToCount, count == null ? 1 : count + 1);
        }
        
        // This rests on at least one AP having been collected. Collections.max throws on an empty
        // collection.
        assert numLocatedApsPerTile.size() > 0;
        
        // We select the most likely tile as the tile with the highest amount of APs located in it
        
        final TileInfo max = Collections.max(numLocatedApsPerTile.entrySet(),
                new Comparator<Map.Entry<TileInfo, Integer>>() {
                    public int compare(Map.Entry<TileInfo, Integer> lhs,
                            Map.Entry<TileInfo, Integer> rhs) {
                        return lhs.getValue().compareTo(rhs.getValue());
                    }
                }).getKey();
        
        // If the most likely tile is a generated user tile, no main AP tile was found
        
        if (max.isUser()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("main AP tile not found, even though user tile " + max +
                        " was found");
            }
            
            return null;
        }
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("main AP tile found: " + max +
                    ", when venue or user APs were also used");
        }
        
        return max;
    }
    
    /**
     * Aborts the tiling client.
     * 
     * @throws InterruptedException
     *     if interrupted while aborting
     */
    
    public void shutdown() throws InterruptedException {
        // Called before taking the monitor, so listener callbacks that lock this object are not
        // held up while the abort runs.
        _tilingClient.abort();
        
        synchronized (this) {
            _movedOutOfMainTile = false;
        }
    }
    
    /**
     * Sends a TilingRQ if needed
     */
    
    public void postTilingRQ() {
        if (!_isReady) {
            _logger.debug("tiling is not ready in postTilingRQ (deep search is in progress)");
            
            return;
        }
        
        synchronized (this) {
            // Posting comes first. resumeDownloads then holds back while a request for new tiles
            // is running.
            postTilingRQAux();
            resumeDownloads();
        }
    }
    
    /**
     * Used to request tuned data to be sent along a tile request
     * 
     * @param scan
     *     the scan containing the APs for which data is requested
     */
    
    public synchronized void fetchTunedData(Scan scan) {
        _logger.debug("tuned data needs to be fetched");
        
        // Callers must pass a scan with at least one AP.
        assert !scan.getAPs().isEmpty();
        
        if (_apDownloadDisabled) {
            _logger.debug("not sending request to fetch tuned data because " +
                    "downloads are disabled");
            
            return;
        }
        
        if (_tunedScan == null) {
            _tunedScan = new Scan();
        }
        
        // Tuned APs accumulate across calls until the tuned tile arrives or is abandoned.
        _tunedScan = _tunedScan.merge(scan);
        // These iteration marks let onTilingRS and onTileRS tell apart responses and tiles
        // requested before this tuning from those requested after it.
        _tuningRqIteration = _rqIteration;
        _tuningTileIteration = _tileIteration;
        _tuningSaveFails = 0;
        
        // We fetched tuned data, the main tile has most likely changed: clearing the main tile set
        
        _mainTileSet.clear();
        _movedOutOfMainTile = false;
    }
    
    /**
     * Should be called when the power source changes
     * 
     * @param power
     *     the new power source
     */
    
    public synchronized void updatePowerSource(PowerStatus.Source power) {
        _externalPower = power == PowerStatus.Source.EXTERNAL;
        
        // With the timer gone, isPowerWifiRequestNeeded is true as soon as external power and
        // Wi-Fi are both back.
        if (!_externalPower && _powerWifiRQTimer != null) {
            _logger.debug("clearing periodic power-wifi request timer");
            
            _powerWifiRQTimer = null;
        }
    }
    
    /**
     * Updates the state of the wireless connectivity
     * 
     * @param state
     *     the connection state
     */
    
    public synchronized void updateConnectivity(Collection<ConnectionInfo> state) {
        _isWifiConnected = isWifiConnected(state);
    }
    
    /**
     * Should be called to resume tile downloads
     */
    
    public void restart() {
        if (!_isReady) {
            _logger.debug("not resuming since deep search is in progress");
            
            return;
        }
        
        synchronized (this) {
            _logger.debug("scheduling to resume tile downloads");
            
            // This only sets a flag. The resume happens in the next postTilingRQ.
            _resumeDownloads = true;
        }
    }
    
    /**
     * Test if a TilingRQ must be issued because the device is plugged to external power, connected to
     * Wi-Fi, and the elapsed time since we issued our latest TilingRQ exceeds the periodic TilingRQ
     * period for power-wifi requests
     * 
     * @return true if the criteria above are met
     */
    
    private boolean isPowerWifiRequestNeeded() {
        // A null timer means a request is due now.
        return _externalPower && _isWifiConnected && !_apDownloadDisabled &&
                (_powerWifiRQTimer == null ||
                _powerWifiRQTimer.getElapsed() >= Tunables.getExtPowerWifiTilingRQPeriod());
    }
    
    /**
     * Makes a TilingRQ. Once that has been done, we will start downloads.
     */
    
    private void postTilingRQAux() {
        // _isPending is set only by scheduleTilingRQ, which asserts !_isRunning, and it is cleared
        // before _isRunning is set. So a pending request never coexists with a running one.
        if (!_isPending) {
            _logger.debug("no TilingRQ pending");
            
            return; // nothing to do here
        }
        
        // The flags are cleared before any check, so every early return below drops the pending
        // request until scheduleTilingRQ is called again. They are restored only when a request is
        // actually posted.
        boolean origNeedNewApTiles = _needNewApTiles;
        boolean origNeedNewCellTiles = _needNewCellTiles;
        boolean origForceCellRq = _forceCellRq;
        
        _forceCellRq = false;
        _needNewCellTiles = false;
        _needNewApTiles = false;
        _isPending = false;
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("about to post TilingRQ " + "(ap tiles " +
                    (origNeedNewApTiles ? "on" : "off") + ", cell tiles " +
                    (origNeedNewCellTiles ? "on" : "off") + ")");
        }
        
        if (origNeedNewApTiles && _apDownloadDisabled) {
            _logger.debug("download of ap tiles is disabled");
            
            origNeedNewApTiles = false;
        }
        
        if (origNeedNewCellTiles && _cellDownloadDisabled) {
            _logger.debug("download of cell tiles is disabled");
            
            origNeedNewCellTiles = origForceCellRq = false;
        }
        
        final int rqSize = Protocol.rqSize(_scans.getData(), false);
        
        // only post a TilingRQ if we've filled our request
        
        if (rqSize < getAlmostFullRQSize()) {
            // _isPending should only be true when needNewApTiles or needNewCellTiles is true
            
            if (origNeedNewApTiles || origNeedNewCellTiles) {
                // Don't issue a RQ with APs that we have already asked for in the past.
                // Note that _lastScan.getAPs() is sorted with no duplicates
                
                assert Algorithms.isSorted(_lastScan.getAPs(), HasMAC.COMPARATOR);
                assert Algorithms.elementsAreUnique(_lastScan.getAPs(), HasMAC.COMPARATOR);
                
                boolean needNewApTiles = origNeedNewApTiles;
                boolean needNewCellTiles = origNeedNewCellTiles;
                
                if (needNewApTiles &&
                        _scans.getData().numAPs() + _lastScan.getAPs().size() <= 0) {
                    _logger.debug("no APs for TilingRQ");
                    needNewApTiles = false;
                }
                
                if (needNewCellTiles &&
                        _scans.getData().numCells() + _lastScan.getCells().size() <= 0) {
                    _logger.debug("no cells for TilingRQ");
                    needNewCellTiles = false;
                }
                
                if (!needNewApTiles && !needNewCellTiles) {
                    _logger.debug("no beacons for TilingRQ");
                    return;
                }
                
                // The server already answered this exact AP set with no tiles. The request is
                // repeated only when the power-Wi-Fi period is due, or when the tuned scan shares
                // APs with the last scan.
                if (needNewApTiles && !_lastScan.getAPs().isEmpty() &&
                        _nullApTileCache.contains(_lastScan.getAPs()) &&
                        !isPowerWifiRequestNeeded() &&
                        (_tunedScan == null ||
                                Algorithms.getIntersectionSize(_tunedScan.getAPs(),
                                        _lastScan.getAPs(), HasMAC.COMPARATOR) <= 0)) {
                    _logger.debug("server already returned no tiles for this set of aps");
                    
                    needNewApTiles = false;
                }
                
                if (needNewCellTiles && !_lastScan.getCells().isEmpty() &&
                        _nullCellTileCache.contains(_lastScan.getCells())) {
                    _logger.debug("server already returned no tiles for this set of cells");
                    
                    needNewCellTiles = false;
                }
                
                if (needNewApTiles || needNewCellTiles) {
                    /*
                     * If we need cell only, let's make sure we do not retry cell only requests that
                     * recently resulted in no tiles.
                     */

                    if (needNewCellTiles && !origForceCellRq &&
                            _numFailedCellOnlyRqAttempts > Tunables.getMaxFailedCellOnlyRqAttempts()) {
                        // The timer is set each time the counter grows in onTilingRS, so it is
                        // non-null whenever the counter is positive.
                        assert _lastFailedCellOnlyRqTimer != null;
                        
                        final long elapsed = _lastFailedCellOnlyRqTimer.getElapsed();
                        
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("last " + _numFailedCellOnlyRqAttempts +
                                    " cell-only TilingRQ's returned no tiles, " + elapsed +
                                    "ms elapsed since last attempt");
                        }
                        
                        if (elapsed < Tunables.getFailedCellOnlyRqTimeout()) {
                            _logger.debug("not posting cell-only TilingRQ");
                            
                            return;
                        } else {
                            // The timeout elapsed, we reset the counter to start new tests
                            
                            _logger
                                    .debug("too long elapsed since last attempt, will post new cell-only TilingRQ");
                            
                            _numFailedCellOnlyRqAttempts = 0;
                        }
                    }
                } else {
                    _logger.debug("no need to re-issue TilingRQ");
                    
                    return;
                }
            } else {
                _logger.debug("not posting TilingRQ because history is not full and download is disabled");
                
                return;
            }
        }
        
        assert !_isRunning;
        
        // save our state since we need to know what was in the last RQ when we get the response
        
        _isRunning = true;
        // onTilingRS reads these stored flags to learn what this request asked for. They carry
        // only the masking for disabled downloads, not the filtering done in the block above.
        _needNewApTiles = origNeedNewApTiles;
        _needNewCellTiles = origNeedNewCellTiles;
        
        // Include SSIDs only if the history with them fits in a TilingRQ.
        // NB: the last scan has already been added to the history
        
        final int rqSizeWithSsids = Protocol.rqSize(_scans.getData(), true);
        // SSIDs are sent only if the whole history including them fits within MAX_TILING_RQ_SIZE.
        // The snapshot predicate uses the same choice so sizes stay consistent.
        final boolean includeSsid = rqSizeWithSsids <= MAX_TILING_RQ_SIZE;
        
        // Kept only for AP requests, because mainTileMismatch recomputes the main tile from this
        // scan when the response arrives.
        _tilingRqScan = origNeedNewApTiles ? _lastScan : null;
        
        // The snapshot is full once the history no longer fits in a TilingRQ
        
        final Predicate<ScanHistory> isFull = new Predicate<ScanHistory>() {
            public boolean eval(ScanHistory history) {
                return Protocol.rqSize(history, includeSsid) > MAX_TILING_RQ_SIZE;
            }
        };
        
        if (!_tilingClient.postTilingRQ(_scans.snapshot(isFull), _lastScan, origNeedNewApTiles,
                origNeedNewCellTiles, includeSsid)) {
            _logger.debug("unable to post tiling request");
            
            // Rolls the scan cache snapshot back so the history sent here is offered again next
            // time, and returns to the default RQ sizes.
            handleFailure();
        } else {
            // This is the size actually sent. onTilingRS adds it to _totalTransmittedHistorySize.
            _currentTilingRQSize = Protocol.rqSize(_scans.getSnapshot(), includeSsid);
            
            ++_rqIteration;
            // The new timer restarts both the TILING_RQ_TIMEOUT wait in getAp and, through the
            // shared object below, the power-Wi-Fi period.
            _tilingRQTimer = Timer.getInstance();
            
            // We update the power-wifi TilingRQ timer only when the previous timer is active or when conditions to start it are met.
            
            if (origNeedNewApTiles &&
                    (_powerWifiRQTimer != null || (_externalPower && _isWifiConnected))) {
                _logger.debug("setting periodic power-wifi timer");
                
                _powerWifiRQTimer = _tilingRQTimer;
            }
        }
    }
    
    /**
     * Resumes tile downloads if requested by restart()
     */
    
    private void resumeDownloads() {
        if (!_resumeDownloads) {
            return;
        }
        
        _resumeDownloads = false;
        
        if (isDownloading()) {
            _logger.debug("not resuming since tile download already in progress");
            
            return;
        }
        
        if (_isRunning && (_needNewApTiles || _needNewCellTiles)) {
            _logger.debug("not resuming since tiling request for new tiles is in progress");
            
            return;
        }
        
        /*
         * Don't resume if the main tile of a pending tile set hasn't been downloaded.
         */
        
        if (_needNewApTiles &&
                (!_apTilesToDownload.isEmpty() && currentApTileToDownload() == 0)
                || _needNewCellTiles &&
                (!_cellTilesToDownload.isEmpty() && currentCellTileToDownload() == 0)) {
            _logger.debug("not resuming since main tile hasn't been downloaded");
            
            return;
        }
        
        _isApDownloading = !_apTilesToDownload.isEmpty();
        _isCellDownloading = !_cellTilesToDownload.isEmpty();
        
        _logger.debug("resuming tile downloads");
        
        downloadNextTile();
    }
    
    /**
     * Sets a flag to check later if we want to get new tiles or not
     * 
     * @param needNewApTiles
     *     are any of these new
     * @param needNewCellTiles
     *     are any of these new
     */
    
    private void scheduleTilingRQ(boolean needNewApTiles, boolean needNewCellTiles) {
        scheduleTilingRQ(needNewApTiles, needNewCellTiles, false);
    }
    
    /**
     * Sets a flag to check later if we want to get new tiles or not
     * 
     * @param needNewApTiles
     *     are any of these new
     * @param needNewCellTiles
     *     are any of these new
     * @param forceCellRq
     *     should we always make a cell-only request
     */
    
    private void scheduleTilingRQ(boolean needNewApTiles, boolean needNewCellTiles,
            boolean forceCellRq) {
        assert !_isRunning;
        
        _isPending = true;
        // The force flag and the need flags accumulate across calls until postTilingRQAux consumes
        // them.
        _forceCellRq |= forceCellRq;
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("scheduling TilingRQ " + "(ap tiles " +
                    (needNewApTiles ? "on" : "off") + ", cell tiles " +
                    (needNewCellTiles ? "on" : "off") + ")");
        }
        
        _needNewApTiles |= needNewApTiles;
        _needNewCellTiles |= needNewCellTiles;
    }
    
    /**
     * @param tile
     *     a tile
     * @return the collection from which the tile was taken
     */
    
    private TileCollection getTiles(TileInfo tile) {
        // Cell is tested first, so a cell tile flagged as user still maps to the cell collection.
        return tile.isCell() ? _cellTiles : tile.isUser() ? _userApTiles : _apTiles;
    }
    
    /**
     * Adds a cached tile to the cache
     * 
     * @param index
     *     the tile's index in the map
     * @param tile
     *     the tile
     */
    
    private void addTile(int index, TileInfo tile) {
        getTiles(tile).add(index, tile);
    }
    
    /**
     * Adds a list of cached tiles to the cache
     * 
     * @param tilesIterable
     *     a list of tiles
     * @param tileType
     *     the type of tiles to open
     */
    
    private void addTiles(Iterable<TileInfo> tilesIterable, Predicate<TileInfo> tileType) {
        // Each call numbers only the tiles its predicate accepts, starting at 0, in the version
        // order sorted by scanDirectory.
        int index = 0;
        
        for (final TileInfo tile : Algorithms.iterateIf(tilesIterable, tileType)) {
            addTile(index, tile);
            ++index;
        }
    }
    
    /**
     * Scans the tiling directory for available tiles
     * 
     * @return a pair telling whether AP tiles and cell tiles can be downloaded
     */
    
    private Pair<Boolean, Boolean> scanDirectory() {
        Pair<Boolean, Boolean> result = Pair.create(false, false);
        
        // Without a path, both flags are false and both per-session sizes become 0.
        if (_path == null || _path.length() == 0) {
            // we always need a path
            
            return result;
        }

        if (!_path.endsWith(File.separator)) {
        	_path += File.separator;
        }
        
        final File dir = new File(_path);
        
        if (!dir.isDirectory()) {
            _logger.error(dir + " is not a directory");
            return result;
        }
        
        // Cell tiles are usable only with a positive cell size ratio.
        final boolean cellEnabled = Tunables.getCellTileSizeRatio() > 0.;
        
        result = Pair.create(true, cellEnabled);
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("looking for existing tiles in " + dir + "...");
        }
        
        final File[] files = dir.listFiles();
        
        // listFiles returns null on an I/O error. Downloads stay enabled, but no cached tiles are
        // loaded.
        if (files == null) {
            if (_logger.isErrorEnabled()) {
                _logger.error("failed to enumerate files in " + dir);
            }
            
            return result;
        }
        
        final List<TileInfo> tiles = new ArrayList<TileInfo>();
        
        for (final File f : files) {
            if (f.getName().endsWith(TILE_EXTENSION)) {
                final TileInfo tile = TileInfo.forFilePath(f);
                
                // A null TileInfo is skipped.
                if (tile != null) {
                    if (!f.isFile()) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("tile " + f + " is not a file?!");
                        }
                    } else {
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("found tile " + f);
                        }
                        
                        tiles.add(tile);
                    }
                }
            }
        }
        
        Collections.sort(tiles, TileInfo.VERSION_COMPARATOR);
        
        final Predicate<TileInfo> user = new Predicate<TileInfo>() {
            public boolean eval(TileInfo tile) {
                return tile.isUser();
            }
        };
        
        final Predicate<TileInfo> cell = new Predicate<TileInfo>() {
            public boolean eval(TileInfo tile) {
                return tile.isCell();
            }
        };
        
        // User AP tiles, AP tiles and cell tiles are each added in their own pass, so each
        // collection gets indices starting at 0.
        addTiles(tiles, Algorithms.And.apply(Algorithms.Not.apply(cell), user)); // user AP tiles
        addTiles(tiles, Algorithms.And.apply(Algorithms.Not.apply(cell), Algorithms.Not.apply(user))); // AP tiles
        
        // and finally go to cell towers if enabled
        
        if (cellEnabled) {
            addTiles(tiles, cell);
        }
        
        return result;
    }
    
    /**
     * Attempts to download the next tile from the list
     */
    
    private synchronized void downloadNextTile() {
        // The loop runs past skipped tiles. It ends when one tile request is sent, or when both
        // types have stopped downloading.
        while (isDownloading()) {
            final Pair<TileInfo, Integer> next = getNextTileToDownload();
            final TileInfo tile = next.first;
            
            // tileNum comes from a non-negative count plus one, so it is never 0 and its sign can
            // carry the laddered flag.
            assert next.second != 0;
            
            final boolean callListener = next.second >= 0;
            
            // we thought we were done -- tell our user
            
            final int currentTile = Math.abs(next.second) - 1;
            
            // A null tile means that type's list ran out. The callback gets (n, n) with n the
            // number of sets taken. For example, 3 sets give tileNum 4, so the callback is (3, 3).
            if (tile == null) {
                _logger.debug("finished downloading last tile");
                
                if (_listener != null) {
                    _listener.tilingCallback(currentTile, currentTile);
                }
                
                continue;
            }
            
            final int totalTiles = totalTilesToDownload(tile);
            final TileInfo intersectingTile = getTiles(tile).findIntersectingTileOfSameType(tile);
            
            if (intersectingTile != null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("tile intersecting " + currentTile + "(" + tile +
                            ") already in cache, " + intersectingTile);
                }
                
                // don't fetch the tuned data if the needed user tile is already present
                
                if (_tunedScan != null && _rqIteration > _tuningRqIteration && currentTile == 0 &&
                        isUserAp(tile)) {
                    if (intersectingTile.getVersion() >= tile.getVersion() &&
                            intersectingTile.superset(tile)) {
                        _logger.debug("cancelling fetch of tuned data because needed user tile is already present");
                        
                        _tunedScan = null;
                    }
                }
                
                /*
                 * Here we download the main tile if it is a user tile and a tuning is pending.
                 */
                
                if (_tunedScan != null && currentTile == 0 && isUserAp(tile)) {
                    _logger.debug("downloading main user tile since a tuning occurred");
                }
                /*
                 * If the new tile is a superset of the intersecting tile then we download it, but
                 * we replace the current tile only once the download is complete.
                 */
                
                else if (tile.contains(intersectingTile)) {
                    _logger.debug("downloading tile since it is larger than existing one");
                }
                /*
                 * If the new tile is newer than the existing tile and any of the conditions below
                 * are true, then we replace the tile with a new one if it is available:
                 * 
                 * 1- The tile we are trying to download is the main tile and is newer than the one
                 * currently in the cache
                 * 
                 * 2- We have access to external power and Wi-Fi connectivity
                 */
                
                else if (tile.getVersion() > intersectingTile.getVersion() &&
                        (currentTile == 0 || (_isWifiConnected && _externalPower))) {
                    if (currentTile == 0) {
                        _logger.debug("downloading main tile since it is newer than existing one");
                    } else {
                        _logger
                                .debug("downloading tile since it is newer while on Wi-Fi and external power");
                    }
                }
                /*
                 * Otherwise only download the tile if it is at least OLD_TILE_THRESHOLD newer than
                 * the existing tile.
                 */
                else if (tile.getVersion() - intersectingTile.getVersion() < OLD_TILE_THRESHOLD) {
                    _logger.debug("skipping download of tile");
                    continue;
                } else {
                    _logger.debug("downloading tile since it is much newer than existing one");
                }
            }
            
            // empty tiles don't do any good for us
            
            if (tile.getSize() <= 0) {
                _logger.debug("skipping download of empty tile");
                continue;
            }
            
            // tell our user about the tile
            
            if (_listener != null && callListener) {
                assert currentTile < totalTiles;
                
                final WPSContinuation rc = _listener.tilingCallback(currentTile, totalTiles);
                
                if (_logger.isDebugEnabled()) {
                    _logger
                            .debug("WPS_TilingCallback returned " +
                                    (rc == WPSContinuation.WPS_CONTINUE ? "WPS_CONTINUE"
                                            : (rc == WPSContinuation.WPS_STOP ? "WPS_STOP"
                                            : "unknown value")) + " for tile " +
                                    (currentTile + 1) + " (" + tile + ")");
                }
                
                if (rc != WPSContinuation.WPS_CONTINUE) {
                    // Only this type stops. The tile is put back so a later resume starts from it.
                    stopDownloading(tile);
                    putBackNextTileToDownload(tile, currentTile);
                    continue;
                }
            }
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("downloading " + tileTypeName(tile) + " tile " + (currentTile + 1) +
                        "/" + totalTiles + " (" + tile + ")...");
            }
            
            // A true result means the request was sent. onTileRS or onTileFailure calls
            // downloadNextTile again, so only one tile request is outstanding at a time.
            if (!_tilingClient.getTileRQ(tile, currentTile)) {
                _logger.error("couldn't download tile " + (currentTile + 1) + "/" +
                        totalTiles + " (" + tile + ")...");
            } else {
                ++_tileIteration;
                
                return;
            }
            
            // we're not going to send any more requests, so clean up
            
            stopDownloading(tile);
        }
        
        _logger.debug("no more tiles to download");
    }
    
    /**
     * Saves a tile to the file system
     * 
     * @param out
     *     file output stream where to write the tile
     * @param data
     *     the tile body
     * @return the number of bytes written
     * @throws IOException
     */
    
    private static long saveTile(FileOutputStream out, InputStream data) throws IOException {
        final byte[] buf = new byte[1024];
        int len;
        
        long datasize = 0;
        
        // Write errors are wrapped so onTileRS can count them as save failures, apart from read
        // errors on the response stream.
        while ((len = data.read(buf)) != -1) {
            try {
                out.write(buf, 0, len);
                datasize += len;
            } catch (IOException e) {
                throw new IOWriteException(e);
            }
        }
        
        // A new FileOutputStream on the file truncates it, so the channel size should equal the
        // bytes written in this call.
        final long filesize = out.getChannel().size();
        
        if (filesize != datasize) {
            throw new IOException("error saving tile: " + filesize + " != " + datasize);
        }
        
        return filesize;
    }
    
    /**
     * Produces a tile pathname
     * 
     * @param tile
     *     a tile's info
     * @return the tile pathname
     */
    
    private String getTilePath(TileInfo tile) {
        // This relies on scanDirectory having made _path end with the separator.
        return _path + tile + TILE_EXTENSION;
    }
    
    /**
     * Checks if tiles are too big to download and removes them in that case
     * 
     * @param tilesLists
     *     list of tiles to download, by tile type
     * @return the list of tiles which we can download
     */
    
    private List<List<TileInfo>> createTilesToDownload(
            Map<TileInfo.Type, List<TileInfo>> tilesLists) {
        final List<List<TileInfo>> tilesToDownload =
                new ArrayList<List<TileInfo>>(tilesLists.keySet().size());
        
        for (final List<TileInfo> currentList : tilesLists.values()) {
            tilesToDownload.add(createTilesToDownload(currentList));
        }
        
        return tilesToDownload;
    }
    
    /**
     * Checks if tiles are too big to download and removes them in that case
     * 
     * @param newTiles
     *     list of tiles to download
     * @return the list of tiles which we can download
     */
    
    private List<TileInfo> createTilesToDownload(List<TileInfo> newTiles) {
        final List<TileInfo> tilesToDownload = new LinkedList<TileInfo>();
        
        for (final TileInfo tile : newTiles) {
            final long maxSize = getTiles(tile).getMaxTileSize();
            
            // An oversized tile is dropped unless it is the first one. The main tile is always
            // kept, with only a warning.
            if (tile.getSize() > maxSize) {
                if (!tilesToDownload.isEmpty()) {
                    if (_logger.isWarnEnabled()) {
                        _logger.warn("skipping download of tile " + tile + " (" + tile.getSize()
                                + "B) since it is too big (" + maxSize + "B max)");
                    }
                    
                    continue;
                } else {
                    if (_logger.isWarnEnabled()) {
                        _logger.warn("main tile " + tile + " (" + tile.getSize()
                                + "B) is bigger than max size (" + maxSize + "B)");
                    }
                }
            }
            
            tilesToDownload.add(tile);
        }
        
        return tilesToDownload;
    }
    
    /**
     * @return true if a tile download is currently in progress
     */
    
    private boolean isDownloading() {
        return _isApDownloading || _isCellDownloading;
    }
    
    /**
     * @return the index of the AP tile we are presently downloading
     */
    
    private int currentApTileToDownload() {
        return _totalApTilesToDownload - _apTilesToDownload.size();
    }
    
    /**
     * @return the index of the cell tile we are presently downloading
     */
    
    private int currentCellTileToDownload() {
        return _totalCellTilesToDownload - _cellTilesToDownload.size();
    }
    
    /**
     * @param tile
     *     a tile
     * @return the total number of laddered tiles to be downloaded of the same type as provided tile
     */
    
    private int totalTilesToDownload(TileInfo tile) {
        return tile.isCell() ? _totalCellTilesToDownload : _totalApTilesToDownload;
    }
    
    /**
     * @param tile
     *     a tile
     */
    
    private void stopDownloading(TileInfo tile) {
        if (tile.isCell()) {
            _isCellDownloading = false;
        } else {
            _isApDownloading = false;
        }
    }
    
    /**
     * Returns the next tile that needs to be downloaded
     * 
     * @return a pair consisting of the tile info and the tile index
     */
    
    private Pair<TileInfo, Integer> getNextTileToDownload() {
        assert isDownloading();
        
        // prefer the tile type that is still downloading and has the fewest tiles downloaded
        
        final boolean useCells =
                ComparablePair.create(!_isApDownloading, currentApTileToDownload()).compareTo(
                        ComparablePair.create(!_isCellDownloading, currentCellTileToDownload())) > 0;
        
        List<List<TileInfo>> list;
        int tileNum;
        
        if (useCells) {
            list = _cellTilesToDownload;
            tileNum = currentCellTileToDownload();
        } else {
            list = _apTilesToDownload;
            tileNum = currentApTileToDownload();
        }
        
        // we're downloading the next tile in the list
        
        ++tileNum;
        
        // if the list is empty then don't return any tiles
        
        if (list.isEmpty()) {
            // we're done downloading tiles
            
            if (useCells) {
                // Clearing the flag is what ends the downloadNextTile loop for this type.
                _isCellDownloading = false;
            } else {
                _isApDownloading = false;
            }
            
            // return a null pointer with positive index
            // to signal the user that we've finished all the tiles.
            
            return Pair.create(null, tileNum);
        }
        
        // Take from the list the next tile of the current set. If it is a laddered tile
        // then tileNum will be considered negative.
        
        final List<TileInfo> entry = list.get(0);
        // Each set is used front to back by nulling out the slots it has handed out, so the slot
        // after the last null is the next one to hand out. For example, [null, null, T] gives
        // index 2.
        final int index = entry.lastIndexOf(null) + 1;
        
        assert index < entry.size();
        
        // set returns the tile it replaces.
        final TileInfo tile = entry.set(index, null);
        
        // if this is the 2nd or later tile in the set, then we need to signal
        // that the user should ignore this one
        
        if (index > 0) {
            tileNum = -tileNum;
        }
        
        // now, if this was the last tile in the set we need to remove this set
        
        if (index >= entry.size() - 1) {
            list.remove(0);
        }
        
        return Pair.create(tile, tileNum);
    }
    
    /**
     * Put back in the next tiles to download in case we've been told to stop
     * 
     * @param tile
     *     the tile that was being downloaded
     * @param tileNum
     *     the tile number
     */
    
    private void putBackNextTileToDownload(TileInfo tile, int tileNum) {
        List<List<TileInfo>> list;
        
        int newTileNum;
        
        if (tile.isCell()) {
            list = _cellTilesToDownload;
            newTileNum = currentCellTileToDownload();
        } else {
            list = _apTilesToDownload;
            newTileNum = currentApTileToDownload();
        }
        
        // if this isn't the next tile in our download list, then we must
        // therefore have chosen the other tile type and so we should move
        // this tile to a new list
        
        if (tileNum < newTileNum) {
            list.add(0, Arrays.asList(new TileInfo[] { tile }));
        } else {
            // otherwise, add it to the next laddered tile
            
            final List<TileInfo> entry = list.get(0);
            // The set is still at the front and was used front to back, so the last null slot is
            // where the stopped tile came from. For example, [null, null, T3] takes back T2 at
            // index 1.
            final int index = entry.lastIndexOf(null);
            
            assert index >= 0;
            
            entry.set(index, tile);
        }
    }
    
    /**
     * Merges a list of tile lists (by tile type) into a single list of list, each containing the
     * index i element of each tile list if available.
     * 
     * @param tilesLists
     *     the tile lists to merge
     * @return a list of list containing the input tiles
     */
    
    private List<List<TileInfo>> mergeLists(List<List<TileInfo>> tilesLists) {
        // Set i holds the i-th tile of each input list, in input order, so the order of the inputs
        // decides which tile leads each set. For example, [U0, U1] and [A0] give [[U0, A0], [U1]].
        final List<List<TileInfo>> result = new LinkedList<List<TileInfo>>();
        int i = 0;
        
        while (true) {
            final List<TileInfo> entry = new ArrayList<TileInfo>(1);
            
            for (final List<TileInfo> tilesList : tilesLists) {
                if (i < tilesList.size()) {
                    entry.add(tilesList.get(i));
                }
            }
            
            if (entry.isEmpty()) {
                break;
            }
            
            result.add(entry);
            ++i;
        }
        
        return result;
    }
    
    /**
     * Splits the tile list in multiple lists, each containing only one tile type, and only a limited
     * amount of tiles.
     * 
     * @param tilesList
     *     The tile list to be split
     * @param maxTiles
     *     The maximum number of tiles of each type
     * @return a map containing a list per tile type
     */
    
    private Map<TileInfo.Type, List<TileInfo>> splitTileList(List<TileInfo> tilesList, int maxTiles) {
        final Map<TileInfo.Type, List<TileInfo>> tilesLists =
                new LinkedHashMap<TileInfo.Type, List<TileInfo>>();
        
        // Keeps the first maxTiles tiles of each type. Types are ordered by first appearance.
        for (final TileInfo tile : tilesList) {
            if (!tilesLists.containsKey(tile.getType())) {
                tilesLists.put(tile.getType(), new LinkedList<TileInfo>());
            }
            
            if (tilesLists.get(tile.getType()).size() < maxTiles) {
                tilesLists.get(tile.getType()).add(tile);
            }
        }
        
        return tilesLists;
    }
    
    /**
     * Handles a tiling request failure
     */
    
    private void handleFailure() {
        _logger.debug("handling failure");
        assert _isRunning;
        
        _needNewCellTiles = false;
        _needNewApTiles = false;
        _isRunning = false;
        
        // Rolling back keeps the unsent history for the next request.
        _scans.rollbackSnapshot();
        
        // A failure always returns to the default sizes and restarts the count toward
        // LARGE_TILING_RQ_HISTORY_THRESHOLD.
        resetRQSizeLimits();
    }
    
    /**
     * Open intersecting tiles
     * 
     * @param newTiles List of tiles, either AP, userAP, or cell
     */
    
    private void openIntersectingTiles(List<List<TileInfo>> newTiles) {
        // The index counts sets, not tiles, so every cached tile intersecting a tile of set i is
        // registered under i while the new tiles download.
        int currentTile = 0;
        
        for (final List<TileInfo> tilesList : newTiles) {
            for (final TileInfo tile : tilesList) {
                final TileCollection existingTiles = getTiles(tile);
                final TileInfo intersectingTile =
                        existingTiles.findIntersectingTileOfSameType(tile);
                
                if (intersectingTile != null) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("opening tile " + currentTile +
                                " already in cache (" + intersectingTile + ") intersecting (" +
                                tile + ")");
                    }
                    
                    existingTiles.add(currentTile, intersectingTile);
                }
            }
            
            currentTile++;
        }
    }
    
    /**
     * Searches all APs in the tiles for the best tile
     * 
     * @param aps List of APs to search
     */
    
    private void searchAllTiles(List<ScannedAccessPoint> aps) {
        // While false, get, postTilingRQ and restart return at once. This runs under the monitor
        // taken in onTilingFailure.
        _isReady = false;
        
        final Timer timer = Timer.getInstance();
        final TileInfo foundMainTile = locateAPs(aps, new LocatedAPCollection(), false);
        
        if (foundMainTile != null) {
            if (_mainTileSet.add(foundMainTile) > 0) {
                mainTileChanged();
            }
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("added " + foundMainTile.getId() + " to main tile set: " +
                        _mainTileSet);
            }
            
            _movedOutOfMainTile = false;
        } else {
            _logger.debug("no aps found");
        }
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("deep search took " + timer.getElapsed() + "ms");
        }
        
        _isReady = true;
    }
    
    /**
     * Attempts to locate the tile returned by the server in the case where the main ap tile is
     * different from what we calculated
     * 
     * @param newMainTile
     *     the tile returned by the server
     */
    
    private void mainTileMismatch(TileInfo newMainTile) {
        if (_tilingRqScan == null) {
            _logger.error("the scan that was sent for this TilingRQ is null");
            return;
        }
        
        final TileInfo ourCalculatedMainTile =
                locateAPs(_tilingRqScan.getAPs(), new LocatedAPCollection(), true);
        
        if (ourCalculatedMainTile == null) {
            _logger.debug("no main tile calculated for the scan sent with this TilingRQ");
            return;
        }
        
        if (ourCalculatedMainTile.intersect(newMainTile)) {
            return; // everything ok
        }
        
        if (_logger.isDebugEnabled()) {
            _logger.debug("we expected the main tile to be: " + ourCalculatedMainTile);
        }
        
        // If the server's main tile is already held at an equal or newer version and covers it,
        // adding our expected tile too lets getAp find it in the main set instead of requesting
        // again.
        final TileInfo existingMainTileMatch =
                _apTiles.findIntersectingTileOfSameType(newMainTile);
        
        // we already have the main tile we got from the server! just add the one we expected also
        
        if (existingMainTileMatch != null &&
                existingMainTileMatch.getVersion() >= newMainTile.getVersion() &&
                existingMainTileMatch.superset(newMainTile)) {
            _mainTileSet.add(ourCalculatedMainTile);
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("we already have the main tile, also add expected main tile " +
                        ourCalculatedMainTile + " to main tile set");
            }
        } else {
            if (_logger.isDebugEnabled()) {
                _logger
                        .debug("we do not have the latest main tile, not adding " + ourCalculatedMainTile);
            }
        }
    }
    
    /**
     * Main tile has changed
     */
    
    private void mainTileChanged() {
        // already in synchronized block in callers
        
        if (_numFailedCellOnlyRqAttempts > 0) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("main ap tile changed, resetting failed cell rq counter from " +
                        _numFailedCellOnlyRqAttempts + " to 0");
            }
            
            // Any main AP tile change allows cell-only requests again without waiting.
            _numFailedCellOnlyRqAttempts = 0;
        }
    }
    
    /**
     * Check for Wi-Fi connectivity
     * 
     * @param state A collection of connection info
     * @return True if there is Wi-Fi connectivity
     */
    
    private static boolean isWifiConnected(Collection<ConnectionInfo> state) {
        for (final ConnectionInfo e : state) {
            // A wired connection counts as Wi-Fi here. An empty collection gives false.
            if (e.getState() == ConnectionInfo.State.CONNECTED &&
                    (e.getType() == ConnectionInfo.Type.WIRELESS ||
                    e.getType() == ConnectionInfo.Type.WIRED)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @param tile
     *     a tile
     * @return a name describing the tile type
     */
    
    private static String tileTypeName(TileInfo tile) {
        return (tile.isUser() ? "user " : "") + tile.getType();
    }
    
    /**
     * Handles the responses and failures reported by the tiling client
     */
    
    private final TilingClientListener _tilingClientListener = new TilingClientListener() {
        public void onTilingRS(List<TileInfo> aps, List<TileInfo> userAps, boolean userApsFirst,
                List<TileInfo> cells) {
            if (_logger.isDebugEnabled()) {
                _logger
                        .debug("location server returned " +
                                (aps.size() + userAps.size() + cells.size()) + " tiles (" +
                                aps.size() + " ap, " + userAps.size() + " user ap, " + cells.size()
                                + " cell)");
            }
            
            synchronized (Tiling.this) {
                /*
                 * Here we prioritize the user AP tile if a tuning is pending. This will load the
                 * user tiles in favor of the other types (main AP and cell).
                 */
                
                userApsFirst |= _tunedScan != null;
                
                assert _isRunning;
                
                final boolean needNewApTiles = _needNewApTiles;
                final boolean needNewCellTiles = _needNewCellTiles;
                
                // Flags are captured and cleared first, so new requests can be scheduled while
                // this response is processed.
                _isRunning = _needNewApTiles = _needNewCellTiles = _forceCellRq = false;
                
                // The AP set is remembered only when the server returned no AP tiles for an AP
                // request.
                if (needNewApTiles && !_lastScan.getAPs().isEmpty() && aps.isEmpty()) {
                    assert userAps.isEmpty();
                    
                    _logger.debug("adding entry to null ap tile cache");
                    
                    _nullApTileCache.add(_lastScan.getAPs());
                }
                
                // A first cell tile with size 0 counts as no cell tiles.
                if (needNewCellTiles && !_lastScan.getCells().isEmpty() && isEmpty(cells)) {
                    _logger.debug("adding entry to null cell tile cache");
                    
                    _nullCellTileCache.add(_lastScan.getCells());
                    
                    // Only cell-only requests count toward the throttle in postTilingRQAux.
                    if (!needNewApTiles) {
                        ++_numFailedCellOnlyRqAttempts;
                        _lastFailedCellOnlyRqTimer = Timer.getInstance();
                        
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("last " + _numFailedCellOnlyRqAttempts +
                                    " cell-only " + "TilingRQ's returned no tiles");
                        }
                    }
                }
                
                _totalTransmittedHistorySize += _currentTilingRQSize;
                
                // A negative threshold disables the switch. For example, with a threshold of
                // 100000, two requests of 60000 reach 120000 and switch to the large sizes.
                if (LARGE_TILING_RQ_HISTORY_THRESHOLD >= 0 &&
                        _totalTransmittedHistorySize >= LARGE_TILING_RQ_HISTORY_THRESHOLD &&
                        !_rqSizes.equals(LARGE_RQ_SIZES)) {
                    _rqSizes = LARGE_RQ_SIZES;
                    
                    _logger.debug("increasing RQ sizes to (" + _rqSizes + ")");
                }
                
                // the request was successful, so we can clear the snapshot
                // so we build a new set of requests
                
                _scans.clearSnapshot();
                
                /*
                 * Add the main tile returned by the server to the main tile set, and check it
                 * against the main tile we calculated.
                 */
                
                if (needNewApTiles && !aps.isEmpty()) {
                    assert aps.get(0).getSize() > 0 || !isEmpty(userAps);
                    
                    // The first AP tile returned is taken as the server's main tile.
                    final TileInfo newMainTile = aps.get(0);
                    
                    /*
                     * If the tile was requested before the current tuning, we don't add it to our
                     * main tile set, since it may be stale.
                     */
                    if (_tunedScan != null && _rqIteration <= _tuningRqIteration) {
                        if (_logger.isDebugEnabled()) {
                            _logger
                                    .debug("not adding " + newMainTile +
                                            " to main tile set since it was requested before this tuning");
                        }
                    } else {
                        /*
                         * Only add the new main tile if it does not intersect the other tiles.
                         */
                        
                        if (!_mainTileSet.hasIntersecting(newMainTile)) {
                            mainTileChanged();
                            
                            _mainTileSet.add(newMainTile);
                            
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("added " + newMainTile + " to main tile set: " +
                                        _mainTileSet);
                            }
                        } else {
                            if (_logger.isDebugEnabled()) {
                                _logger
                                        .debug("not adding " + newMainTile +
                                                " to main tile set since it has intersecting tiles: " +
                                                _mainTileSet);
                            }
                        }
                        
                        if (_foundMainApTile != null && !_foundMainApTile.intersect(newMainTile)) {
                            _logger.debug("the returned main tile does not match " + _foundMainApTile +
                                    " that we calculated");
                            
                            mainTileMismatch(newMainTile);
                        }
                    }
                }
                
                if (needNewCellTiles && !cells.isEmpty()) {
                    _numFailedCellOnlyRqAttempts = 0;
                }
                
                // Captured before the lists are replaced. A running download continues with the
                // new lists through its own callbacks.
                final boolean wasDownloading = isDownloading();
                
                // Lists are also replaced when a download of that type is running and the response
                // has tiles for it.
                if (needNewApTiles ||
                        (_isApDownloading && (!aps.isEmpty() || !userAps.isEmpty()))) {
                    _apTilesToDownload =
                            mergeLists(Arrays.asList(createTilesToDownload(userApsFirst ? userAps
                                    : aps), createTilesToDownload(!userApsFirst ? userAps : aps)));
                    
                    // The total counts sets, which is what the current-tile counts are measured
                    // against.
                    _totalApTilesToDownload = _apTilesToDownload.size();
                    
                    openIntersectingTiles(_apTilesToDownload);
                    
                    _isApDownloading = !_apTilesToDownload.isEmpty();
                }
                
                if (needNewCellTiles ||
                        (_isCellDownloading && !cells.isEmpty())) {
                    _cellTilesToDownload =
                            mergeLists(createTilesToDownload(splitTileList(cells, Tunables
                                    .getMaxNumCellTilesPerTypePerSession())));
                    
                    _totalCellTilesToDownload = _cellTilesToDownload.size();
                    
                    openIntersectingTiles(_cellTilesToDownload);
                    
                    _isCellDownloading = !_cellTilesToDownload.isEmpty();
                }
                
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_totalApTilesToDownload + " ap, " + _totalCellTilesToDownload +
                            " cell tiles to download");
                }
                
                // if a download was already in progress, it continues on its own
                
                if (wasDownloading) {
                    return;
                }
                
                if (isDownloading()) {
                    downloadNextTile();
                } else {
                    _logger.debug("invoking tiling callback when no tiles received");
                    
                    if (_listener != null) {
                        // Tells the listener there is nothing to download.
                        _listener.tilingCallback(0, 0);
                    }
                }
            }
        }
        
        public void onTileRS(TileInfo tile, InputStream in, long contentLength, int tileNum) {
            _logger.debug("received TileRS");
            
            // The file is written outside the monitor. An existing file of the same name is
            // overwritten.
            final File f = new File(getTilePath(tile));
            
            long tileSize = 0;
            
            FileOutputStream out = null;
            
            boolean success = false;
            boolean saveFailure = false;
            
            try {
                out = new FileOutputStream(f);
                
                tileSize = saveTile(out, in);
                
                /*
                 * Only a positive Content-Length is checked against the saved size.
                 */
                
                if (tileSize != contentLength && contentLength > 0) {
                    _logger.error("tile size [" + tileSize + "] doesn't match Content-Length [" +
                            contentLength + "]");
                } else {
                    success = true;
                    
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("tile " + tile + " is downloaded and successfully saved as " +
                                f);
                    }
                }
            } catch (IOWriteException e) {
                saveFailure = true;
                
                _logger.error("failed to save tile " + tile, e);
            } catch (IOException e) {
                _logger.error("error when saving tile " + tile, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        _logger.error("couldn't close file output stream", e);
                    }
                }
            }
            
            synchronized (Tiling.this) {
                if (success) {
                    final TileInfo newTile = TileInfo.forFilePath(f, tileSize);
                    
                    addTile(tileNum, newTile);
                } else if (f.exists() && !f.delete()) {
                    _logger.error("couldn't remove partially loaded file " + f);
                }
                
                // _tileIteration grows with each tile request sent, so only tiles requested after
                // fetchTunedData count toward completing or abandoning the tuning.
                if (_tunedScan != null && _tileIteration > _tuningTileIteration &&
                        isUserAp(tile)) {
                    if (success) {
                        _logger.debug("fetch of tuned data complete");
                        
                        _tunedScan = null;
                    } else if (saveFailure) {
                        ++_tuningSaveFails;
                        
                        /*
                         * This is to avoid download of tons of user tiles in case persisting
                         * on the filesystem constantly fails.
                         */
                        
                        if (_tuningSaveFails >= 3) {
                            _logger.debug("cancelling fetch of tuned data because of too many " +
                                    "failed attempts to write the tile");
                            
                            _tunedScan = null;
                        }
                    }
                }
            }
            
            downloadNextTile();
        }
        
        public void onTilingFailure(int error, String desc) {
            _logger.error("TilingClient fired tiling failure (" + error + ") " + desc);
            
            synchronized (Tiling.this) {
                handleFailure();
                
                // If we moved out of our main tile set and we are not contributing tuned APs,
                // which already force tiling requests, then let's recalculate our location
                
                if (_movedOutOfMainTile && (_tunedScan == null ||
                        Algorithms.getIntersectionSize(_tunedScan.getAPs(), _lastScan.getAPs(),
                                HasMAC.COMPARATOR) <= 0)) {
                    _logger.debug("moved out of main tile, looking up last scan in all tiles");
                    
                    // We run this method on a synchronized block to avoid making a copy of the APs.
                    
                    searchAllTiles(_lastScan.getAPs());
                }
            }
        }
        
        public void onTileFailure(int error, String desc) {
            _logger.error("TilingClient fired tile download failure (" + error + ") " + desc);
            
            // The failed tile is not retried. The next one is attempted.
            downloadNextTile();
        }
    };
    
    /**
     * A special IOException subclass for signaling file save failures
     */
    
    private static class IOWriteException extends IOException {
        /**
         * Constructs an IOWriteException
         *
         * @param e
         *     the exception that caused this exception
         */
        
        IOWriteException(IOException e) {
            super(e.getMessage());
        }
    }
    
    /**
     * @param tiles
     *     a list of tiles
     * @return true if the list is empty or its first tile is empty
     */
    
    private static boolean isEmpty(List<TileInfo> tiles) {
        // A list whose first tile has size 0 or less is treated as empty.
        return tiles.isEmpty() || tiles.get(0).getSize() <= 0;
    }
    
    /**
     * @param tile
     *     a tile
     * @return true if this tile is an AP user tile
     */
    
    private static boolean isUserAp(TileInfo tile) {
        // Cell tiles flagged as user are not user AP tiles.
        return !tile.isCell() && tile.isUser();
    }
    
    static String toLevel4TileId(double latitude, double longitude) {
        final long tileId = GeoMath.tileIdFromLocation(latitude, longitude, 4);
        
        return GeoMath.stringFromTileID(tileId, 4);
    }
    
    private int getAlmostFullRQSize() {
        return _rqSizes.first;
    }
    
    private int getFullRQSize() {
        return _rqSizes.second;
    }
    
    private void resetRQSizeLimits() {
        if (!_rqSizes.equals(DEFAULT_RQ_SIZES)) {
            _totalTransmittedHistorySize = 0;
            _rqSizes = DEFAULT_RQ_SIZES;
            
            _logger.debug("decreasing RQ sizes to (" + _rqSizes + ")");
        }
    }
    
    // Constants
    
    private static final Pair<Integer, Integer> DEFAULT_RQ_SIZES = Tunables.getDefaultTilingRQSizes();
    private static final Pair<Integer, Integer> LARGE_RQ_SIZES = Tunables.getLargeTilingRQSizes();
    private static final int LARGE_TILING_RQ_HISTORY_THRESHOLD = Tunables.getLargeTilingRQHistoryThreshold();
    private static final int MAX_TILING_RQ_SIZE = Tunables.getMaxTilingRQSize();
    
    private static final long ONE_HOUR = 3600; // seconds
    private static final long ONE_WEEK = 7 * 24 * ONE_HOUR; // seconds
    
    private static final long OLD_TILE_THRESHOLD = 1166400L; // seconds
    /**
     * 1000 times ONE_WEEK in seconds gives 604,800,000 ms, which is one week.
     */
    private static final long NULL_TILE_CACHE_THRESHOLD = 1000 * ONE_WEEK; // ms
    
    private static final double KNOWN_APS_RATIO_THRESHOLD = 0.2;
    /**
     * 40 s.
     */
    private static final long TILING_RQ_TIMEOUT = 40 * 1000; // ms
    
    private static final String TILE_EXTENSION = ".dat";
    
    private final Logger _logger; // our logger, initialized in constructor
    
    // the tiling client
    
    private final TilingClient _tilingClient;
    
    // our collections
    
    private final TileCollection _apTiles;
    private final TileCollection _userApTiles;
    private final TileCollection _cellTiles;
    
    private final NullTileCache<ScannedAccessPoint> _nullApTileCache =
            new NullTileCache<ScannedAccessPoint>(NULL_TILE_CACHE_THRESHOLD, HasMAC.COMPARATOR);
    
    private final NullTileCache<ScannedCellTower> _nullCellTileCache =
            new NullTileCache<ScannedCellTower>(NULL_TILE_CACHE_THRESHOLD,
                    ScannedCellTower.CELL_COMPARATOR);
    
    private int _numFailedCellOnlyRqAttempts = 0;
    private Timer _lastFailedCellOnlyRqTimer;
    
    // the history of scans that have been seen and the queue of new scans
    
    private final ScanCache _scans;
    
    private Scan _lastScan = null;
    
    private long _currentTilingRQSize;
    private long _totalTransmittedHistorySize;
    
    /**
     * first is the almost-full size and second is the full size of the history, in the units
     * Protocol.rqSize returns.
     */
    private Pair<Integer, Integer> _rqSizes = DEFAULT_RQ_SIZES;
    
    private TileInfo _foundMainApTile;
    private Scan _tilingRqScan;
    
    // our file system path
    
    private String _path = null;
    
    // our user's listener
    
    private final TilingListener _listener;
    
    // are we running a request or download? if there's a pending request, we need to know
    // what our pending request is for.
    
    private boolean _isRunning = false;
    private boolean _isApDownloading = false;
    private boolean _isCellDownloading = false;
    private boolean _isPending = false;
    private boolean _needNewApTiles = false;
    private boolean _needNewCellTiles = false;
    private boolean _forceCellRq = false;
    private boolean _resumeDownloads = false;
    
    // the list of tiles to download
    
    private List<List<TileInfo>> _apTilesToDownload = Collections.emptyList();
    private List<List<TileInfo>> _cellTilesToDownload = Collections.emptyList();
    
    private int _totalApTilesToDownload = 0;
    private int _totalCellTilesToDownload = 0;
    
    // Timers
    
    private Timer _tilingRQTimer;
    private Timer _powerWifiRQTimer;
    
    // whether tile downloads are disabled
    
    private final boolean _apDownloadDisabled;
    private final boolean _cellDownloadDisabled;
    
    /**
     * Volatile because it is read without the monitor.
     */
    private volatile boolean _isReady = true;
    private boolean _movedOutOfMainTile = false;
    private final RecentTileSet _mainTileSet = new RecentTileSet(Tunables.getMaxMainTileSetSize());
    
    private boolean _externalPower = false;
    private boolean _isWifiConnected = false;
    
    private Scan _tunedScan = null;
    private int _tuningSaveFails = 0;
    private int _tuningRqIteration = 0;
    private int _tuningTileIteration = 0;
    private int _rqIteration = 0;
    private int _tileIteration = 0;
}
