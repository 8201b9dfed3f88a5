/*
 * Keeps campaign geofences in step with the device location and reports venue entries and exits to
 * the client app. Location updates arrive through onLocation, fence crossings through the
 * callbacks built by the two fence inserters, and tiling events through _campaignTilingListener;
 * the crossing and tiling callbacks post their work onto _service before touching any state.
 * Location changes, tile modifications and fence crossings all feed startUpdateFencesTask, which
 * merges repeated requests into one delayed updateFences run. That run compares the store's
 * closest and triggered fences against the live enter and exit fence maps. Monitoring must first
 * be switched on by resumeCampaignMonitoring or one of the start methods, and disableMonitoring
 * cancels every fence and reconnects the location manager at the passive period.
 */
package com.fenbetia.accelerator;

import android.content.Intent;

import com.google.common.geometry.S1Angle;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.WKTGeoFence;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.geofencing.WktPolygonParser;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers itself as the location listener when constructed, so onLocation and onLocationError
 * receive the passive updates at first and, while monitoring, updates at the period chosen by
 * getPeriod.
 */
class CampaignManager implements LocationManager.LocationListener {
    private final Logger _logger = Logger.getLogger(CampaignManager.class);

    /**
     * Places an inside-type WKT fence for one venue fence id. Its callback does no work on the
     * calling thread: it posts the crossing to the service, where handleFenceCrossing marks the id
     * through _enterFenceUpdater. The callback returns WPS_CONTINUE, and removing the fence is
     * left to the next updateFences run.
     */
    private final IFenceInserter _enterFenceInserter = new IFenceInserter() {
        @Override
        public WPSGeoFence.Handle run(final long id, final String wkt) {
            final GeoFenceCallback callback = new GeoFenceCallback() {
                @Override
                public WPSContinuation handleGeoFence(WPSGeoFence geofence, final WPSLocation location) {
                    _service.post(new Runnable() {
                        public void run() {
                            if (_logger.isDebugEnabled())
                                _logger.debug("handleEnterFence: " + id);
                            // The location is cast to HybridLocation only to read its age, which
                            // the store receives together with the fence id.
                            handleFenceCrossing(id, ((HybridLocation) location).getAge(), CampaignVenue.CAMPAIGN_VENUE_TRANSITION_ENTER,
                                    _enterFenceUpdater);
                        }
                    });

                    return WPSContinuation.WPS_CONTINUE;
                }
            };

            return _locationManager.setGeoFence(new WKTGeoFence(wkt, WPSGeoFence.Type.WPS_GEOFENCE_INSIDE, Config.GEOFENCE_ENTER_PERIOD),
                    callback);
        }
    };

    /**
     * Mirror of _enterFenceInserter for triggered fences: an outside-type fence whose crossing is
     * passed to handleFenceCrossing with the exit transition and _exitFenceUpdater.
     */
    private final IFenceInserter _exitFenceInserter = new IFenceInserter() {
        @Override
        public WPSGeoFence.Handle run(final long id, final String wkt) {
            final GeoFenceCallback callback = new GeoFenceCallback() {
                @Override
                public WPSContinuation handleGeoFence(WPSGeoFence geofence, final WPSLocation location) {
                    _service.post(new Runnable() {
                        public void run() {
                            if (_logger.isDebugEnabled())
                                _logger.debug("handleExitFence: " + id);
                            handleFenceCrossing(id, ((HybridLocation) location).getAge(), CampaignVenue.CAMPAIGN_VENUE_TRANSITION_EXIT,
                                    _exitFenceUpdater);
                        }
                    });

                    return WPSContinuation.WPS_CONTINUE;
                }
            };

            return _locationManager.setGeoFence(new WKTGeoFence(wkt, WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE, Config.GEOFENCE_EXIT_PERIOD),
                    callback);
        }
    };

    /**
     * Returns the venues the store newly triggered for this id. An empty collection means nothing
     * changed and null means the store call failed; handleFenceCrossing treats these two cases
     * differently.
     */
    private final IFenceUpdater _enterFenceUpdater = new IFenceUpdater() {
        @Override
        public Collection<CampaignVenue> run(long id, Timer age) {
            return _store.triggerFencesWithId(id, age);
        }
    };

    /**
     * Same contract as _enterFenceUpdater, but asks the store to untrigger the venues behind the
     * id.
     */
    private final IFenceUpdater _exitFenceUpdater = new IFenceUpdater() {
        @Override
        public Collection<CampaignVenue> run(long id, Timer age) {
            return _store.untriggerFencesWithId(id, age);
        }
    };

    /**
     * Each tiling event is posted to the service and handled by the matching private method of the
     * enclosing manager, so tiling callbacks never change fence or monitoring state directly.
     */
    private final Tiling.Listener _campaignTilingListener = new Tiling.Listener() {
        @Override
        public void onTileModified() {
            _service.post(new Runnable() {
                @Override
                public void run() {
                    _logger.debug("onTileModified");
                    CampaignManager.this.onTileModified();
                }
            });
        }

        @Override
        public void onTileBoundaryChanged(final S2LatLngRect boundary) {
            _service.post(new Runnable() {
                @Override
                public void run() {
                    if (_logger.isDebugEnabled())
                        _logger.debug("onTileBoundaryChanged: " + boundary);
                    CampaignManager.this.onTileBoundaryChanged(boundary);
                }
            });
        }

        @Override
        public void onPermanentError(final int errorCode) {
            _service.post(new Runnable() {
                @Override
                public void run() {
                    _logger.error("onPermanentError");
                    CampaignManager.this.onPermanentError(errorCode);
                }
            });
        }

        @Override
        public void onDownloadError() {
            _service.post(new Runnable() {
                @Override
                public void run() {
                    _logger.debug("onDownloadError");
                    CampaignManager.this.onDownloadError();
                }
            });
        }

        @Override
        public void onDownloadErrorResolved() {
            _service.post(new Runnable() {
                @Override
                public void run() {
                    _logger.debug("onDownloadErrorResolved");
                    CampaignManager.this.onDownloadErrorResolved();
                }
            });
        }
    };

