package com.fenbetia.accelerator;

import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteConstants;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.almworks.sqlite4java.SQLiteStatement;
import com.google.common.geometry.S2;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.geofencing.WktPolygonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * represents the store of campaigns
 */
class CampaignStore {
    /**
     * if true, then the geofence MBR tables will not be updated
     */
    private static final boolean disableFenceMBRs = true;

    /**
     * a special value for campaign name that indicates that all campaigns are monitored
     */
    private static final String ALL_CAMPAIGN_NAME = "";

    /**
     * in-memory database name for history
     */
    private static final String DB_HISTORY = "A";

    /**
     * history table name
     */
    private static final String TABLE_HISTORY = "A";

    /**
     * spatial id column name
     */
    private static final String COLUMN_SPATIAL_ID = "a";

    /**
     * hpe column name
     */
    private static final String COLUMN_HPE = "b";

    /**
     * timestamp column in the history table
     */
    private static final String COLUMN_TIMESTAMP = "c";

    /**
     * fence history table
     */
    private static final String TABLE_FENCE_HISTORY = "B";

    /**
     * campaign name column in the fence history table
     */
    private static final String COLUMN_CAMPAIGN_NAME = "a";

    /**
     * fence id column in the fence history table
     */
    private static final String COLUMN_FENCE_ID = "b";

    /**
     * enter time column in the fence history table
     */
    private static final String COLUMN_TIME_IN = "c";

    /**
     * exit time column in the fence history table
     */
    private static final String COLUMN_TIME_OUT = "d";

    /**
     * the name of the index on the fence history table
     */
    private static final String INDEX_FENCE_HISTORY = TABLE_FENCE_HISTORY + "Index1";

    /**
     * current database schema version
     */
    private static final int SCHEMA_VERSION = 3;

    /**
     * max visits to store
     */
    private static final int RECENT_VISITS_LIMIT = 100;

    /**
     * max time limit for purged visit data in seconds; currently 30 days
     */
    private static final int RECENT_VISITS_TIME_LIMIT = 60 * 60 * 24 * 30;

    // SQLite expressions

    /**
     * SQLite expression for the current time
     */
    private static final String DATETIME_NOW = "datetime('now')";

    /**
     * SQLite expression for the unix epoch time
     */
    private static final String DATETIME_EPOCH = datetime(0L);

    private final Logger _logger = Logger.getLogger(getClass());

    /**
     * the database connection; non null only within the executing job
     */
    private SQLiteConnection _db;

    /**
     * the job queue
     */
    private SQLiteQueue _queue;

    /**
     * creates a CampaignStore
     * @param file full path to the database
     * @param tempDir directory to save temporary files
     * @param libFile full path to the GeoSQLite extension library file
     */
    CampaignStore(File file, File tempDir, File libFile) {
        try {
            if (_logger.isDebugEnabled()) {
                _logger.debug("sqlite4java " + SQLite.getLibraryVersion() + " " +
                              "SQLite " + SQLite.getSQLiteVersion() + " " +
                              SQLite.getSQLiteCompileOptions());
            }
        } catch (SQLiteException ex) {
            _logger.error("error retrieving library info", ex);
            // Returning here leaves _queue null, so every later call yields null or false.
            return;
        }
        _queue = new NoReincarnationQueue(file);
        _queue.start();
        // Any failed step closes the store, which again leaves _queue null.
        if (!configure(libFile, tempDir) ||
            !initTables() ||
            !createInMemoryTables()) {
            _logger.error("couldn't initialize database");
            close();
        }
    }

    /**
     * closes the database
     */
    void close() {
        if (_queue != null) {
            // stop(true) lets jobs already queued finish; join waits for the thread to end.
            _queue.stop(true);
            try {
                _queue.join();
            } catch (InterruptedException ex) {
                _logger.warn("interrupted while closing");
            }
            _queue = null;
        }
    }

    /**
     * checks to see if the campaign name is invalid
     * @param name the campaign name to check
     * @return true if this campaign name is invalid
     */
    boolean isInvalidCampaign(final String name) {
        // The all-campaigns marker is reserved, so it cannot name a single campaign.
        if (name == null || name.equals(ALL_CAMPAIGN_NAME)) {
            if (_logger.isErrorEnabled()) {
                _logger.error("an illegal value was specified for the campaign name: " + name);
            }
            return true;
        }
        return false;
    }

    /**
     * adds a tile identifier to the given map used for selecting collections of tiles to retain
     * @param id tile id
     * @param campaign currently monitored campaign
     * @param tiles map of the tiles that are being actively monitored
     */
    static void addTileIdent(final String id,
                             final String campaign,
                             final Map<String, List<String>> tiles) {
        // Creates the campaign's list on first use. Duplicate ids are kept.
        List<String> ids = tiles.get(campaign);
        if (ids == null) {
            ids = new ArrayList<String>();
            tiles.put(campaign, ids);
        }
        ids.add(id);
    }