    /**
     * Used for the tile and boundary fences. Those fences matter only while they are registered
     * with the location manager, so their callback does nothing and returns WPS_CONTINUE.
     */
    private static final GeoFenceCallback EMPTY_FENCE_CALLBACK = new GeoFenceCallback() {
        @Override
        public WPSContinuation handleGeoFence(WPSGeoFence geofence, WPSLocation location) {
            return WPSContinuation.WPS_CONTINUE;
        }
    };

    /**
     * Delay passed to postDelayed, so several triggers that arrive within it collapse into one
     * fence update.
     */
    private static final int UPDATE_FENCES_TASK_DELAY = 5000;

    /**
     * Upper bound on ids passed to one fetchVenueInfo call; extra ids are dropped, not batched.
     */
    private static final int MAX_VENUE_BY_ID_LIMIT = 100;
    /**
     * Evaluates to 300000 and is used only as the age limit for the error fallback in
     * fetchVenueInfoAtLocation.
     */
    private static final int MAX_NEARBY_LOCATION_AGE = 5 * 60 * 1000;

    private final AcceleratorService _service;
    private final LocationManager _locationManager;
    private final CampaignStore _store;
    private final Tiling _tiling;

    /**
     * Master flag; every event handler below returns early while it is false.
     */
    private boolean _monitoring;
    /**
     * Non-null exactly while an update is posted and has not yet run or been cancelled;
     * startUpdateFencesTask uses it to avoid posting twice.
     */
    private Runnable _updateFencesTask;
    /**
     * Set by download errors from tiling; while true, getPeriod asks for the faster refresh
     * period.
     */
    private boolean _error;

    /**
     * Most recent location from onLocation, starting as NULL_LOCATION until the first fix.
     */
    private HybridLocation _lastLocation = NULL_LOCATION;
    /**
     * Location used by the last completed updateFences run; onLocation compares against it to skip
     * near-identical fixes.
     */
    private HybridLocation _lastProcessedLocation = NULL_LOCATION;

    /**
     * Live enter fences keyed by store fence id; kept in step with the store by updateFences.
     */
    private final Map<Long, WPSGeoFence.Handle> _enterFences = new HashMap<Long, WPSGeoFence.Handle>();
    /**
     * Live exit fences keyed by fence id, one for each fence the store reports as triggered.
     */
    private final Map<Long, WPSGeoFence.Handle> _exitFences = new HashMap<Long, WPSGeoFence.Handle>();

    /**
     * Outside-type fence around the current tile boundary; whether it is null also decides the
     * location period in getPeriod.
     */
    private WPSGeoFence.Handle _tileFence;
    /**
     * Circular outside fence around the last processed location, sized from the nearest fence that
     * was not placed.
     */
    private WPSGeoFence.Handle _boundaryFence;

    /**
     * These two fields are the only ones declared for reads across threads (volatile and
     * copy-on-write); at most one of the two modes is in effect at a time.
     */
    private volatile boolean _monitoringForAllCampaigns;
    private final Set<String> _monitoredCampaigns = new CopyOnWriteArraySet<String>();

    /**
     * Single slot for the caller of fetchVenueInfoAtLocation; the report methods clear it once a
     * result or error is delivered.
     */
    private Callback<AcceleratorClient.VenueInfoListener> _venueAtLocationCallback;

    /**
     * checkForKeyChange runs before the purge and before the listener connects, so a store cleared
     * for a new key is purged and then fed locations in that order.
     */
    CampaignManager(AcceleratorService service, AndroidEnvironment environment, LocationManager locationManager,
            CampaignStore store, ServerProtocol protocol, Settings settings) {
        _service = service;
        _locationManager = locationManager;
        _store = store;
        _tiling = new Tiling(_campaignTilingListener, environment, protocol, _store, settings);

        checkForKeyChange(settings, store);

        // purge any campaign visits over the time limit
        store.purgeRecentCampaignVisitsOverTimeLimit();

        // request periodic position updates
        _locationManager.connect(this, LocationManager.PASSIVE_PERIOD);
    }

    /**
     * Only disconnects and destroys tiling; fences are not cancelled here, that happens in
     * disableMonitoring.
     */
    void destroy() {
        // disconnect from campaign location manager
        _locationManager.disconnect(this);

        // stop tiling (if necessary)
        _tiling.destroy();
    }