    /**
     * clears all data
     * @return true if data successfully cleared 
     */
    boolean clear() {
        _logger.debug("clearing data");
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                deleteMonitoredCampaigns();
                deleteTiles();
                cleanTriggeredFences();
                cleanCampaigns();
                deleteHistory();
                return true;
            }
        });
    }

    /**
     * adds campaigns to the store
     * @param group a collection of campaigns to be added
     * @param trustedTileIDs a list of tile ids that are blessed to be updated
     * @return true if tiles successfully added
     */
    boolean addCampaigns(final CampaignGroup group,
                         final List<String> trustedTileIDs) {
        _logger.debug("adding campaigns");
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                addCampaignsAux(group, trustedTileIDs);
                return true;
            }
        });
    }

    /**
     * Fetches and triggers fences with an ID
     * @param fenceID fence to trigger
     * @param time time of the trigger
     * @return A collection of CampaignVenue objects that were triggered
     */
    Collection<CampaignVenue> triggerFencesWithId(final long fenceID,
                                                  final Timer time) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("triggering fences with id: " + fenceID);
        }
        // The trigger time becomes the enter time in both TriggeredFences and CampaignVisits,
        // which lets untriggering find the visit by it.
        final long timeSec = Utils.secondsFromEpoch(time);
        final Collection<CampaignVenue> fences = new ArrayList<CampaignVenue>();
        // All steps share one transaction. Failure returns null, unlike the empty collection
        // returned when no untriggered fence of a monitored campaign matched.
        if (!exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                fetchUntriggeredFencesWithId(fenceID, timeSec, fences);
                triggerFences(fences);
                // Visits are written before the purges, so the new enters count toward the
                // 100-entry cap and the oldest visits are dropped.
                updateRecentVisitsForEnterFences(fences);
                purgeRecentCampaignVisitsOverEntryLimit();
                purgeRecentCampaignVisitsOverTimeLimitAux();
                return true;
            }
        })) {
            return null;
        }
        return fences;
    }

    /**
     * Fetches and untriggers fences with an ID
     * @param fenceID fence to untrigger
     * @param time time of the untrigger
     * @return A collection of CampaignVenue objects that were untriggered
     */
    Collection<CampaignVenue> untriggerFencesWithId(final long fenceID,
                                                    final Timer time) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("untriggering fences with id: " + fenceID);
        }
        final long timeSec = Utils.secondsFromEpoch(time);
        final Collection<CampaignVenue> fences = new ArrayList<CampaignVenue>();
        if (!exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                final Collection<Long> enterTimes = new ArrayList<Long>();
                // enterTimes is filled in step with fences. The two are walked in parallel later,
                // so their order must match.
                fetchTriggeredFencesWithId(fenceID, timeSec, fences, enterTimes);
                untriggerFences(fences);
                updateRecentVisitsForExitFences(fences, enterTimes);
                purgeRecentCampaignVisitsOverTimeLimitAux();
                // Fence history is written last. A logging failure stops that loop but does not
                // fail the transaction, because logFence catches the error.
                logExitFences(fences, enterTimes);
                return true;
            }
        })) {
            return null;
        }
        return fences;
    }

    /**
     * Fetches the closest fences to the location
     * @param loc location to use
     * @param fenceLimit number of non-triggerable fences
     * @param queryLimit total number of fences to return
     * @return closest fences
     */
    List<Fence> fetchClosestFencesToLocation(final Location loc,
                                             final int fenceLimit,
                                             final int queryLimit) {
        _logger.debug("fetching closest fences to location");
        final List<String> trustedTileIDs = createTileGroupForLocation(loc);
        return query(new Job<List<Fence>>() {
            @Override protected List<Fence> job() throws SQLiteException {
                // dist is the distance to the centroid minus the bounding radius, so it is zero or
                // negative inside the circle. A fence is returned only if it is not yet triggered
                // for the same campaign, its campaign is monitored (or the all-campaigns row is
                // present), and it lies in the tile group around the location. geodistance comes
                // from the extension loaded in configure.
                final SQLiteStatement st = _db.prepare
                    ("SELECT DISTINCT f.fenceID,                f.region,                f.centroidLatitude AS lat,                f.centroidLongitude AS lon,                f.boundingCircleRadius AS radius,                geodistance(f.centroidLatitude,                            f.centroidLongitude, ?, ?)                    - f.boundingCircleRadius AS dist      FROM Fences f      JOIN FencesTiles ft     USING (fenceID)      JOIN CampaignTiles ct        ON ft.campaignTileID = ct.id      JOIN Campaigns c        ON ct.campaignID = c.id LEFT JOIN TriggeredFences tr        ON tr.fenceID = f.fenceID       AND tr.campaignID = ct.campaignID      JOIN Tiles t        ON ct.tileID = t.id     WHERE (tr.fenceID IS NULL OR tr.campaignID IS NULL)       AND (EXISTS (SELECT 1 FROM MonitoredCampaigns                    WHERE campaignName = '" + ALL_CAMPAIGN_NAME + "')" +
                     "            OR c.name IN " +
                     "(SELECT campaignName from MonitoredCampaigns))" +
                     "       AND t.tileID IN (" +
                     argsString(trustedTileIDs.size()) +
                     ")" +
                     "     ORDER BY dist" +
                     "     LIMIT ?"
                     );
                try {
                    st.bind(1, loc.getLatitude())
                      .bind(2, loc.getLongitude());
                    // Placeholders 1 and 2 hold the location, and tile ids start at 3. The
                    // returned index takes the LIMIT: 4 tile ids bind 3 to 6, and queryLimit binds
                    // 7.
                    st.bind(bindStringArray(st, 3, trustedTileIDs), queryLimit);
                    final List<Fence> fences = new ArrayList<Fence>();
                    // Rows arrive in distance order. A row whose distance is not above zero (the
                    // location is inside the bounding circle) is always taken. A positive one is
                    // taken only while fewer than fenceLimit fences have been collected, and the
                    // first one past that ends the loop, since all later rows are positive too.
                    // Writing it as !(d > 0) also keeps a NaN distance.
                    while (st.step() &&
                           (!(st.columnDouble(5) > 0) ||
                            (fences.size() < fenceLimit))) {
                        fences.add(new Fence(st.columnLong(0), st.columnString(1)));
                    }
                    return fences;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * fetches the nearby venues to the location
     * @param loc location to use
     * @param queryLimit total number of venues to return
     * @return closest venues
     */
    List<NearbyCampaignVenue> fetchNearbyVenuesToLocation(final Location loc, final int queryLimit) {
        _logger.debug("fetching nearby venues to location");
        final List<String> trustedTileIDs = createTileGroupForLocation(loc);
        return query(new Job<List<NearbyCampaignVenue>>() {
            @Override protected List<NearbyCampaignVenue> job() throws SQLiteException {
                // Unlike fetchClosestFencesToLocation, this query does not leave out triggered
                // fences.
                final SQLiteStatement st = _db.prepare
                    ("SELECT DISTINCT f.fenceID,                c.name,                geodistance(f.centroidLatitude,                            f.centroidLongitude,                            ?, ?)                    - f.boundingCircleRadius AS dist,       f.centroidLatitude, f.centroidLongitude" +
                     "  FROM Fences f  JOIN FencesTiles ft USING (fenceID)  JOIN CampaignTiles ct" +
                     "    ON ft.campaignTileID = ct.id  JOIN Campaigns c    ON ct.campaignID = c.id" +
                     "  JOIN Tiles t    ON ct.tileID = t.id" +
                     "   AND (EXISTS (SELECT 1 FROM MonitoredCampaigns" +
                     "                WHERE campaignName = '" + ALL_CAMPAIGN_NAME + "')" +
                     "          OR c.name IN (SELECT campaignName from MonitoredCampaigns))" +
                     "   AND t.tileID IN (" +
                     argsString(trustedTileIDs.size()) +
                     ")" +
                     " ORDER BY dist" +
                     " LIMIT ?"
                     );
                try {
                    st.bind(1, loc.getLatitude())
                        .bind(2, loc.getLongitude());
                    st.bind(bindStringArray(st, 3, trustedTileIDs), queryLimit);
                    final List<NearbyCampaignVenue> venues = new ArrayList<NearbyCampaignVenue>();
                    while (st.step()) {
                        // The distance is clamped at 0, so a location inside the bounding circle
                        // reports 0 rather than a negative value.
                        venues.add(new NearbyCampaignVenue(st.columnLong(0), st.columnString(1),
                                                           Math.max(0, st.columnDouble(2)),
                                                           st.columnDouble(3), st.columnDouble(4)));
                    }
                    return venues;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * Fetches recent campaign visits.
     * @param limit max number of visits to return. 1 or greater, and the default max.
     */
    List<CampaignVisit> fetchRecentCampaignVisits(int limit) {
        _logger.debug("fetching recent campaign visits");
        // An out-of-range limit is clamped to 100. The assertion stops execution only when
        // assertions are enabled.
        if (1 > limit || limit > RECENT_VISITS_LIMIT) {
            if (_logger.isErrorEnabled()) {
                _logger.error("limit is outside of valid range so adjusting to " +
                              RECENT_VISITS_LIMIT);
            }
            assert(false);
            limit = RECENT_VISITS_LIMIT;
        }
        final int finalLimit = limit; // so it can be used in the inline class
        // Expired visits are purged first so they are never returned. A failed purge returns null.
        if (!purgeRecentCampaignVisitsOverTimeLimit()) {
            return null;
        }
        return query(new Job<List<CampaignVisit>>() {
            @Override protected List<CampaignVisit> job() throws SQLiteException {
                final List<CampaignVisit> recentVisits = new ArrayList<CampaignVisit>();
                final SQLiteStatement st = _db.prepare
                    ("SELECT campaignName," +
                     "       strftime('%s', enterTime)," +
                     "       strftime('%s', exitTime)," +
                     "       customText" +
                     "  FROM CampaignVisits" +
                     " ORDER BY enterTime DESC" +
                     " LIMIT ?"
                     );
                try {
                    st.bind(1, finalLimit);
                    while (st.step()) {
                        // A NULL exitTime marks a visit still open and gives a null exit date.
                        recentVisits.add(new CampaignVisit(st.columnString(0),
                                                           Utils.dateFromSeconds(st.columnLong(1)),
                                                           st.columnNull(2)
                                                           ? null
                                                           : Utils.dateFromSeconds(st.columnLong(2)),
                                                           st.columnString(3)));
                    }
                    return recentVisits;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * Purges recent campaign visits over the time limit.
     * @return true if successful
     */
    boolean purgeRecentCampaignVisitsOverTimeLimit() {
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                purgeRecentCampaignVisitsOverTimeLimitAux();
                return true;
            }
        });
    }

    /**
     * clears the tiles that are empty
     * @param trustedTileIDs a list of tiles that are empty and should be retained
     * @return true if tiles were successfully cleared
     */
    boolean clearEmptyTiles(final List<String> trustedTileIDs) {
        _logger.debug("clearing empty tiles");
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                // INSERT OR REPLACE on the UNIQUE tileID deletes a matching row and inserts a new
                // one with a new id. With foreign keys on, that delete cascades to the tile's
                // CampaignTiles and FencesTiles, so an empty tile loses its old fences. The list
                // must not be empty, or the VALUES list is empty. Two ids give "(?,
                // datetime('now'), datetime('now')), (?, datetime('now'), datetime('now'))".
                SQLiteStatement st = _db.prepare
                    ("INSERT OR REPLACE INTO Tiles" +
                     "    (tileID, accessTime, refreshTime)" +
                     "  VALUES " +
                     Algorithms.repeatString("(?, " + DATETIME_NOW + ", " + DATETIME_NOW + ")",
                                             trustedTileIDs.size(), ", "));
                try {
                    bindStringArray(st, 1, trustedTileIDs);
                    st.step();
                    // Removes triggered rows whose fence disappeared through that cascade.
                    cleanTriggeredFences();
                    return true;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * updates the access time of a list of tile IDs
     * @param now the current time
     * @param trustedTileIDs a list of tiles
     * @return true if successful
     */
    boolean updateAccessTime(final Timer now, final List<String> trustedTileIDs) {
        _logger.debug("updating access time");
        final long nowSec = Utils.secondsFromEpoch(now);
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                SQLiteStatement st = _db.prepare
                    ("UPDATE Tiles SET accessTime = " +
                     datetime(nowSec) +
                     "  WHERE tileID IN (" + argsString(trustedTileIDs.size()) + ")");
                try {
                    bindStringArray(st, 1, trustedTileIDs);
                    st.step();
                    return true;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * Checks a list of tiles and removes tiles that are up to date
     * @param tiles campaign tiles grouped by tile; up to date ones are removed
     * @param campaigns the list of all current campaigns
     * @param retain map of existing tiles
     * @return true if successful
     */
    boolean checkForNeededTiles(final Collection<Collection<CampaignTile>> tiles,
                                final Map<String, String> campaigns,
                                final Map<String, List<String>> retain) {
        _logger.debug("checking for needed tiles");
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                checkForNeededTilesAux(tiles, campaigns, retain);
                return true;
            }
        });
    }

    /**
     * fetches the oldest refresh time of an array of tiles
     * @param trustedTileIDs a list of tiles to check for the refresh time
     * @return the oldest tile refresh time
     */
    Long fetchOldestRefreshTimeForTiles(final List<String> trustedTileIDs) {
        _logger.debug("fetching oldest refresh time");
        final int count = trustedTileIDs.size();
        // The defaults subquery needs at least one id to be built.
        if (count <= 0) {
            _logger.error("at least one tile must be specified");
            assert(false);
            return Utils.timeNowSeconds();
        }
        return query(new Job<Long>() {
            @Override protected Long job() throws SQLiteException {
                // %% keeps strftime's %s intact through String.format. The only substitution is
                // the single %s for the defaults subquery.
                String sql = "SELECT strftime('%%s', ifnull(t.refreshTime, defaults.refreshTime)) AS time" +
                        "  FROM (%s) AS defaults" +
                        "  LEFT JOIN Tiles t" +
                        "    ON t.tileID = defaults.tileID" +
                        " ORDER BY time LIMIT 1";
                // tiles missing from the table default to a refresh time of 0
                sql = String.format(sql, Algorithms.repeatString("SELECT ? AS tileID, 0 AS refreshTime",
                                                                 count, " UNION ALL "));
                final SQLiteStatement st = _db.prepare(sql);
                try {
                    bindStringArray(st, 1, trustedTileIDs);
                    // ORDER BY time LIMIT 1 puts the smallest refresh time, in epoch seconds, in
                    // the single row read here.
                    st.step();
                    return st.columnLong(0);
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * Forces a tile refresh
     * @return true if successful
     */
    boolean forceTileRefresh() {
        _logger.debug("forcing tile refresh");
        return exec(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                runExec("UPDATE Tiles SET refreshTime = " + DATETIME_EPOCH);
                return true;
            }
        });
    }

    /**
     * checks if the store contains any triggered fence
     * @return true if any fence is triggered
     */
    Boolean checkForAnyTriggered() {
        _logger.debug("checking for any triggered fences");
        return anyExistsInTableSafe("TriggeredFences");
    }

    /**
     * checks if the store has any campaigns being monitored
     * @return true if any campaign is being monitored
     */
    Boolean checkForAnyMonitoredCampaigns() {
        _logger.debug("checking for any monitored campaigns");
        return anyExistsInTableSafe("MonitoredCampaigns");
    }

    /**
     * checks if all campaigns are being monitored
     * @return true if all campaigns are being monitored
     */
    Boolean checkIfMonitoringAllCampaigns() {
        _logger.debug("checking if monitoring all campaigns");
        // The marker is placed inside single quotes, so it must not contain one.
        return anyExistsInTableSafe("MonitoredCampaigns WHERE campaignName = '" +
                                    ALL_CAMPAIGN_NAME + "'");
    }

    /**
     * starts monitoring for all campaigns, clearing existing ones
     * @return true if monitoring was started 
     */
    Boolean startMonitoringForAllCampaigns() {
        _logger.debug("starting monitoring for all campaigns");
        // Uses query rather than exec, so a failed job gives null while a refused start gives
        // false.
        return query(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                // The all-campaigns row goes in first. If it was already there, the call returns
                // false and leaves the other rows alone. Otherwise the individual names are
                // removed, since the marker covers them.
                if (!insertMonitoredCampaign(ALL_CAMPAIGN_NAME)) {
                    return false;
                }
                deleteMonitoredCampaignsWithCondition("WHERE campaignName <> '" +
                                                      ALL_CAMPAIGN_NAME + "'");
                return true;
            }
        });
    }

    /**
     * starts monitoring a campaign
     * @param name campaign name to start monitoring
     * @return true if the campaign start monitoring was started, false if all campaigns are being
     * monitored
     */
    Boolean startMonitoringForCampaign(final String name) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("starting monitoring for campaign: " + name);
        }
        if (isInvalidCampaign(name)) {
            assert(false);
            return false;
        }
        return query(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                // With not=true this runs SELECT NOT EXISTS, so the branch is taken when the
                // all-campaigns row is present.
                if (!anyExistsInTable
                    ("MonitoredCampaigns WHERE " +
                     " campaignName = '" + ALL_CAMPAIGN_NAME + "'", true)) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("no need to start monitoring for specified campaign " +
                                      "because already monitoring for all");
                    }
                    return false;
                }
                return insertMonitoredCampaign(name);
            }
        });
    }

    /**
     * stops monitoring for all campaigns
     * @return true if successful
     */
    Boolean stopMonitoringForAllCampaigns() {
        _logger.debug("stopping monitoring for all campaigns");
        return query(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                // When nothing was monitored, the call returns false and keeps triggered fences
                // and visits. Otherwise all triggered state is dropped and every open visit is
                // closed at the current time.
                if (!deleteMonitoredCampaigns()) {
                    return false;
                }
                deleteTriggeredFences();
                forceCampaignVisitExits();
                return true;
            }
        });
    }

    /**
     * stop monitoring for a specific campaign; this will fail if all campaigns are being monitored
     * @param name campaign to stop monitoring
     * @return true if successful
     */
    Boolean stopMonitoringForCampaign(final String name) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("stopping monitoring for campaign: " + name);
        }
        if (isInvalidCampaign(name)) {
            assert(false);
            return false;
        }
        return query(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                // While the all-campaigns row is present no row matches the name, and this returns
                // false.
                if (!deleteMonitoredCampaignsWithCondition
                    ("WHERE campaignName = ?", name)) {
                    return false;
                }
                deleteTriggeredFencesForCampaign(name);
                forceCampaignVisitExitsForCampaign(name);
                // The NOT EXISTS form returns true only when no campaign at all remains monitored.
                return anyExistsInTable("MonitoredCampaigns", true);
            }
        });
    }

    /**
     * fetches a list of currently monitored campaigns
     * @return list of campaigns being monitored
     */
    Collection<String> fetchMonitoredCampaigns() {
        _logger.debug("fetching monitored campaigns");
        return query(new Job<Collection<String>>() {
            @Override protected Collection<String> job() throws SQLiteException {
                Collection<String> names = new ArrayList<String>();
                SQLiteStatement st = _db.prepare
                    ("SELECT campaignName FROM MonitoredCampaigns");
                try {
                    while (st.step()) {
                        final String name = st.columnString(0);
                        // An empty list comes back both when all campaigns are monitored and when
                        // none are; checkIfMonitoringAllCampaigns tells them apart.
                        if (name.equals(ALL_CAMPAIGN_NAME)) {
                            return new ArrayList<String>(); // all campaigns being monitored, so return no monitored ones
                        }
                        names.add(name);
                    }
                    return names;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * fetches all the triggered venues
     * @return set of triggered venues
     */
    Set<CampaignVenue> fetchTriggeredVenues() {
        _logger.debug("fetching triggered venues");
        return query(new Job<Set<CampaignVenue>>() {
            @Override protected Set<CampaignVenue> job() throws SQLiteException {
                final SQLiteStatement st = _db.prepare
                    ("SELECT tr.fenceID, c.name, c.customText, strftime('%s', tr.timestamp)" +
                     "  FROM TriggeredFences tr  JOIN Campaigns c    ON tr.campaignID = c.id");
                try {
                    final Collection<CampaignVenue> fences = new HashSet<CampaignVenue>();
                    // A null exit makes each venue carry its trigger time from column 3.
                    fetchFencesWithQuery(st, null, null, fences);
                    // The cast holds because the collection was created as a HashSet, so equal
                    // venues collapse.
                    return (Set<CampaignVenue>) fences;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * fetches all the fences that have been triggered
     * @return the triggered fences for this location
     */
    Collection<Fence> fetchTriggeredFences() {
        _logger.debug("fetching triggered fences");
        return query(new Job<Collection<Fence>>() {
            @Override protected Collection<Fence> job() throws SQLiteException {
                final SQLiteStatement st = _db.prepare
                    ("SELECT tr.fenceID, f.region" +
                     "  FROM TriggeredFences tr" +
                     "  JOIN Campaigns c    ON tr.campaignID = c.id" +
                     "  JOIN Fences f USING (fenceID)");
                try {
                    final Collection<Fence> fences = new ArrayList<Fence>();
                    while (st.step()) {
                        fences.add(new Fence(st.columnLong(0), st.columnString(1)));
                    }
                    return fences;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * logs the spatial ID
     * @param spatialID spatial id to log
     * @param hpe HPE of the location
     * @param time the current calendar time
     * @return true if the history was logged
     */
    boolean logSpatialID(final String spatialID, final double hpe, final Timer time) {
        final long timeSec = Utils.secondsFromEpoch(time);
        return exec(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                final SQLiteStatement st = _db.prepare
                    ("INSERT OR REPLACE INTO " + TABLE_HISTORY +
                     "  VALUES" +
                     "    (?, ?, " +
                     datetime("?") +
                     ")"
                     );
                try {
                    st.bind(1, spatialID)
                        .bind(2, hpe)
                        .bind(3, timeSec)
                        .step();
                    return true;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * fetches the history
     * @param limit the limit of the number of history items to return
     * @return location history
     */
    History fetchHistory(final int limit) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("fetching history with limit: " + limit);
        }
        return query(new Job<History>() {
            @Override protected History job() throws SQLiteException {
                final Collection<FenceHistoryEntry> fenceHistory = fetchFenceHistory(limit);
                if (fenceHistory == null) {
                    return null;
                }
                // The spatial part gets whatever the fence part did not use, so the combined size
                // stays within limit. A limit of 10 with 4 fence entries asks for 6 spatial
                // entries.
                final Collection<HistoryEntry> spatialHistory =
                    fetchSpatialHistory(limit - fenceHistory.size());
                if (spatialHistory == null) {
                    return null;
                }
                return new History(spatialHistory, fenceHistory);
            }
        });
    }

    /**
     * is the history over the time or entry threshold
     * @param timeThresholdSec the threshold in seconds older than now to query
     * @param entryThreshold the threshold of the number of entries
     * @return true if the history is over the limit
     */
    Boolean isHistoryOverTimeThreshold(long timeThresholdSec, final int entryThreshold) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("checking if history is over threshold: " +
                          timeThresholdSec + "s, " +
                          entryThreshold);
        }
        // The age becomes an absolute cutoff in epoch seconds, bound twice below.
        timeThresholdSec = Utils.timeNowSeconds() - timeThresholdSec;
        final long timeThresholdFinal = timeThresholdSec;
        return exec(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                // True when a spatial entry is at or before the cutoff, a fence entry exited at or
                // before it, or the two tables together hold entryThreshold rows or more. A
                // threshold of 50 with 30 spatial and 20 fence rows returns true.
                final SQLiteStatement st = _db.prepare
                    ("SELECT EXISTS " +
                     "(SELECT 1 FROM " + TABLE_HISTORY + " " +
                     " WHERE " + COLUMN_TIMESTAMP +
                     " <= " + datetime("?") + ")" +
                     "    OR EXISTS (SELECT 1 FROM " + TABLE_FENCE_HISTORY +
                     "  WHERE " + COLUMN_TIME_OUT +
                     " <= " + datetime("?") + ")" +
                     "    OR (SELECT count(*) FROM " + TABLE_HISTORY + ") + " +
                     "       (SELECT count(*) FROM " + TABLE_FENCE_HISTORY + ") >= ?"
                     );
                try {
                    st.bind(1, timeThresholdFinal)
                        .bind(2, timeThresholdFinal)
                        .bind(3, entryThreshold)
                        .step();
                    return st.columnInt(0) > 0;
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * clears the oldest history entries
     * @param entryLimit number of oldest entries to clear
     * @return true if successful
     */
    boolean clearOldestHistoryWithLimit(final int entryLimit) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("clearing oldest " + entryLimit + " history entries");
        }
        return execPurgeHistory(TABLE_HISTORY, "c", entryLimit);
    }

    /**
     * clears the oldest fence history entries
     * @param entryLimit number of oldest entries to clear
     * @return true if history successfully cleared
     */
    boolean clearOldestFenceHistoryWithLimit(final int entryLimit) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("clearing oldest " + entryLimit + " fence history entries");
        }
        return execPurgeHistory(TABLE_FENCE_HISTORY, COLUMN_TIME_OUT, entryLimit);
    }

    /**
     * clears the history and fence history tables
     * @param timeThresholdSec same as isHistoryOverTimeThreshold
     * @param entryThreshold same as isHistoryOverTimeThreshold
     * @return true if successfully purged
     */
    boolean purgeHistoryOverTimeLimit(long timeThresholdSec, final int entryThreshold) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("purging history over limit: " + timeThresholdSec +
                          "s, " + entryThreshold);
        }
        // Turns the age into an absolute cutoff in epoch seconds. A threshold of 3600 at 1,000,000
        // s gives 996,400. The cutoff is inlined as a literal, not bound.
        timeThresholdSec = Utils.timeNowSeconds() - timeThresholdSec;
        final String condition = datetime(timeThresholdSec);
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                // The age step runs first, so entries older than the cutoff go whatever the counts
                // are; the count split below sees only the survivors.
                runExec("DELETE FROM " + TABLE_HISTORY +
                        " WHERE " + COLUMN_TIMESTAMP + " < " + condition);
                runExec("DELETE FROM " + TABLE_FENCE_HISTORY +
                        " WHERE " + COLUMN_TIME_OUT + " < " + condition);
                final int historyEntryCount = getCountInTable(TABLE_HISTORY);
                final int fenceHistoryEntryCount = getCountInTable(TABLE_FENCE_HISTORY);

                // Fence history may keep whatever share of the entry threshold the spatial history
                // leaves over. Example with threshold 100, 80 spatial and 70 fence entries:
                // spatial history keeps 100 - min(70, 50) = 50, so 30 are purged, and fence
                // history then keeps 100 - 50 = 50, so 20 are purged, leaving exactly 100 in all.
                final int maxFenceHistoryPurge = Math.max(fenceHistoryEntryCount -
                                                          (entryThreshold -
                                                           (historyEntryCount -
                                                            Math.max(historyEntryCount -
                                                                     (entryThreshold -
                                                                      Math.min(fenceHistoryEntryCount,
                                                                               entryThreshold / 2)),
                                                                     0))), 0);

                // Spatial history keeps the threshold minus the fence history's share, and that
                // share is capped at half the threshold. With threshold 100, 30 spatial and 90
                // fence entries, nothing spatial is purged (30 - 50 is clamped to 0) and fence
                // history is cut from 90 to 70.
                final int maxHistoryPurge = Math.max(historyEntryCount -
                                                     (entryThreshold -
                                                      Math.min(fenceHistoryEntryCount,
                                                               entryThreshold / 2)), 0);

                if (_logger.isDebugEnabled()) {
                    _logger.debug("purging " + maxHistoryPurge + " history entries " +
                                  "with count at " +
                                  historyEntryCount);
                    _logger.debug("purging " + maxFenceHistoryPurge + " fence history " +
                                  "entries with count at " +
                                  fenceHistoryEntryCount);
                }

                purgeHistory(TABLE_HISTORY, COLUMN_TIMESTAMP,
                             maxHistoryPurge);
                purgeHistory(TABLE_FENCE_HISTORY, COLUMN_TIME_OUT,
                             maxFenceHistoryPurge);
                return true;
            }
        });
    }

    /**
     * determines the total size of the given tiles
     * @param tiles map of campaign name to the tile ids to determine the size of
     * @return the size of the tiles in number of fences
     */
    Integer determineSizeOfTiles(final Map<String, List<String>> tiles) {
        _logger.debug("determining size of tiles");
        return query(new Job<Integer>() {
            @Override protected Integer job() throws SQLiteException {
                int size = 0;
                for (Map.Entry<String, List<String>> campaignAndTiles : tiles.entrySet()) {
                    // total() gives 0.0 rather than NULL when nothing matches. Sizes are summed
                    // per campaign across all entries.
                    SQLiteStatement st = _db.prepare
                        ("SELECT total(ct.size)" +
                         "  FROM CampaignTiles ct" +
                         "  JOIN Tiles t" +
                         "    ON ct.tileID = t.id" +
                         "  JOIN Campaigns c" +
                         "    ON ct.campaignID = c.id" +
                         " WHERE c.name = ?" +
                         "   AND t.tileID IN (" +
                         argsString(campaignAndTiles.getValue().size()) +
                         ")"
                         );
                    try {
                        st.reset();
                        st.bind(1, campaignAndTiles.getKey());
                        bindStringArray(st, 2, campaignAndTiles.getValue());
                        if (st.step()) {
                            size += st.columnInt(0);
                        } else {
                            _logger.error("failed to determine size");
                            return null;
                        }
                    } finally {
                        st.dispose();
                    }
                }
                return size;
            }
        });
    }

    /**
     * fetches the WKT for a fence ID
     * @return the fence WKT or null on failure
     */
    String fetchRegionWithFenceId(final long fenceID) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("fetching WKT region for fence id: " + fenceID);
        }
        return query(new Job<String>() {
            @Override protected String job() throws SQLiteException {
                final SQLiteStatement st = _db.prepare
                    ("SELECT region FROM Fences WHERE fenceID = ?");
                try {
                    st.bind(1, fenceID);
                    if (st.step()) {
                        return st.columnString(0);
                    } else {
                        return null;
                    }
                } finally {
                    st.dispose();
                }
            }
        });
    }

    /**
     * performs basic initialization
     * @param geoLibFile path to the GeoSQLite extension library
     * @param tempDir path to the temp directory
     * @return true if successful
     */
    private boolean configure(final File geoLibFile,
                              final File tempDir) {
        return exec(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                // Load GeoSQLite external library
                _db.setExtensionLoadingEnabled(true);
                // Supplies geodistance, which the location queries use.
                _db.loadExtension(geoLibFile);
                // Enable foreign keys and recursive triggers
                _db.exec("PRAGMA foreign_keys = ON");
                // Also lets delete triggers fire for rows removed by REPLACE conflict resolution,
                // which SQLite otherwise skips.
                _db.exec("PRAGMA recursive_triggers = ON");
                // Set location for temporary files
                _db.exec("PRAGMA temp_store_directory = '" + tempDir.getAbsolutePath() + "'");
                return true;
            }
        });
    }

    /**
     * initializes the database
     * @return true if successful
     */
    private boolean initTables() {
        return exec(new SimpleTransaction() {
            @Override protected Boolean transaction() throws SQLiteException {
                _logger.debug("checking if schema version needs upgrading");
                int version = retrieveSchemaVersion();
                // getInt gives -1 when no row comes back. A negative version stops initialization.
                if (version < 0) {
                    if (_logger.isErrorEnabled()) {
                        _logger.error("found invalid schema version: " + version);
                    }
                    return false;
                } else if (version == 0 && allTablesExist()) {
                    version = 1;
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("adjusting missing schema version to be " + version);
                    }
                }
                if (_logger.isDebugEnabled()) {
                    _logger.debug("current schema version is " + version + ", and latest version is "+ SCHEMA_VERSION);
                }
                switch (version) {
                case 0:
                    // A fresh database is built directly at the latest schema, and no upgrade step
                    // runs.
                    createTables();
                    return true;
                // Falls through on purpose, so a version 1 database gets both upgrades in order;
                // case 2 likewise falls into case 3.
                case 1: {
                    updateToSchemaVersion2();
                    // fall through
                }
                case 2:
                    upgradeToSchemaVersion3();
                case 3:
                    // current version, nothing to do
                    break;
                default: // this should never happen unless something got major messed up
                    _logger.error("future schema version detected, using latest one instead");
                    assert(false);
                    break;
                }
                return true;
            }
        });
    }

    /**
     * create the initial tables
     */
    private void createTables() throws SQLiteException {
        _db.exec
            ("CREATE TABLE IF NOT EXISTS Tiles(" +
             "  id          INTEGER PRIMARY KEY," +
             "  tileID      TEXT     NOT NULL UNIQUE," +
             "  accessTime  DATETIME NOT NULL," +
             "  refreshTime DATETIME NOT NULL)");
        _db.exec
            ("CREATE TABLE IF NOT EXISTS Campaigns(" +
             "  id         INTEGER PRIMARY KEY," +
             "  name       TEXT NOT NULL UNIQUE," +
             "  customText TEXT)");
        _db.exec
            ("CREATE TABLE IF NOT EXISTS CampaignTiles(" +
             "  id         INTEGER PRIMARY KEY," +
             "  campaignID INTEGER NOT NULL REFERENCES Campaigns(id)," +
             "  tileID     INTEGER NOT NULL REFERENCES Tiles(id) ON DELETE CASCADE," +
             "  version    INTEGER NOT NULL," +
             "  size       INTEGER NOT NULL)");
        _db.exec
            ("CREATE UNIQUE INDEX IF NOT EXISTS CampaignTilesUniqueIndex " +
             " ON CampaignTiles(campaignID, tileID)");
        _db.exec
            ("CREATE INDEX IF NOT EXISTS CampaignTilesIndex ON CampaignTiles(tileID)");
        _db.exec
            ("CREATE TABLE IF NOT EXISTS Fences(" +
             "  fenceID              INTEGER PRIMARY KEY NOT NULL," +
             "  region               TEXT NOT NULL," +
             "  centroidLatitude     REAL NOT NULL," +
             "  centroidLongitude    REAL NOT NULL," +
             "  boundingCircleRadius REAL NOT NULL" +
             ")");
        _db.exec
            ("CREATE TABLE IF NOT EXISTS FencesTiles(" +
             "  campaignTileID INTEGER NOT NULL REFERENCES CampaignTiles(id) ON DELETE CASCADE," +
             "  fenceID        INTEGER NOT NULL REFERENCES Fences(fenceID) DEFERRABLE INITIALLY DEFERRED)");
        _db.exec
            ("CREATE INDEX IF NOT EXISTS TilesFencesIndex ON FencesTiles(campaignTileID)");
        _db.exec
            ("CREATE INDEX IF NOT EXISTS FencesTilesIndex ON FencesTiles(fenceID)");
        // Deleting the last FencesTiles row for a fence also deletes the fence, which carries tile
        // deletions down to Fences.
        _db.exec
            ("CREATE TRIGGER IF NOT EXISTS FencesTilesTrigger" +
             "  AFTER DELETE ON FencesTiles FOR EACH ROW" +
             "    WHEN NOT EXISTS " +
             "(SELECT 1 FROM FencesTiles f where f.fenceID = old.fenceID)" +
             "    BEGIN" +
             "      DELETE FROM Fences WHERE Fences.fenceID = old.fenceID;" +
             "    END");
        _db.exec
            ("CREATE TABLE IF NOT EXISTS MonitoredCampaigns(" +
             "  campaignName TEXT NOT NULL UNIQUE" +
             ")");
        _db.exec
            ("CREATE TABLE IF NOT EXISTS TriggeredFences(" +
             "  fenceID    INTEGER NOT NULL REFERENCES Fences(fenceID) DEFERRABLE INITIALLY DEFERRED," +
             "  campaignID INTEGER NOT NULL REFERENCES Campaigns(id)," +
             "  timestamp  DATETIME NOT NULL)");
        _db.exec
            ("CREATE UNIQUE INDEX IF NOT EXISTS TriggeredFencesCampaignIndex " +
             " ON TriggeredFences(campaignID, fenceID)");
        _db.exec
            ("CREATE INDEX IF NOT EXISTS TriggeredFencesIndex ON TriggeredFences(fenceID)");
        // The visits table belongs to version 3, so a new database is stamped 3 directly.
        createCampaignVisitsTable();
        updateSchemaVersion(3);
    }

    /**
     * creates the in-memory history tables
     * @return true if successful
     */
    private boolean createInMemoryTables() {
        return exec(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                // The attached database lives in memory with this connection only, so its history
                // is lost on close. Unqualified references to its tables elsewhere resolve here
                // only while the main schema has no table of the same name.
                _db.exec("ATTACH DATABASE ':memory:' AS " + DB_HISTORY);
                _db.exec("CREATE TABLE IF NOT EXISTS " + DB_HISTORY + "." + TABLE_HISTORY + "(" +
                         "  " + COLUMN_SPATIAL_ID + " TEXT NOT NULL," +
                         "  " + COLUMN_HPE + " REAL NOT NULL," +
                         "  c DATETIME NOT NULL UNIQUE)");
                _db.exec("CREATE TABLE IF NOT EXISTS " + DB_HISTORY + "." + TABLE_FENCE_HISTORY + "(" +
                         "  " + COLUMN_CAMPAIGN_NAME + " TEXT NOT NULL," +
                         "  " + COLUMN_FENCE_ID + " INTEGER NOT NULL," +
                         "  c DATETIME NOT NULL," +
                         "  " + COLUMN_TIME_OUT + " DATETIME NOT NULL)"
                         );
                _db.exec("CREATE INDEX IF NOT EXISTS " + DB_HISTORY + "." +
                         INDEX_FENCE_HISTORY +
                         "  ON " + TABLE_FENCE_HISTORY + "(" + COLUMN_TIME_OUT + ")");
                return true;
            }
        });
    }

    private void upgradeToSchemaVersion3() throws SQLiteException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("upgrading to schema version 3");
        }
        createCampaignVisitsTable();
        updateSchemaVersion(3);
    }

    private void updateToSchemaVersion2() throws SQLiteException {
        if (_logger.isDebugEnabled()) {
            _logger.debug("upgrading to schema version 2");
        }
        // ADD COLUMN gives existing rows a NULL custom text.
        _db.exec("ALTER TABLE Campaigns" +
                 " ADD COLUMN customText TEXT");
        updateSchemaVersion(2);
    }

    private void createCampaignVisitsTable() throws SQLiteException {
        _db.exec
            ("CREATE TABLE IF NOT EXISTS CampaignVisits(" +
             "  campaignName TEXT NOT NULL UNIQUE," +
             "  enterTime DATETIME NOT NULL," +
             "  exitTime DATETIME," +
             "  customText TEXT)");
        _db.exec
            ("CREATE UNIQUE INDEX IF NOT EXISTS CampaignVisitsIndex " +
             "ON CampaignVisits(enterTime, campaignName)");
    }

    /**
     * Update recent campaign visits for triggerFences operations.
     * @param fences list of CampaignVenues, each with timestamp of enter.
     */
    private void updateRecentVisitsForEnterFences(final Collection<CampaignVenue> fences)
        throws SQLiteException {
        _logger.debug("updating recent campaign visit enters");
        final SQLiteStatement st = _db.prepare
            ("INSERT OR REPLACE INTO CampaignVisits" +
             "    (campaignName, enterTime, customText)" +
             "  VALUES" +
             "    (?, " +
             datetime("?") +
             ", ?)");
        try {
            for (CampaignVenue f : fences) {
                // campaignName is UNIQUE in CampaignVisits, so REPLACE overwrites the campaign's
                // earlier visit. exitTime is not in the column list, so it is left NULL, meaning
                // still inside. With several fences of one campaign, the last one wins.
                st.reset()
                    .bind(1, f.campaignName)
                    .bind(2, Utils.dateToSeconds(f.timestamp))
                    .bind(3, f.customData)
                    .step();
            }
        } finally {
            st.dispose();
        }
    }

    /**
     * Update recent campaign visits for untriggerFences operations.
     * @param fences list of CampaignVenues, each with timestamp of exit.
     * @param enters list of enter time stamps, in order, from the CampaignVenues list.
     */
    private void updateRecentVisitsForExitFences(final Collection<CampaignVenue> fences,
                                                 final Collection<Long> enters)
        throws SQLiteException {
        _logger.debug("updating recent campaign visit exits");
        assert(fences.size() == enters.size());
        final SQLiteStatement st = _db.prepare
            ("UPDATE CampaignVisits" +
             "   SET exitTime = " + datetime("?") + "," +
             "       customText = ?" +
             " WHERE campaignName = ?" +
             "   AND enterTime = " + datetime("?"));
        final Iterator<Long> enterIter = enters.iterator();
        try {
            for (CampaignVenue f : fences) {
                final Long enter = enterIter.next();
                st.reset()
                    .bind(1, Utils.dateToSeconds(f.timestamp))
                    .bind(2, f.customData)
                    .bind(3, f.campaignName)
                    .bind(4, enter)
                    .step();
            }
        } finally {
            st.dispose();
        }
    }

    /**
     * checks to see if all tables exists in the database
     * @return true if all required tables exist
     */
    private boolean allTablesExist() throws SQLiteException {
        if (false) {
            return false;
            // the last index created by the original schema stands for all tables
        } else if (!anyExistsInScheme("TriggeredFencesIndex")) {
            return false;
        }
        return true;
    }

    /**
     * adds campaigns to the database
     * @param group of campaigns to add
     * @param trustedTileIDs list of trusted tile ids -- do not try to delete these tiles
     */
    private void addCampaignsAux(final CampaignGroup group,
                                 final List<String> trustedTileIDs) throws SQLiteException {
        final Set<String> tileIDs = new HashSet<String>();
        for (Campaign campaign : group.campaigns) {
            for (Tile tile : campaign.tiles) {
                tileIDs.add(tile.id);
            }
        }
        // Every campaign in a group must carry the same single tile id. Only one id from the set
        // is used below.
        assert(tileIDs.size() == 1);
        final String tileID = tileIDs.iterator().next();
        final boolean trusted = trustedTileIDs.contains(tileID);
        // Adding the incoming tile to the caller's list keeps clearSpace from evicting it. The
        // list passed in is changed by this.
        if (!trusted) {
            trustedTileIDs.add(tileID);
        }

        // Old links for these campaign/tile pairs go first. The group's fences are then deleted so
        // that addFences can insert them again under the same primary key. FencesTiles and
        // TriggeredFences reference Fences with deferred keys, so the gap is allowed until COMMIT.
        deleteTiles(group);
        deleteFences(group.fences);

        // Fence budget for the whole store. The incoming group's fences are set aside first, and
        // the other tiles must fit into the rest: 1,000 incoming fences leave 84,000, and a group
        // of 85,000 or more leaves 0.
        int max = 85000;
        max -= group.fences.size();
        if (max <= 0) {
            _logger.debug("tile takes up all available space: " + tileID);
            max = 0;
        }

        clearSpace(trustedTileIDs, max, trusted, tileID);
        // The Tiles row must exist before addCampaignTiles looks up its id by tileID.
        updateTiles(tileIDs);
        addCampaignTiles(group.campaigns);
        addFences(group.fences);
        // Removes fences from the group that no tile links to, then triggered rows whose fence is
        // gone, then unlinked tiles refreshed more than an hour ago.
        deleteOrphanedFences();
        cleanTriggeredFences();
        deleteOldTiles();
    }

    /**
     * deletes references to all campaign tiles for the all the campaigns in the list if they already
     * exist
     * @param group campaign group used to filter the tile references
     */
    private void deleteTiles(final CampaignGroup group) throws SQLiteException {
        SQLiteStatement tiles = _db.prepare
            ("DELETE FROM CampaignTiles WHERE id IN " +
             "  (SELECT ct.id" +
             "     FROM CampaignTiles ct" +
             "     JOIN Tiles t" +
             "       ON ct.tileID = t.id" +
             "     JOIN Campaigns c" +
             "       ON ct.campaignID = c.id" +
             "    WHERE t.tileID = ?" +
             "      AND c.name = ?)");
        try {
            for (Campaign campaign : group.campaigns) {
                for (Tile tile : campaign.tiles) {
                    tiles.reset()
                        .bind(1, tile.id)
                        .bind(2, campaign.name)
                        .step();
                }
            }
        } finally {
            tiles.dispose();
        }
    }

    /**
     * deletes fences from the database
     * @param fences fences to remove
     */
    private void deleteFences(final Collection<Fence> fences) throws SQLiteException {
        SQLiteStatement st = _db.prepare("DELETE FROM Fences WHERE fenceID = ?");
        try {
            for (Fence f : fences) {
                st.reset().bind(1, f.id).step();
            }
        } finally {
            st.dispose();
        }
    }

    /**
     * removes tiles
     * @param trustedTileIDs previously trusted tile IDs
     * @param max max number of fences that can be saved at one time
     * @param trusted true if the tile is trusted
     * @param tileID trusted tile id, if tile trusted
     */
    private void clearSpace(final List<String> trustedTileIDs,
                            final int max,
                            final boolean trusted,
                            final String tileID) throws SQLiteException {
        // The self join ranks tiles from most recently accessed, with ties going to the lower id
        // first. For each tile t, t1 covers t itself and every tile ranked ahead of it, so
        // total(ct.size) is the running fence count from the newest tile down to t. Tiles whose
        // running total exceeds the limit bound last are deleted, except the trusted ids in the
        // NOT IN list.
        SQLiteStatement st = _db.prepare
            ("DELETE FROM Tiles WHERE id IN " +
             " (SELECT t.id" +
             "    FROM Tiles t" +
             "    JOIN Tiles t1" +
             "      ON t.accessTime < t1.accessTime" +
             "      OR (t.accessTime = t1.accessTime AND" +
             "          t.id >= t1.id)" +
             "    JOIN CampaignTiles ct" +
             "      ON t1.id = ct.tileID" +
             "   WHERE t.tileid NOT IN (" +
             argsString(trustedTileIDs.size()) +
             ")" +
             "    GROUP BY t.id" +
             "   HAVING total(ct.size) > ?)"
             );
        try {
            // Trusted ids take the placeholders from 1, and the returned next index receives max.
            // With two trusted ids they bind 1 and 2, and max binds 3.
            st.bind(bindStringArray(st, 1, trustedTileIDs), max);
            boolean changed = true;
            while (getCountInTable("Fences") > max) {
                // A round that deleted nothing cannot lower the count further, so the loop stops
                // rather than spinning, and the incoming tile is kept over the limit.
                if (!changed) {
                    _logger.debug
                        ("saving tile even though not enough room: " + tileID);
                    break;
                }
                // reset(false) keeps the bindings, so every round uses the same trusted ids and
                // limit.
                st.reset(false).step();
                changed = _db.getChanges() > 0;
            }
        } finally {
            st.dispose();
        }
    }

    /**
     * updates campaign names from a list
     * @param names list of campaign names and optional custom texts
     */
    private void updateCampaigns(final Map<String, String> names) throws SQLiteException {
        SQLiteStatement update = _db.prepare("UPDATE Campaigns SET customText = ? WHERE name = ?");
        SQLiteStatement insert = _db.prepare("INSERT INTO Campaigns (name, customText) VALUES (?, ?)");
        try {
            for (Map.Entry<String, String> entry : names.entrySet()) {
                final String name = entry.getKey();
                String customText = entry.getValue();
                // An empty custom text is stored as NULL.
                if (customText != null &&
                    customText.length() <= 0) {
                    customText = null;
                }
                // The same update-then-insert pattern. An existing name keeps its Campaigns id, so
                // CampaignTiles and TriggeredFences references to it stay valid.
                update.reset().bind(1, customText).bind(2, name).step();
                if (_db.getChanges() <= 0) {
                    insert.reset().bind(1, name).bind(2, customText).step();
                }
            }
        } finally {
            if (update != null) {
                update.dispose();
            }
            if (insert != null) {
                insert.dispose();
            }
        }
    }

    /**
     * updates a set of tiles in the tile table
     * @param tileIDs set of tile ID strings
     */
    private void updateTiles(final Collection<String> tileIDs) throws SQLiteException {
        final long time = Utils.timeNowSeconds();
        SQLiteStatement update = null,
            insert = null;
        try {
            update = _db.prepare("UPDATE Tiles" +
                                 "   SET refreshTime = " +
                                 datetime("?") +
                                 " WHERE tileID = ?"
                                 );
            insert = _db.prepare
                ("INSERT INTO Tiles" +
                 "    (tileID, accessTime, refreshTime)" +
                 "  VALUES" +
                 "    (?, " +
                 datetime("?") +
                 ", " + datetime("?") + ")");
            // Both statements use the same time, bound once and kept by reset(false); only the
            // tile id changes per row.
            update.bind(1, time);
            insert.bind(2, time)
                .bind(3, time);
            for (String tile : tileIDs) {
                // Update first and insert only when no row matched. Existing Tiles rows keep their
                // ids, so CampaignTiles links to them survive.
                update.reset(false).bind(2, tile).step();
                if (_db.getChanges() <= 0) {
                    insert.reset(false).bind(1, tile).step();
                }
            }
        } finally {
            if (update != null) {
                update.dispose();
            }
            if (insert != null) {
                insert.dispose();
            }
        }
    }

    /**
     * protected insert into campaign tile table with foreign key to campaignID and tileID
     * @param campaigns list of campaigns to add
     */
    private void addCampaignTiles(final Collection<Campaign> campaigns) throws SQLiteException {
        // Insert into CampaignTiles
        SQLiteStatement campaignTiles = null,
            campaignFences = null;
        try {
            // campaignID comes from a subselect on the name. A name missing from Campaigns yields
            // NULL, and the NOT NULL constraint then fails the insert and the job.
            campaignTiles = _db.prepare
                ("INSERT INTO CampaignTiles" +
                 "    (campaignID, tileID, version, size)" +
                 "  VALUES" +
                 "    ((SELECT id FROM Campaigns WHERE name = ?), " +
                 "(SELECT id FROM Tiles WHERE tileID = ?), " +
                 " ?, ?)");
            campaignFences = _db.prepare
                ("INSERT INTO FencesTiles" +
                 "    (campaignTileID, fenceID)" +
                 "  VALUES" +
                 "    (?, ?)");
            for (Campaign campaign : campaigns) {
                // The campaign name is bound once per campaign and kept across reset(false). Fence
                // links likewise bind the new CampaignTiles id once per tile.
                campaignTiles.reset(false).bind(1, campaign.name);
                for (Tile tile : campaign.tiles) {
                    campaignTiles.reset(false)
                        .bind(2, tile.id)
                        .bind(3, tile.version)
                        .bind(4, tile.fences.size())
                        .step();
                    // The new row id links this tile's fences. A non-positive id is turned into an
                    // error so the transaction fails.
                    long insertID = _db.getLastInsertId();
                    if (insertID <= 0) {
                        throw new SQLiteException(SQLiteConstants.SQLITE_ERROR, "insert error");
                    }
                    campaignFences.reset(false).bind(1, insertID);
                    for (Long fenceID : tile.fences) {
                        campaignFences.reset(false).bind(2, fenceID).step();
                    }
                }
            }
        } finally {
            if (campaignTiles != null) {
                campaignTiles.dispose();
            }
            if (campaignFences != null) {
                campaignFences.dispose();
            }
        }
    }

    /**
     * protected insert into fence table
     * @param fences list of fences to add
     */
    private void addFences(final Collection<Fence> fences) throws SQLiteException {
        SQLiteStatement st = _db.prepare
            ("INSERT INTO Fences" +
             "    (fenceID," +
             "     region," +
             "     centroidLatitude," +
             "     centroidLongitude," +
             "     boundingCircleRadius)" +
             "  VALUES" +
             "    (?, ?, ?, ?, ?)");
        SQLiteStatement stMBR = null;
        try {
            for (Fence fence : fences) {
                // A fence whose WKT fails to parse fails the whole job as an SQLiteException.
                // Centroid and radius are stored so the distance queries need no WKT parsing.
                final S2Polygon polygon = new WktPolygonParser(fence.wkt).parse();
                final S2LatLng centroid = new S2LatLng(polygon.getCentroid());
                final S2LatLngRect bounds = polygon.getRectBound();
                st.reset()
                    .bind(1, fence.id)
                    .bind(2, fence.wkt)
                    .bind(3, centroid.latDegrees())
                    .bind(4, centroid.lngDegrees())
                    .bind(5, getBoundingCircleRadius(bounds))
                    .step();
                if (stMBR != null) {
                    stMBR.reset()
                        .bind(1, fence.id)
                        .bind(2, bounds.latLo().degrees())
                        .bind(3, bounds.lngLo().degrees())
                        .bind(4, bounds.latHi().degrees())
                        .bind(5, bounds.lngHi().degrees())
                        .step();
                }
            }
        } catch (IOException ex) {
            _logger.error("WKT parsing error", ex);
            throw new SQLiteException(SQLiteConstants.SQLITE_ERROR, "WKT parsing error: " + ex.getMessage());
        } finally {
            st.dispose();
            if (stMBR != null) {
                stMBR.dispose();
            }
        }
    }

    /**
     * protected delete of fences with no campaign tile reference
     */
    private void deleteOrphanedFences() throws SQLiteException {
        // Removes fences no FencesTiles row refers to, such as group fences that no tile lists.
        runExec
            ("DELETE FROM Fences WHERE fenceID in " +
             "  (SELECT f.fenceID" +
             "     FROM Fences f" +
             "     LEFT JOIN FencesTiles t" +
             "       ON f.fenceID = t.fenceID" +
             "    WHERE t.fenceID IS NULL)");
    }

    /**
     * delete old campaigns tiles older than an hour
     */
    private void deleteOldTiles() throws SQLiteException {
        // Keeps a tile refreshed within the last 3600 s, or one still linked by any CampaignTiles
        // row, whatever its age.
        runExec
            ("DELETE FROM Tiles WHERE strftime('%s', 'now') - strftime('%s', refreshTime) > 3600 " +
             "  AND NOT EXISTS" +
             "    (SELECT 1" +
             "       FROM CampaignTiles ct" +
             "      WHERE ct.tileID = Tiles.id)");
    }

    /**
     * deletes all tiles
     */
    private void deleteTiles() throws SQLiteException {
        runExec
            ("DELETE FROM Tiles");
    }

    /**
     * deletes all history entries
     */
    private void deleteHistory() throws SQLiteException {
        runExec
            ("DELETE FROM " + TABLE_HISTORY);
        runExec
            ("DELETE FROM " + TABLE_FENCE_HISTORY);
        runExec
            ("DELETE FROM CampaignVisits");
    }

    /**
     * protected cleaning of triggered fences after campaign update
     */
    private void cleanTriggeredFences() throws SQLiteException {
        runExec
            ("DELETE FROM TriggeredFences WHERE NOT EXISTS" +
             "  (SELECT 1" +
             "     FROM Fences f" +
             "    WHERE f.fenceID = TriggeredFences.fenceID)");
    }

    /**
     * helper to delete old campaigns
     */
    private void cleanCampaigns() throws SQLiteException {
        // Removes campaigns without any tile link.
        runExec
            ("DELETE FROM Campaigns WHERE NOT EXISTS" +
             "  (SELECT 1" +
             "     FROM CampaignTiles ct" +
             "    WHERE ct.campaignID = Campaigns.id)");
    }

    /**
     * helper to monitor a campaign
     * @param campaign name of campaign to monitor
     * @return true if the campaign was newly added
     */
    private boolean insertMonitoredCampaign(final String campaign)
        throws SQLiteException {
        // campaignName is UNIQUE, so a repeat insert is ignored and getChanges reports 0.
        SQLiteStatement st = _db.prepare
            ("INSERT OR IGNORE INTO MonitoredCampaigns VALUES (?)");
        try {
            st.bind(1, campaign).step();
        } finally {
            st.dispose();
        }
        boolean changed = _db.getChanges() > 0;
        if (!changed &&
            _logger.isDebugEnabled()) {
            _logger.debug("already monitoring campaign: " + campaign);
        }
        return changed;
    }

    /**
     * helper to delete monitored campaigns
     * @param condition SQL condition string
     * @return true if campaigns deleted
     */
    private boolean deleteMonitoredCampaignsWithCondition(final String condition)
        throws SQLiteException {
        return deleteMonitoredCampaignsWithCondition(condition, null);
    }

    /**
     * helper to delete monitored campaigns
     * @param condition SQL condition string
     * @param filter argument for the condition string, or null if none
     * @return true if campaigns were deleted
     */
    private boolean deleteMonitoredCampaignsWithCondition
        (final String condition,
         final String filter)
        throws SQLiteException {
        // The condition is appended as raw SQL, and only filter is bound, to placeholder 1. An
        // empty condition deletes every row.
        SQLiteStatement st = _db.prepare("DELETE FROM MonitoredCampaigns " + condition);
        try {
            if (filter != null) {
                st.bind(1, filter);
            }
            st.step();
        } finally {
            st.dispose();
        }
        boolean changed = _db.getChanges() > 0;
        if (!changed) {
            _logger.debug("no campaigns to delete");
        }
        return changed;
    }

    /**
     * helper to delete all monitored campaigns
     * @return true if successful
     */
    private boolean deleteMonitoredCampaigns() throws SQLiteException {
        return deleteMonitoredCampaignsWithCondition("");
    }

    /**
     * deletes all triggered fences in the database
     */
    private void deleteTriggeredFences() throws SQLiteException {
        runExec("DELETE FROM TriggeredFences");
    }

    /**
     * deletes all triggered fences for a campaign in the database
     * @param campaign to delete fences under
     */
    private void deleteTriggeredFencesForCampaign(final String campaign)
        throws SQLiteException {
        // An unknown campaign name makes the subselect NULL, which matches no row.
        final SQLiteStatement st = _db.prepare
            ("DELETE FROM TriggeredFences WHERE campaignID = " +
             " (SELECT id" +
             "    FROM Campaigns" +
             "   WHERE name = ?)");
        try {
            st.bind(1, campaign).step();
        } finally {
            st.dispose();
        }
    }

    /**
     * forces an exit event for all campaign visits
     */
    private void forceCampaignVisitExits()
        throws SQLiteException {
        runExec
            ("UPDATE CampaignVisits" +
             "   SET exitTime = datetime('now') WHERE exitTime IS NULL");
    }

    /**
     * forces an exit event for all campaign visits for a campaign
     * @param campaign the campaign under which to force an exit
     */
    private void forceCampaignVisitExitsForCampaign(final String campaign)
        throws SQLiteException {
        final SQLiteStatement st = _db.prepare
            ("UPDATE CampaignVisits" +
             "   SET exitTime = datetime('now') WHERE exitTime IS NULL" +
             "   AND campaignName = ?");
        try {
            st.bind(1, campaign).step();
        } finally {
            st.dispose();
        }
    }

    /**
     * triggers fences in a list
     * @param fences fences to trigger
     */
    private void triggerFences(final Collection<CampaignVenue> fences)
        throws SQLiteException {
        _logger.debug("triggering fences");
        // An unknown campaign name makes campaignID NULL, and the NOT NULL constraint fails the
        // insert.
        SQLiteStatement st = _db.prepare
            ("INSERT INTO TriggeredFences" +
             "    (fenceID, campaignID, timestamp)" +
             "  VALUES" +
             "    (?, (SELECT id FROM Campaigns WHERE name = ?), " + datetime("?") + ")");
        try {
            for (CampaignVenue fence : fences) {
                st.reset()
                    .bind(1, fence.venueId)
                    .bind(2, fence.campaignName)
                    .bind(3, Utils.dateToSeconds(fence.timestamp))
                    .step();
            }
        } finally {
            st.dispose();
        }
    }

    /**
     * untriggers fences in a list
     * @param fences fences to untrigger
     */
    private void untriggerFences(final Collection<CampaignVenue> fences)
        throws SQLiteException {
        _logger.debug("untriggering fences");
        // An unknown campaign name matches no row.
        SQLiteStatement st = _db.prepare
            ("DELETE FROM TriggeredFences WHERE fenceID = ?" +
             "  AND campaignID = (SELECT id FROM Campaigns WHERE name = ?)");
        try {
            for (CampaignVenue fence : fences) {
                st.reset()
                    .bind(1, fence.venueId)
                    .bind(2, fence.campaignName)
                    .step();
            }
        } finally {
            st.dispose();
        }
    }

    /**
     * fetches untriggered fences with an ID
     * @param fenceID fence to trigger
     * @param timeSec time of the trigger
     * @param fences receives the untriggered fences
     */
    private void fetchUntriggeredFencesWithId(final long fenceID,
                                              final long timeSec,
                                              final Collection<CampaignVenue> fences)
        throws SQLiteException {
        // Returns each monitored campaign that links this fence and has not triggered it yet.
        // DISTINCT collapses a fence that appears in several tiles of one campaign.
        SQLiteStatement st = _db.prepare
            ("SELECT DISTINCT ft.fenceID, c.name, c.customText" +
             "  FROM FencesTiles ft" +
             "  JOIN CampaignTiles ct" +
             "    ON ft.campaignTileID = ct.id" +
             "  JOIN Campaigns c" +
             "    ON ct.campaignID = c.id" +
             " WHERE ft.fenceID = ?" +
             "   AND (EXISTS (SELECT 1 from MonitoredCampaigns" +
             "                 WHERE campaignName = '" + ALL_CAMPAIGN_NAME + "')" +
             "           OR c.name IN (SELECT campaignName from MonitoredCampaigns))" +
             "   AND NOT EXISTS" +
             "     (SELECT 1 FROM TriggeredFences tr" +
             "       WHERE tr.fenceID = ft.fenceID" +
             "         AND tr.campaignID = ct.campaignID)");
        try {
            st.bind(1, fenceID);
            fetchFencesWithQuery(st, timeSec, null, fences);
        } finally {
            st.dispose();
        }
    }

    /**
     * fetches triggered fences with an ID
     * @param fenceID fence to untrigger
     * @param timeSec time of the untrigger
     * @param fences array to receive triggered fences
     * @param enter receives the enter times of the triggered fences
     */
    private void fetchTriggeredFencesWithId(final long fenceID,
                                            final long timeSec,
                                            final Collection<CampaignVenue> fences,
                                            final Collection<Long> enter)
        throws SQLiteException {
        SQLiteStatement st = _db.prepare
            ("SELECT tr.fenceID, c.name, c.customText, strftime('%s', tr.timestamp)" +
             "  FROM TriggeredFences tr" +
             "  JOIN Campaigns c" +
             "    ON tr.campaignID = c.id" +
             " WHERE tr.fenceID = ?"
             );
        try {
            st.bind(1, fenceID);
            fetchFencesWithQuery(st, timeSec, enter, fences);
        } finally {
            st.dispose();
        }
    }

    /**
     * fetches results from a query containing the triggered fence info
     * @param st SQLiteStatement to execute
     * @param exit if non-null, then the timeSec value to set the exitTime to of the
     * CampaignVenue being fetched from DB
     * @param enter if non-null, then the enter values present at the third index of the st statement
     * @param venues returning list of CampaignVenues
     */
    private void fetchFencesWithQuery(final SQLiteStatement st,
                                      final Long exit,
                                      final Collection<Long> enter,
                                      final Collection<CampaignVenue> venues)
        throws SQLiteException {
        // When exit is given, every venue gets that time. Otherwise column 3 must hold epoch
        // seconds. fetchUntriggeredFencesWithId selects only three columns, so it must pass an
        // exit time.
        Date date = Utils.dateFromSecondsOrNull(exit);
        while (st.step()) {
            venues.add(new CampaignVenue(st.columnLong(0), st.columnString(1),
                                         date != null ? date : Utils.dateFromSeconds(st.columnLong(3)),
                                         st.columnString(2)));
            if (enter != null) {
                // Column 3 is read into enter even when exit is given; the untrigger path needs
                // the stored enter time.
                enter.add(st.columnLong(3));
            }
        }
    }

    private void logExitFences(final Collection<CampaignVenue> fences,
                               final Collection<Long> enters) {
        assert(fences.size() == enters.size());
        final Iterator<CampaignVenue> fenceIter = fences.iterator();
        final Iterator<Long> enterIter = enters.iterator();
        while (fenceIter.hasNext()) {
            CampaignVenue fence = fenceIter.next();
            Long enter = enterIter.next();
            if (_logger.isDebugEnabled()) {
                _logger.debug("untriggered fence: " + fence +
                              " entered: " + enter);
            }
            if (!logFence(fence.venueId,
                          fence.campaignName,
                          enter,
                          Utils.dateToSeconds(fence.timestamp))) {
                // The first failure skips the remaining entries; entries already written stay.
                return;
            }
        }
    }

    private boolean logFence(long fenceId,
                             String campaign,
                             long enter,
                             long exit) {
        // Errors are caught and reported as false, so a logging failure does not end the
        // surrounding transaction.
        SQLiteStatement st = null;
        try {
            st = _db.prepare("INSERT OR REPLACE INTO " + TABLE_FENCE_HISTORY +
                             "  VALUES" +
                             "    (?, ?, " +
                             datetime("?")+ ", " +
                             datetime("?") +
                             ")");
            st.bind(1, campaign)
                .bind(2, fenceId)
                .bind(3, enter)
                .bind(4, exit)
                .step();
            return true;
        } catch (SQLiteException ex) {
            _logger.error("problem logging exit fence", ex);
            return false;
        } finally {
            if (st != null) {
                st.dispose();
            }
        }
    }

    /**
     * checks for tiles that are unneeded items in a map
     * @param tiles campaign tiles grouped by tile; up to date ones are removed
     * @param campaigns the list of all current campaigns
     * @param retain return map of tiles to be kept for resolving fences
     */
    private void checkForNeededTilesAux
        (final Collection<Collection<CampaignTile>> tiles,
         final Map<String, String> campaigns,
         final Map<String, List<String>> retain)
        throws SQLiteException {
        final long now = Utils.timeNowSeconds();
        SQLiteStatement exists = null,
            st = null;
        try {
            exists = _db.prepare
                ("SELECT EXISTS " +
                 " (SELECT 1" +
                 "    FROM CampaignTiles ct" +
                 "    JOIN Tiles t" +
                 "      ON ct.tileID = t.id" +
                 "    JOIN Campaigns c" +
                 "      ON ct.campaignID = c.id" +
                 "   WHERE t.tileID = ?" +
                 "     AND c.name = ?" +
                 "     AND ct.version = ?)");
            st = _db.prepare("UPDATE Tiles" +
                             "   SET refreshTime = " +
                             datetime("?") +
                             " WHERE tileID = ?"
                             );
            for (Collection<CampaignTile> campaignTiles : tiles) {
                final int size = campaignTiles.size();
                if (size <= 0) {
                    continue;
                }
                // All entries of one inner collection are taken to share the first entry's tileId.
                final String tileID = campaignTiles.iterator().next().tileId;
                // args keeps every campaign name in the group, including the ones removed below.
                // The NOT IN then deletes links only for campaigns no longer listed for this tile.
                // size was counted before any removal, so it matches args.
                final List<String> args = new ArrayList<String>();
                for (Iterator<CampaignTile> iter = campaignTiles.iterator();
                     iter.hasNext(); ) {
                    final CampaignTile tile = iter.next();
                    args.add(tile.campaignName);
                    // A match on tile, campaign and version means the stored copy is current. The
                    // tile is recorded in retain and removed from the caller's collection, so only
                    // tiles still to fetch remain there.
                    exists.reset().bind(1, tileID).bind(2, tile.campaignName).bind(3, tile.version).step();
                    if (exists.columnInt(0) != 0) {
                        addTileIdent(tileID, tile.campaignName, retain);
                        iter.remove();
                    }
                }
                // refreshTime is set to epoch 0 while any campaign tile still needs fetching,
                // which makes it the oldest. It is set to now only when every campaign's version
                // matched.
                st.reset().bind(1, campaignTiles.size() > 0
                                ? 0
                                : now)
                    .bind(2, tileID)
                    .step();
                SQLiteStatement pendingRemoves = _db.prepare
                    ("DELETE FROM CampaignTiles WHERE id IN " +
                     "  (SELECT ct.id" +
                     "     FROM CampaignTiles ct" +
                     "     JOIN Tiles t" +
                     "       ON ct.tileID = t.id" +
                     "     JOIN Campaigns c" +
                     "       ON ct.campaignID = c.id" +
                     "    WHERE t.tileID = ?" +
                     "      AND c.name NOT IN (" + argsString(size) + "))");
                try {
                    pendingRemoves.bind(1, tileID);
                    bindStringArray(pendingRemoves, 2, args);
                    pendingRemoves.step();
                } finally {
                    pendingRemoves.dispose();
                }
            }
            // cleanCampaigns drops campaigns with no tiles left, and updateCampaigns then adds
            // every current name with its text. Current campaigns therefore exist before their
            // tiles arrive, and addCampaignTiles depends on that.
            cleanTriggeredFences();
            cleanCampaigns();
            updateCampaigns(campaigns);
        } finally {
            if (exists != null) {
                exists.dispose();
            }
            if (st != null) {
                st.dispose();
            }
        }
    }

    private Collection<FenceHistoryEntry> fetchFenceHistory(final int historyLimit)
        throws SQLiteException {
        final Collection<FenceHistoryEntry> out = new ArrayList<FenceHistoryEntry>();
        // This is the spatial history count; it decides how much of the limit the fence history
        // may use.
        final int totalHistorySize = getCountInTable(TABLE_HISTORY);
        final SQLiteStatement st = _db.prepare
            ("SELECT " + COLUMN_CAMPAIGN_NAME +
             "     , " + COLUMN_FENCE_ID +
             "     , strftime('%s'," + "c" + ")" +
             "     , strftime('%s',"+ COLUMN_TIME_OUT + ")" +
             "  FROM " + TABLE_FENCE_HISTORY +
             " ORDER BY " + COLUMN_TIME_OUT +
             " LIMIT ?");
        try {
            // Fence history gets the limit minus the spatial history's share, and that share is
            // capped at half the limit. With a limit of 10, 20 spatial entries leave 5 for fences,
            // and 2 spatial entries leave 8.
            st.bind(1, historyLimit -
                    Math.min(totalHistorySize, historyLimit / 2));
            while (st.step()) {
                out.add(new FenceHistoryEntry(st.columnString(0),
                                              st.columnLong(1),
                                              Utils.dateFromSeconds(st.columnLong(2)),
                                              Utils.dateFromSeconds(st.columnLong(3))
                        ));
            }
            return out;
        } catch (NumberFormatException ex) {
            _logger.error("error parsing number", ex);
            return null;
        } finally {
            st.dispose();
        }
    }

    /**
     * fetches spatial history items
     * @param historyLimit limit of history items to return
     */
    private Collection<HistoryEntry> fetchSpatialHistory(final int historyLimit)
        throws SQLiteException {
        final Collection<HistoryEntry> out = new ArrayList<HistoryEntry>();
        final SQLiteStatement st = _db.prepare
            ("SELECT " + COLUMN_SPATIAL_ID +
             "     , " + COLUMN_HPE +
             "     , strftime('%s',"+ "c" + ")" +
             "  FROM " + TABLE_HISTORY +
             " ORDER BY " + "c" +
             " LIMIT ?");
        try {
            st.bind(1, historyLimit);
            while (st.step()) {
                out.add(new HistoryEntry(st.columnString(0),
                                         st.columnDouble(1),
                                         Utils.dateFromSeconds(st.columnLong(2))));
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug("fetched " + out.size() + " history entries");
            }
            return out;
        } finally {
            st.dispose();
        }
    }

    /**
     * execute a history purge
     * @param table name of the table
     * @param column name of the column
     * @param maxEntries number of oldest entries to purge
     */
    private boolean execPurgeHistory(final String table, final String column, final int maxEntries) {
        // Nothing to purge: returns true without queueing a job.
        if (maxEntries <= 0) {
            return true;
        }
        return exec(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                purgeHistory(table, column, maxEntries);
                return true;
            }
        });
    }

    /**
     * execute a history purge
     * @param table name of the table
     * @param column name of the column
     * @param maxEntries number of oldest entries to purge
     */
    private void purgeHistory(final String table,
                              final String column,
                              final int maxEntries)
        throws SQLiteException {
        if (maxEntries <= 0) {
            return;
        }
        // Deletes the maxEntries oldest rows, ordered by column ascending, with the same rowid
        // form.
        final SQLiteStatement st = _db.prepare
            ("DELETE FROM " + table +
             " WHERE rowid IN" +
             "   (SELECT rowid" +
             "      FROM " + table +
             "     ORDER BY " + column +
             "     LIMIT ?)");
        try {
            st.bind(1, maxEntries).step();
        } finally {
            st.dispose();
        }
    }

    private Boolean anyExistsInTableSafe(final String table) {
        return query(new SimpleJob() {
            @Override protected Boolean job() throws SQLiteException {
                return anyExistsInTable(table);
            }
        });
    }

    private boolean anyExistsInTable(final String table) throws SQLiteException {
        return anyExistsInTable(table, false);
    }

    private boolean anyExistsInTable(final String table, final boolean not)
        throws SQLiteException {
        // table may carry a WHERE clause, which is formatted into the SQL as is. not=true turns
        // the check into SELECT NOT EXISTS and inverts the result.
        final int exists = getInt(String.format("SELECT %s EXISTS" +
                                                " (SELECT 1 FROM %s)",
                                                not ? "NOT" : "",
                                                table));
        return exists > 0;
    }

    private int retrieveSchemaVersion() throws SQLiteException {
        return getInt("PRAGMA user_version");
    }

    private void updateSchemaVersion(final int version) throws SQLiteException {
        _db.exec("PRAGMA user_version = " + version);
    }

    private void purgeRecentCampaignVisitsOverTimeLimitAux() throws SQLiteException {
        _logger.debug("purging recent campaign visits over time limit");
        // RECENT_VISITS_TIME_LIMIT is 2,592,000 s. A visit entered at or before that cutoff is
        // removed whether or not it was exited.
        final long when = Utils.timeNowSeconds() - RECENT_VISITS_TIME_LIMIT;
        final SQLiteStatement st = _db.prepare
            ("DELETE FROM CampaignVisits" +
             " WHERE enterTime <= " + datetime("?"));
        try {
            st.bind(1, when).step();
        } finally {
            st.dispose();
        }
    }

    private void purgeRecentCampaignVisitsOverEntryLimit() throws SQLiteException {
        _logger.debug("purging recent campaign visits over entry limit");
        // Deletes the oldest rows beyond the cap: with 103 visits the 3 oldest go, and with 80,
        // max(0, -20) deletes none. rowid is used because DELETE with LIMIT needs a compile option
        // SQLite leaves off by default.
        final SQLiteStatement st = _db.prepare
            ("DELETE FROM CampaignVisits WHERE rowid IN" +
             "   (SELECT rowid" +
             "      FROM CampaignVisits" +
             "     ORDER BY enterTime" +
             "     LIMIT max(0," +
             "       (SELECT COUNT(*)" +
             "          FROM CampaignVisits)" +
             "       - ?))");
        try {
            st.bind(1, RECENT_VISITS_LIMIT).step();
        } finally {
            st.dispose();
        }
    }

    private boolean anyExistsInScheme(final String column) throws SQLiteException {
        return anyExistsInTable("sqlite_master WHERE name = '" + column + "'");
    }

    private int getCountInTable(final String table) throws SQLiteException {
        return getInt("SELECT count(*) FROM " + table);
    }

    private int getInt(final String sql) throws SQLiteException {
        SQLiteStatement st = _db.prepare(sql);
        try {
            // -1 marks a statement that returned no row.
            return st.step() ? st.columnInt(0) : -1;
        } finally {
            st.dispose();
        }
    }

    private void runExec(final String sql) throws SQLiteException {
        SQLiteStatement st = _db.prepare(sql);
        try {
            st.step();
        } finally {
            st.dispose();
        }
    }

    /**
     * execute a transaction
     * @param job the job to run
     * @return true if successful
     */
    private boolean exec(final Job<Boolean> job) {
        final Boolean result = query(job);
        // A null result, from failure or a closed store, counts as false.
        return result != null && result;
    }

    private <T> T query(final Job<T> job) {
        if (_queue == null) {
            return null;
        }
        // complete() waits for the job. A failed job gives null, and so does a store whose queue
        // is closed or was never started.
        return _queue.execute(job).complete();
    }

    private abstract class Job<T> extends SQLiteJob<T> {
        protected abstract T job() throws SQLiteException;

        /**
         * runs a queued job
         *
         * @param con the sqlite connection
         *
         * @return result of the job
         *
         * @exception com.almworks.sqlite4java.SQLiteException if some
         *     database error occurred
         */
        @Override public T job(SQLiteConnection con) throws SQLiteException {
            // _db holds the connection only while a job runs on the queue's thread. Every helper
            // that touches _db must be called from inside a job.
            _db = con;
            T value = job();
            _db = null;
            return value;
        }

        @Override protected void jobError(Throwable error) {
            _logger.error("SQL job failed", error);
        }
    }

    private abstract class SimpleJob extends Job<Boolean> {}

    /**
     * a transaction that sandwiches the transaction method in a transaction
     * @param <T> type of the object to returned from the transaction
     */
    private abstract class Transaction<T> extends Job<T> {
        @SuppressWarnings("ConstantConditions")
        @Override protected T job() throws SQLiteException {
            // BEGIN and COMMIT wrap transaction(). A helper called inside must not begin its own
            // transaction, because SQLite rejects a nested BEGIN. An exception skips COMMIT.
            _db.exec("BEGIN");
            final T val = transaction();
            _db.exec("COMMIT");
            return val;
        }

        protected abstract T transaction() throws SQLiteException;
    }

    private abstract class SimpleTransaction extends Transaction<Boolean> {}

    /**
     * a special queue that prevents reincarnation of the queue after a failure, so that failed
     * jobs are not retried automatically
     */
    private static class NoReincarnationQueue extends SQLiteQueue {
        NoReincarnationQueue(File file) {
            super(file);
        }

        /**
         * An attached ':memory:' database belongs to one connection, so a reopened connection
         * would not have the history tables.
         */
        @Override protected boolean isReincarnationPossible() {
            return false;
        }
    }

    private static String datetime(final long time) {
        return datetime(Long.toString(time));
    }

    private static String datetime(final String str)
    {
        // Converts an epoch-seconds expression, often a "?" placeholder, to SQLite datetime text.
        // For example, datetime(0L) yields "datetime(0, 'unixepoch')".
        return "datetime(" + str + ", 'unixepoch')";
    }

    private static String argsString(final int num) {
        // For example, 3 gives "?,?,?".
        return Algorithms.repeatString("?", num, ",");
    }

    private static int bindStringArray(final SQLiteStatement st, 
                                       final int index,
                                       final List<String> values) throws SQLiteException {
        for (int i = 0; i < values.size(); ++i) {
            st.bind(index + i, values.get(i));
        }
        // Returns the next free placeholder: 3 values bound from index 2 use 2 to 4 and return 5.
        return index + values.size();
    }

    private static Pair<Double, Double> getSides(final S2LatLngRect bounds) {
        final S2LatLng sw = bounds.lo();
        final S2LatLng ne = bounds.hi();
        // nw takes the north latitude and west longitude, so the two distances are the west side
        // and the north side of the bounding rectangle.
        final S2LatLng nw = S2LatLng.fromRadians(ne.latRadians(), sw.lngRadians());
        return Pair.create(nw.getEarthDistance(sw), nw.getEarthDistance(ne));
    }

    private static double getBoundingCircleRadius(final S2LatLngRect bounds) {
        final Pair<Double, Double> points = getSides(bounds);
        // Half the diagonal of a square built on the longer side. Sides of 100 m and 60 m give 100
        // × √2 / 2 ≈ 70.7 m.
        return Math.max(points.first, points.second) * S2.M_SQRT2 / 2.0;
    }

    private static List<String> createTileGroupForLocation(final Location loc) {
        final int groupSize = 9;
        final int baseLevel = 2;
        // The level-2 tile id of the location, expanded by GeoMath into a group of 9 tiles around it.
        // These ids limit which stored tiles the location queries search.
        final long tileID = GeoMath.tileIdFromLocation(loc.getLatitude(),
                                                         loc.getLongitude(),
                                                         baseLevel);
        return GeoMath.createGroupFromTile(tileID, baseLevel, groupSize);
    }
}