    /**
     * Restores the monitoring mode saved in the store. A null from the store means the read failed
     * and returns false; an empty individual list also returns false and leaves monitoring off.
     */
    boolean resumeCampaignMonitoring() {
        boolean ret;

        _logger.debug("checking if campaign monitoring should be resumed");
        Boolean monitoringForAllCampaigns = _store.checkIfMonitoringAllCampaigns();
        if (monitoringForAllCampaigns == null) {
            ret = false;
        } else if (monitoringForAllCampaigns) {
            _logger.debug("resuming monitoring for all campaigns");
            _monitoringForAllCampaigns = true;

            enableMonitoring();

            ret = true;
        } else {
            Collection<String> campaigns = _store.fetchMonitoredCampaigns();
            if (campaigns == null) {
                ret = false;
            } else if (!campaigns.isEmpty()) {
                _logger.debug("resuming monitoring for individual campaigns");
                _monitoredCampaigns.addAll(campaigns);

                enableMonitoring();

                ret = true;
            } else {
                _logger.debug("not resuming campaign monitoring");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Always returns 0. If the store call returns null, nothing changes locally; otherwise the
     * mode switches to all campaigns whether or not monitoring was already running.
     */
    int startMonitoringForAllCampaigns() {
        int ret;

        if (_monitoringForAllCampaigns) {
            _logger.debug("already monitoring for all campaigns");
            assert _monitoring;
            ret = 0;
        } else {
            Boolean updated = _store.startMonitoringForAllCampaigns();
            if (updated == null)
                ret = 0;
            else {
                assert updated;

                _monitoringForAllCampaigns = true;

                if (!_monitoring) {
                    _logger.debug("starting monitoring for all campaigns");
                    enableMonitoring();
                } else {
                    _logger.debug("already started so changing running parameters");

                    // The all-campaigns mode supersedes the individual set, so it is emptied
                    // rather than kept alongside.
                    _monitoredCampaigns.clear();
                }

                // make sure that campaign tiling starts
                _tiling.refreshTiles(_lastLocation.clone());

                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Only _monitoring is checked, so this also stops monitoring in individual-campaign mode.
     */
    int stopMonitoringForAllCampaigns() {
        int ret;

        if (!_monitoring) {
            _logger.debug("already not monitoring for any campaigns");
            ret = 0;
        } else {
            Boolean updated = _store.stopMonitoringForAllCampaigns();
            assert updated == null || updated;

            disableMonitoring();

            ret = 0;
        }

        return ret;
    }

    /**
     * Always returns 0. A campaign already covered by all-campaign mode or already in the set is a
     * no-op; a null from the store leaves local state unchanged.
     */
    int startMonitoringForCampaign(String campaignName) {
        int ret;

        if (_monitoringForAllCampaigns) {
            _logger.debug("already monitoring for all campaigns");
            assert _monitoring;
            ret = 0;
        } else if (_monitoredCampaigns.contains(campaignName)) {
            _logger.debug("already monitoring for specified campaign");
            assert _monitoring;
            ret = 0;
        } else {
            Boolean updated = _store.startMonitoringForCampaign(campaignName);
            if (updated == null)
                ret = 0;
            else {
                assert updated;

                _monitoredCampaigns.add(campaignName);

                if (!_monitoring) {
                    _logger.debug("starting monitoring individual campaign");
                    enableMonitoring();
                } else {
                    // nothing special to do here (not monitoring for campaign but need to update
                    // the venue list via the campaign store)
                    _logger.debug("already started so changing running parameters");
                }

                // make sure that campaign tiling starts
                _tiling.refreshTiles(_lastLocation.clone());

                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Always returns 0. An individual campaign cannot be removed while all campaigns are
     * monitored; removing the last one disables monitoring entirely.
     */
    int stopMonitoringForCampaign(String campaignName) {
        int ret;

        if (!_monitoring) {
            _logger.debug("already not monitoring for any campaigns");
            ret = 0;
        } else if (_monitoringForAllCampaigns) {
            if (_logger.isDebugEnabled())
                _logger.debug("currently monitoring all campaigns, so can't stop an individual one");
            ret = 0;
        } else {
            assert !_monitoredCampaigns.isEmpty();

            if (!_monitoredCampaigns.contains(campaignName)) {
                _logger.debug("already not monitoring for specified campaign");
                ret = 0;
            } else {
                Boolean updated = _store.stopMonitoringForCampaign(campaignName);

                // Removed locally even when the store call returned null.
                _monitoredCampaigns.remove(campaignName);

                if (_monitoredCampaigns.isEmpty()) {
                    assert updated == null || updated;

                    disableMonitoring();

                    ret = 0;
                } else {
                    // With campaigns still left, the store is expected to report no mode change,
                    // and only the fence sets need refreshing.
                    assert updated == null || !updated;

                    // this will prevent enter location updates from showing up
                    startUpdateFencesTask();

                    ret = 0;
                }
            }
        }

        return ret;
    }

    /**
     * Reads the volatile flag, so it can be called off the service thread.
     */
    boolean isMonitoringAllCampaigns() {
        return _monitoringForAllCampaigns;
    }

    /**
     * Returns a copy, so callers cannot change the live set.
     */
    Set<String> getMonitoredCampaigns() {
        return new HashSet<String>(_monitoredCampaigns);
    }

    /**
     * A null from the store (a failed fetch) is turned into an empty set, so callers cannot tell a
     * failure from no triggered venues.
     */
    Set<CampaignVenue> getCurrentVenues() {
        Set<CampaignVenue> ret;

        Set<CampaignVenue> venues = _store.fetchTriggeredVenues();
        if (venues == null) {
            ret = new HashSet<CampaignVenue>();
        } else {
            ret = venues;
        }

        return ret;
    }

    /**
     * Answers at once from _lastLocation when Utils.isGood accepts it; otherwise asks for one
     * location fix and answers when it arrives or fails.
     */
    void fetchNearbyMonitoredVenues(final int limit,
            final Callback<AcceleratorClient.NearbyMonitoredVenuesListener> callback) {
        // check if the last known location is within the age limit
        if (Utils.isGood(_lastLocation)) {
            _logger.debug("fetching nearby monitored venues using last location");

            fetchNearbyMonitoredVenues(limit, _lastLocation, callback);
        } else {
            // create and install location listener to force a location update
            _logger.debug("location update required for nearby monitored venues");

            LocationManager.LocationListener listener = new LocationManager.LocationListener() {
                @Override
                public void onLocation(HybridLocation location) {
                    fetchNearbyMonitoredVenues(limit, location, callback);
                }

                @Override
                public void onLocationError(WPSReturnCode error) {
                    // check if we have any last location at all
                    if (!_lastLocation.isNull()) {
                        _logger.debug("falling back to last location on error");
                        fetchNearbyMonitoredVenues(limit, _lastLocation, callback);
                    } else {
                        reportNearbyMonitoredVenuesError(callback, AcceleratorStatusCodes.ERROR_CANNOT_DETERMINE_LOCATION);
                    }
                }
            };

            _locationManager.oneshot(listener);
        }
    }

    /**
     * A null list from the store becomes a generic ERROR; an empty list is reported as a
     * successful fetch.
     */
    private void fetchNearbyMonitoredVenues(final int limit, final HybridLocation location,
            final Callback<AcceleratorClient.NearbyMonitoredVenuesListener> callback) {
        if (_logger.isDebugEnabled())
            _logger.debug("feching nearby monitered venues using location: " + location);

        List<NearbyCampaignVenue> ret = _store.fetchNearbyVenuesToLocation(location, limit);
        if (ret != null)
            reportNearbyMonitoredVenuesFetched(callback, ret);
        else
            reportNearbyMonitoredVenuesError(callback, AcceleratorStatusCodes.ERROR);
    }

    /**
     * An empty id list is answered with an empty result, not an error. With 130 ids, the warning
     * says 30 are ignored and the first 100 are kept; subList is a view over the caller's list.
     */
    void fetchVenueInfo(List<Long> venueIds, final Callback<AcceleratorClient.VenueInfoListener> callback) {
        if (venueIds.size() <= 0) {
            _logger.error("list of venues is empty");
            reportEmptyVenueList(callback);
            return;
        }

        if (venueIds.size() > MAX_VENUE_BY_ID_LIMIT) {
            if (_logger.isWarnEnabled())
                _logger.warn("ignoring " + (venueIds.size() - MAX_VENUE_BY_ID_LIMIT) + " entries over limit of "
                        + MAX_VENUE_BY_ID_LIMIT);
            venueIds = venueIds.subList(0, MAX_VENUE_BY_ID_LIMIT);
        }
        _tiling.fetchVenueInfo(venueIds, callback);
    }

    /**
     * Only one request can be pending. A second call aborts the first and takes over the slot, so
     * the result still in flight is delivered to the newer callback.
     */
    void fetchVenueInfoAtLocation(final Callback<AcceleratorClient.VenueInfoListener> callback) {
        if (_venueAtLocationCallback != null) {
            _logger.warn("aborting venue at location operation already in progress");
            reportVenueAtLocationError(AcceleratorStatusCodes.ERROR_OPERATION_ABORTED);
            // the operation already in progress reports to the new callback
            _venueAtLocationCallback = callback;
            return;
        }
        _venueAtLocationCallback = callback;

        // check if the last known location is within the age limit
        if (Utils.isGood(_lastLocation)) {
            _logger.debug("fetching venues using last location");

            fetchVenueInfoAtLocation(_lastLocation);
        } else {
            // create and install location listener to force a location update
            _logger.debug("location update required for venues at location");

            LocationManager.LocationListener listener = new LocationManager.LocationListener() {
                @Override
                public void onLocation(HybridLocation location) {
                    fetchVenueInfoAtLocation(location);
                }

                @Override
                public void onLocationError(WPSReturnCode error) {
                    // check if last location was good, and if so use that otherwise give up
                    if (Utils.locationWithin(_lastLocation, MAX_NEARBY_LOCATION_AGE)) {
                        _logger.debug("falling back to last location on error");
                        fetchVenueInfoAtLocation(_lastLocation);
                    } else {
                        reportVenueAtLocationError(AcceleratorStatusCodes.ERROR_CANNOT_DETERMINE_LOCATION);
                    }
                }
            };

            _locationManager.oneshot(listener);
        }
    }

    void fetchRecentCampaignVisits(final int limit,
            final Callback<AcceleratorClient.CampaignVisitsListener> callback) {
        List<CampaignVisit> ret = _store.fetchRecentCampaignVisits(limit);
        if (ret != null)
            reportRecentCampaignVisitsFetched(callback, ret);
        else
            reportRecentCampaignVisitsError(callback, AcceleratorStatusCodes.ERROR);
    }

    /**
     * Both outcomes go through the single-slot report methods, which clear
     * _venueAtLocationCallback once they have delivered.
     */
    private void fetchVenueInfoAtLocation(HybridLocation location) {
        assert _venueAtLocationCallback != null;
        assert !location.isNull();

        if (_logger.isDebugEnabled())
            _logger.debug("feching venues using location: " + location);

        AcceleratorClient.VenueInfoListener listener = new AcceleratorClient.VenueInfoListener() {
            @Override
            public void onVenueInfoFetched(List<VenueInfo> ret) {
                reportVenueAtLocationResult(ret);
            }

            @Override
            public void onVenueInfoError(int errorCode) {
                reportVenueAtLocationError(errorCode);
            }
        };

        _tiling.fetchVenueInfo(location, Callback.create(listener, _service.getLooper()));
    }

    /**
     * Delivers to whatever callback is in the slot when the result arrives, then frees the slot
     * for the next request.
     */
    private void reportVenueAtLocationResult(List<VenueInfo> ret) {
        assert _venueAtLocationCallback != null;
        reportVenueResult(_venueAtLocationCallback, ret);
        _venueAtLocationCallback = null;
    }

    /**
     * Also called to abort a pending request, which reports the error to the callback in the slot
     * at that moment.
     */
    private void reportVenueAtLocationError(int errorCode) {
        assert _venueAtLocationCallback != null;
        reportVenueError(_venueAtLocationCallback, errorCode);
        _venueAtLocationCallback = null;
    }

    // LocationManager.LocationListener
    @Override
    public void onLocation(HybridLocation location) {
        // save the location
        _lastLocation = location;

        // purge any campaign visits over the time limit
        _store.purgeRecentCampaignVisitsOverTimeLimit();

        // update the campaign tiling
        _tiling.updateLocation(location.clone());

        // report the location to the client app
        reportLocation(_lastLocation);
        // Everything above runs on every fix, monitoring or not: the location is stored, visits
        // are purged, tiling is updated and the client is told. Only fence work depends on
        // monitoring.
        if (!_monitoring) {
            // if we're not actively monitoring, don't do anything
            _logger.debug("skipping since not monitoring");
            return;
        }

        // A fix 1.0 or less from the last processed location by GeoMath.distance is skipped.
        // _lastProcessedLocation is null until the first updateFences run, so the first fix always
        // gets through.
        if (!_lastProcessedLocation.isNull() && GeoMath.distance(_lastLocation, _lastProcessedLocation) <= 1.0) {
            if (_logger.isDebugEnabled())
                _logger.debug("not updating fences since location is too close to previous one");
            return;
        }

        // Fences are not updated here; the work is deferred and merged with other triggers.
        startUpdateFencesTask();
    }

    /**
     * Only an unauthorized error is passed on to the client, and only while monitoring; other
     * errors are ignored.
     */
    @Override
    public void onLocationError(WPSReturnCode error) {
        if (!_monitoring)
            return;

        if (error == WPSReturnCode.WPS_ERROR_UNAUTHORIZED)
            reportError(AcceleratorStatusCodes.ERROR_UNAUTHORIZED);
    }

    /**
     * The client is told about the tile change before the fence refresh is scheduled, since the
     * store's fence set may have changed with the tile.
     */
    private void onTileModified() {
        if (!_monitoring) {
            // if we're not actively monitoring, don't do anything
            _logger.debug("skipping since not monitoring");
            return;
        }

        reportTileModified();
        startUpdateFencesTask();
    }

    /**
     * Replaces the tile fence, which may also change the location period.
     */
    private void onTileBoundaryChanged(S2LatLngRect boundary) {
        if (!_monitoring) {
            // if we're not actively monitoring, don't do anything
            _logger.debug("skipping since not monitoring");
            return;
        }

        updateTileFence(boundary);
    }

    /**
     * stopMonitoringForAllCampaigns disables monitoring in either mode, so a permanent tiling
     * error ends all campaign monitoring after the client is told.
     */
    private void onPermanentError(int errorCode) {
        // report error and disable monitoring
        reportError(errorCode);
        stopMonitoringForAllCampaigns();
    }

    /**
     * Switches to the faster location period through updateError while a download is failing.
     */
    private void onDownloadError() {
        if (!_monitoring) {
            _logger.debug("skipping since not monitoring");
            return;
        }

        updateError(true);
    }

    /**
     * Clears the error flag, letting getPeriod return to the background period if a tile fence
     * exists.
     */
    private void onDownloadErrorResolved() {
        if (!_monitoring) {
            _logger.debug("skipping since not monitoring");
            return;
        }

        updateError(false);
    }

    /**
     * Shared path for enter and exit crossings; the updater chooses whether the store triggers or
     * untriggers. A crossing that arrives after monitoring stopped is dropped.
     */
    private void handleFenceCrossing(long id, Timer age, int transition, IFenceUpdater updater) {
        if (!_monitoring) {
            // if we're not actively monitoring, don't do anything
            _logger.debug("skipping since not monitoring");
            return;
        }

        Collection<CampaignVenue> ret = updater.run(id, age);
        if (ret == null) {
            _logger.error("problem marking fence crossing");
            return;
        }

        // An empty result means the store already had this state for the id, so nothing is
        // reported or rescheduled.
        if (ret.size() <= 0) {
            _logger.warn("fence is already marked");
            return;
        }

        // After a successful transition the fence sets are rebuilt, so a venue now triggered gets
        // an exit fence and one untriggered drops out of the exit set.
        reportVenueCrossings(ret, transition);
        startUpdateFencesTask();
    }

    /**
     * Sets _monitoring before anything else so that callbacks fired during start-up are not
     * skipped. The location period is taken from getPeriod, which gives the refresh period here
     * because no tile fence exists yet.
     */
    private void enableMonitoring() {
        _logger.debug("enable monitoring for campaigns");

        _monitoring = true;

        // just in case there's an error still lingering
        _error = false;

        // start up the accelerator service (if necessary)
        _service.start();

        // request rapid position updates
        _locationManager.connect(this, getPeriod());

        // start the campaign tiling (but we can't manually refresh tiles yet because we don't have
        // a location)
        _tiling.start();

        // if we already have an initial location go ahead and start tiling
        if (!_lastLocation.isNull()) {
            // Tiling gets a copy of the known location at once, and fences are scheduled, without
            // waiting for the next fix.
            _tiling.updateLocation(_lastLocation.clone());
            startUpdateFencesTask();
        }
    }

    /**
     * Tiling and any pending update stop before fences are cancelled, so no queued update can
     * re-create fences afterward.
     */
    void disableMonitoring() {
        _logger.debug("disable monitoring for campaigns");

        // stop the campaign tiling
        _tiling.stop();

        // cancel any pending fence update
        stopUpdateFencesTaskWithError();

        // connect to location manager
        _locationManager.connect(this, LocationManager.PASSIVE_PERIOD);

        // we can now stop the service (if necessary)
        _service.stop();

        // remove all fences except for periodic location
        removeAllActiveFences();

        _monitoringForAllCampaigns = false;
        _monitoredCampaigns.clear();

        _monitoring = false;
        // Reset so the first fix after re-enabling is not skipped by the distance check in
        // onLocation.
        _lastProcessedLocation = NULL_LOCATION;
    }

    /**
     * Needs both monitoring and a known location. Enter fences are updated before exit fences, and
     * only a completed run records _lastProcessedLocation.
     */
    private void updateFences() {
        if (!_monitoring) {
            // if we're not actively monitoring, don't do anything
            _logger.debug("skipping since not monitoring");
            return;
        }

        if (_lastLocation.isNull()) {
            _logger.debug("skipping since location is null");
            return;
        }

        updateEnterFences();
        updateExitFences();

        // The same object as _lastLocation, not a copy; onLocation compares against it by
        // distance.
        _lastProcessedLocation = _lastLocation;
    }

    /**
     * Asks the store for fences nearest the last location, passing 100 and 200. If 100 or more
     * come back, the last one is not placed but marks the edge of the covered area: with exactly
     * 100 results, 99 become enter fences and the 100th sizes the boundary fence.
     */
    private void updateEnterFences() {
        _logger.debug("updating enter fences");

        List<Fence> fences = _store.fetchClosestFencesToLocation(_lastLocation, 100, 200);
        if (fences == null)
            return;

        Fence boundaryFence = null;

        // since we got the boundary, we need to remove the one at the end of the list so it
        // doesn't cause its geofence to be created
        if (fences.size() >= 100) {
            boundaryFence = fences.remove(fences.size() - 1);
        }

        updateFences(_enterFences, fences, _enterFenceInserter);
        updateBoundaryFence(boundaryFence);
    }

    private void updateExitFences() {
        _logger.debug("updating exit fences");

        // Exit fences track exactly the fences the store reports as triggered; a null result
        // leaves the current exit fences as they are.
        updateFences(_exitFences, _store.fetchTriggeredFences(), _exitFenceInserter);
    }

    /**
     * Brings the live map in line with items by id. With live ids {1,2,3} and new ids {2,3,4}: 1
     * is stale and cancelled, 2 and 3 are kept, and only 4 is inserted, ending with {2,3,4}. A
     * null items collection leaves the map untouched.
     */
    private void updateFences(Map<Long, WPSGeoFence.Handle> fences, Collection<Fence> items, IFenceInserter insert) {
        if (items == null)
            return;

        boolean debug = _logger.isDebugEnabled();

        if (debug)
            _logger.debug("previous fences: " + fences.keySet());

        // create map of fence wkts keyed by ID (throwing away type since already known)
        Map<Long, String> newFences = new HashMap<Long, String>(items.size());
        for (Fence fence : items)
            newFences.put(fence.id, fence.wkt);

        // find all existing fences that aren't in the new list and remove them
        Map<Long, WPSGeoFence.Handle> staleFences = new HashMap<Long, WPSGeoFence.Handle>(fences);
        // Working on a copy keeps the live map intact until the new list has been reduced by it
        // below.
        staleFences.keySet().removeAll(newFences.keySet());
        for (WPSGeoFence.Handle handle : staleFences.values())
            cancelFence(handle);

        // remove all fences in new list that already exist (no need to add them again)
        newFences.keySet().removeAll(fences.keySet());

        // remove stale fences
        fences.keySet().removeAll(staleFences.keySet());

        // finally, add any new fences
        for (Map.Entry<Long, String> entry : newFences.entrySet()) {
            // The insert strategy decides the fence type and the crossing callback.
            WPSGeoFence.Handle handle = insert.run(entry.getKey(), entry.getValue());
            // A failed insert is not stored, so that id counts as new on the next run and is tried
            // again.
            if (handle != null)
                fences.put(entry.getKey(), handle);
            else {
                if (_logger.isErrorEnabled())
                    _logger.error("problem adding fence: ID:" + entry.getKey() + " wkt:" + entry.getValue());
            }
        }

        if (debug)
            _logger.debug("new fences: " + fences.keySet());
    }

    /**
     * Builds a circle around the last location that reaches just short of the nearest fence not
     * placed. Using the values in the comment below, a 400 distance gives a 250 radius and a 120
     * distance gives the 50 minimum. A WKT parse failure yields -1 and so also falls to the
     * minimum.
     */
    private void updateBoundaryFence(Fence fence) {
        // always cancel old fence if there was one
        cancelFence(_boundaryFence);
        _boundaryFence = null;

        // if we don't have a boundary fence, don't set a new one
        if (fence == null)
            return;

        // get distance to polygon and subtract 150 meters, but never less the minimum of 50 meters
        int boundaryDistance = Math.max(distanceToPolygon(_lastLocation, fence.wkt) - Config.BOUNDARY_FENCE_BUFFER, Config.MIN_BOUNDARY_FENCE);
        // Outside type: leaving the circle means the device may be nearing fences not yet placed.
        // EMPTY_FENCE_CALLBACK does nothing itself; the new fix is what leads to a refresh.
        _boundaryFence = _locationManager.setGeoFence(new WPSGeoFence(_lastLocation.getLatitude(),
                _lastLocation.getLongitude(), boundaryDistance, WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE, 240000),
                EMPTY_FENCE_CALLBACK);
    }

    /**
     * The period is read before the tile fence is cancelled because getPeriod depends on it. An
     * empty boundary leaves no tile fence, which switches getPeriod to the refresh period.
     */
    private void updateTileFence(S2LatLngRect boundary) {
        _logger.debug("updating tile fence");

        int period = getPeriod();

        cancelFence(_tileFence);
        _tileFence = null;

        // if we got a bounding box
        if (!boundary.isEmpty()) {
            _tileFence = _locationManager.setGeoFence(new WKTGeoFence(toWkt(boundary),
                    WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE, 240000), EMPTY_FENCE_CALLBACK);
        }

        checkPeriodUpdate(period);
    }

    /**
     * Requests are merged: while one task is pending, further calls return at once, so a burst of
     * fixes and crossings causes a single updateFences run after the delay.
     */
    private void startUpdateFencesTask() {
        _logger.debug("starting update fence task");

        if (_updateFencesTask != null) {
            _logger.debug("update fence task already pending");
            return;
        }

        _updateFencesTask = new Runnable() {
            public void run() {
                _logger.debug("updateFencesTask");
                CampaignManager.this.updateFencesTask();
            }
        };

        // if we had a failure posting the task, then reset the reference to it so we can try
        // again later
        if (!_service.postDelayed(_updateFencesTask, UPDATE_FENCES_TASK_DELAY)) {
            // A failed post leaves no pending task, so the next call can try again.
            _updateFencesTask = null;
        }
    }

    /**
     * Only drops the reference; used after the task has run, when there is nothing left to remove
     * from the queue.
     */
    private void stopUpdateFencesTask() {
        _logger.debug("stopping update fence task");

        _updateFencesTask = null;
    }

    /**
     * Removes a posted but not yet run task before dropping the reference, so a later updateFences
     * cannot run after monitoring stops.
     */
    private void stopUpdateFencesTaskWithError() {
        _logger.debug("stopping update fence task");

        if (_updateFencesTask != null)
            _service.removeCallbacks(_updateFencesTask);

        stopUpdateFencesTask();
    }

    /**
     * The reference is cleared after the update, so triggers raised during updateFences are
     * absorbed by the task that is still running and do not schedule another.
     */
    private void updateFencesTask() {
        updateFences();
        stopUpdateFencesTask();
    }

    /**
     * A null handle is a no-op; a failed cancel is logged, and the failed handle is not retried.
     */
    private void cancelFence(WPSGeoFence.Handle handle) {
        if (handle == null)
            return;

        WPSReturnCode ret = _locationManager.cancelGeoFence(handle);
        if (ret != WPSReturnCode.WPS_OK) {
            if (_logger.isErrorEnabled())
                _logger.error("problem cancelling fence: " + ret);
            assert false;
        }
    }

    /**
     * Every handle is cancelled first and the fields and maps are cleared afterward, so the maps
     * stay intact while they are iterated.
     */
    private void removeAllActiveFences() {
        // cancel tile fence
        cancelFence(_tileFence);

        // cancel boundary fence
        cancelFence(_boundaryFence);

        // cancel enter fences
        for (WPSGeoFence.Handle handle : _enterFences.values())
            cancelFence(handle);

        // cancel exit fences
        for (WPSGeoFence.Handle handle : _exitFences.values())
            cancelFence(handle);

        _boundaryFence = null;
        _tileFence = null;
        _enterFences.clear();
        _exitFences.clear();
    }

    /**
     * Returns REFRESH_PERIOD whenever a download error is set or no tile fence exists, otherwise
     * BACKGROUND_PERIOD.
     */
    private int getPeriod() {
        int ret;

        if (_error || _tileFence == null) {
            // there was an error with the download or we don't currently have a valid fence, so
            // request a rapid location to try to recover
            ret = Config.REFRESH_PERIOD;
        } else {
            // request a coarse location at most once per day since we also have a fence set for our
            // tile
            ret = Config.BACKGROUND_PERIOD;
        }

        return ret;
    }

    /**
     * The period is read before the flag changes, so checkPeriodUpdate can tell whether the change
     * moved the period. Setting the error with a tile fence in place moves it from
     * BACKGROUND_PERIOD to REFRESH_PERIOD and reconnects.
     */
    private void updateError(boolean isError) {
        int period = getPeriod();
        _error = isError;
        checkPeriodUpdate(period);
    }

    // if the 'new' period is different from the previous request, then we need
    // to reconnect to the location manager to update the period
    private void checkPeriodUpdate(int previousPeriod) {
        // Reconnecting with the same listener is how the period is changed; skipping it when
        // nothing changed avoids needless reconnects.
        int period = getPeriod();
        if (period == previousPeriod)
            return;

        _locationManager.connect(this, period);
    }

    // if there's a key change, then clear the store
    private void checkForKeyChange(Settings settings, CampaignStore store) {
        // Three cases: a stored key equal to the current one returns; an empty stored key just
        // records the current one; a different stored key records the current one and then clears
        // the store.
        String oldKey = settings.getCampaignMonitoringKey();
        String newKey = settings.getKey();

        boolean exists = oldKey.length() > 0;

        // key hasn't changed, just return
        if (exists && oldKey.equals(newKey))
            return;

        // set key, return if we didn't have an old key
        settings.setCampaignMonitoringKey(newKey);
        if (!exists)
            return;

        _logger.debug("clearing store because the key has changed");
        store.clear();
    }

    /**
     * The transition int goes into the intent unchanged and is turned into enter or exit text only
     * for the log; each venue is wrapped in ParcelableCampaignVenue to travel in the intent.
     */
    private void reportVenueCrossings(Collection<CampaignVenue> ret, int transition) {
        // send individual events for each triggered campaign venue, stopping at the first failure
        for (CampaignVenue venue : ret) {
            if (_logger.isInfoEnabled())
                _logger.info("triggering " + (transition == CampaignVenue.CAMPAIGN_VENUE_TRANSITION_ENTER ? "enter" : "exit") + " for " + venue
                        + " with " + _service.getLastLocation());

            if (!send(new Intent()
                    .putExtra("com.fenbetia.accelerator.extra.TRIGGERING_CAMPAIGN_VENUE",
                            new ParcelableCampaignVenue(venue))
                    .putExtra("com.fenbetia.accelerator.extra.CAMPAIGN_VENUE_TRANSITION", transition))) {
                break;
            }
        }
    }

    /**
     * Error codes from tiling and from the location manager both reach the client through this one
     * extra.
     */
    private void reportError(int error) {
        if (_logger.isErrorEnabled())
            _logger.error("reporting error: " + error);

        send(new Intent().putExtra("com.fenbetia.accelerator.extra.ERROR_CODE", error));
    }

    /**
     * The event is marked by the presence of the extra's key alone.
     */
    private void reportTileModified() {
        _logger.debug("reporting tile modified");

        send(new Intent().putExtra("com.fenbetia.accelerator.extra.TILE_MODIFIED", ""));
    }

    /**
     * The location is converted to an Android location before sending, so the client receives a
     * standard platform type.
     */
    private void reportLocation(HybridLocation location) {
        if (_logger.isInfoEnabled())
            _logger.info("reporting location: " + location);

        send(new Intent().putExtra("com.fenbetia.accelerator.extra.LOCATION",
                AndroidLocationUtils.xpsToAndroidLocation(location)));
    }

    /**
     * Every report goes to the pending intent from AcceleratorClient; only reportVenueCrossings
     * acts on the returned result.
     */
    private boolean send(Intent intent) {
        return _service.send(AcceleratorClient.getPendingIntent(), intent);
    }

    /**
     * Returns -1 when the WKT cannot be parsed; updateBoundaryFence's Math.max turns that into the
     * minimum radius.
     */
    private int distanceToPolygon(HybridLocation location, String wkt) {
        int ret;

        // parse the WKT into a polygon
        S2Polygon polygon;
        try {
            polygon = new WktPolygonParser(wkt).parse();
        } catch (IOException e) {
            _logger.error("couldn't initialize polygon geometry", e);
            ret = -1;
            return ret;
        }

        S2LatLng point = S2LatLng.fromDegrees(location.getLatitude(), location.getLongitude());
        // The distance in meters is truncated toward zero, so 149.9 becomes 149.
        ret = (int) getDistanceInMeters(point.toPoint(), polygon);

        return ret;
    }

    /**
     * Each static report helper wraps the listener call in a Runnable passed to Callback.invoke,
     * so delivery follows whatever invoke does and not the caller's thread of control.
     */
    private static void reportNearbyMonitoredVenuesFetched(
            final Callback<AcceleratorClient.NearbyMonitoredVenuesListener> callback,
            final List<NearbyCampaignVenue> result) {
        callback.invoke(new Runnable() {
            @Override
            public void run() {
                callback.listener.onNearbyMonitoredVenuesFetched(result);
            }
        });
    }

    private static void reportNearbyMonitoredVenuesError(
            final Callback<AcceleratorClient.NearbyMonitoredVenuesListener> callback, final int errorCode) {
        callback.invoke(new Runnable() {
            @Override
            public void run() {
                callback.listener.onNearbyMonitoredVenuesError(errorCode);
            }
        });
    }

    /**
     * Converts the angle by multiplying radians by 6367000: an angle of 0.0001 rad gives 636.7,
     * which distanceToPolygon truncates to 636.
     */
    private static double getDistanceInMeters(S2Point p, S2Polygon poly) {
        return getDistance(p, poly).radians() * 6367000;
    }

    /**
     * Starts at PI, the largest angle two points on the sphere can have, and keeps the smallest
     * distance to any loop; a polygon with no loops returns PI.
     */
    private static S1Angle getDistance(S2Point p, S2Polygon poly) {
        S1Angle dist = S1Angle.radians(Math.PI);
        for (int i = 0; i < poly.numLoops(); ++i) {
            dist = S1Angle.min(dist, poly.loop(i).getDistance(p));
        }
        return dist;
    }

    /**
     * Writes the rectangle's vertices from index 3 down to 0 with longitude before latitude, as
     * WKT expects x then y, and repeats the first vertex to close the ring.
     */
    private static String toWkt(S2LatLngRect b) {
        S2LatLng ne = b.getVertex(3);
        S2LatLng nw = b.getVertex(2);
        S2LatLng sw = b.getVertex(1);
        S2LatLng se = b.getVertex(0);

        return "POLYGON((" + ne.lngDegrees() + " " + ne.latDegrees() + "," + nw.lngDegrees() + " " + nw.latDegrees()
                + "," + sw.lngDegrees() + " " + sw.latDegrees() + "," + se.lngDegrees() + " " + se.latDegrees() + ","
                + ne.lngDegrees() + " " + ne.latDegrees() + "))";
    }

    /**
     * An empty id list is answered as a successful fetch with no venues.
     */
    private static void reportEmptyVenueList(final Callback<AcceleratorClient.VenueInfoListener> callback) {
        reportVenueResult(callback, Collections.<VenueInfo> emptyList());
    }

    private static void reportVenueResult(final Callback<AcceleratorClient.VenueInfoListener> callback,
            final List<VenueInfo> result) {
        callback.invoke(new Runnable() {
            @Override
            public void run() {
                callback.listener.onVenueInfoFetched(result);
            }
        });
    }

    private static void reportVenueError(final Callback<AcceleratorClient.VenueInfoListener> callback,
            final int errorCode) {
        callback.invoke(new Runnable() {
            @Override
            public void run() {
                callback.listener.onVenueInfoError(errorCode);
            }
        });
    }

    private static void reportRecentCampaignVisitsFetched(
            final Callback<AcceleratorClient.CampaignVisitsListener> callback, final List<CampaignVisit> result) {
        callback.invoke(new Runnable() {
            @Override
            public void run() {
                callback.listener.onCampaignVisitsFetched(result);
            }
        });
    }

    private static void reportRecentCampaignVisitsError(
            final Callback<AcceleratorClient.CampaignVisitsListener> callback, final int errorCode) {
        callback.invoke(new Runnable() {
            @Override
            public void run() {
                callback.listener.onCampaignVisitsError(errorCode);
            }
        });
    }

    /**
     * Starting value for both location fields; the code tests for it with isNull() rather than by
     * reference, and tiling receives clones, never this shared instance.
     */
    private static final HybridLocation NULL_LOCATION = new HybridLocation();

    /**
     * Lets updateFences create enter or exit fences without knowing which type it is placing.
     */
    private static interface IFenceInserter {
        public WPSGeoFence.Handle run(long id, String wkt);
    }

    /**
     * Lets handleFenceCrossing trigger or untrigger store venues through one code path.
     */
    private static interface IFenceUpdater {
        public Collection<CampaignVenue> run(long id, Timer age);
    }
}
