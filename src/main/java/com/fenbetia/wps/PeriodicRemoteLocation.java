package com.fenbetia.wps;

import com.fenbetia.spi.cell.HasCellTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.EventSelector;
import com.fenbetia.utils.EventSource;
import com.fenbetia.utils.Pair;

import java.util.List;

class PeriodicRemoteLocation
{
    PeriodicRemoteLocation(LocationRemote locationRemote)
    {
        _locationRemote = locationRemote;
    }

    synchronized boolean isActive()
    {
        return _locationRemote.isActive();
    }

    synchronized void cancel()
    {
        _locationRemote.cancel();
        cancelRequest();
    }

    void abort()
    {
        _locationRemote.abort();
    }

    synchronized void clearUnauthorized()
    {
        _locationRemote.clearUnauthorized();
    }

    synchronized void purge(Scan scan)
    {
        _cache.purge(scan);
        cancel();
    }

    synchronized void postRequest(EventSelector selector)
    {
        ScheduledRequestInfo rq = _scheduledRemote;
        if(_scheduledRemote == null)
            return;

        _scheduledRemote = null;

        if(!rq.scan.hasBeacons()) {
            _logger.debug("not starting a new request because there are no APs/cells");
            return;
        }

        _locationRemote.postRequest(rq.params, selector, new ScanInfo(rq.scan), rq.iteration,
                                    rq.scansCompleted, false);
    }

    /** look for remote responses. log any that are found */
    synchronized PeriodicLocationResult processResponses(List<EventSource> sources)
    {
        for(RemoteResult r : _locationRemote.processResponses(sources)) {
            ++_numRequestsCompleted;

            // take the maximum number of scans completed
            _numScansCompleted = Algorithms.max(Integer.valueOf(_numScansCompleted),
                                                Integer.valueOf(r.scansCompleted)).intValue();

            _logger.debug(_numRequestsCompleted + " requests completed, " + _numScansCompleted
                          + " scans completed");

            if(r.code == null)
                continue;

            assert (r.code == WPSReturnCode.WPS_OK) ^ (r.locations == null || r.locations.size() == 0);

            HybridLocation location = (r.code == WPSReturnCode.WPS_OK) ? r.locations.get(0) : null;
            _cache.add(r.info.getScan(), Pair.create(r.code, location));
            saveResult(new PeriodicLocationResult(r.code, location, r.iteration), r.info.getScan());
        }

        return reportLastResult(-1);
    }

    synchronized int numRequestsCompleted()
    {
        return _numRequestsCompleted;
    }

    synchronized int numScansCompleted()
    {
        return _numScansCompleted;
    }

    synchronized Pair<WPSReturnCode, HybridLocation> cacheGet(Scan scan)
    {
        return _cache.get(scan);
    }

    synchronized Pair<WPSReturnCode, HybridLocation> cacheSearch(Scan scan)
    {
        return _cache.search(scan);
    }

    /// Find a location in the cache and schedule a remote request if one is needed.
    /// @param scan the latest scan
    /// @param scanCompleted true iff the scan has only completed within the last iteration and
    /// was not available before this iteration
    /// @param params the scan parameters
    /// @return the last saved result, or a <code>WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED</code>
    /// result if there is none
    synchronized PeriodicLocationResult findLocation(Scan scan,
                                                     boolean scanCompleted,
                                                     int iteration,
                                                     int scansCompleted,
                                                     WPSPeriodicScanCallback.Parameters params)
    {
        if(_logger.isDebugEnabled()) {
            _logger.debug("trying to determine location remotely (iteration " + iteration + ", "
                          + scansCompleted + " scans completed)");
        }

        assert _scheduledRemote == null;

        PeriodicLocationResult remoteResult = findInCache(scan, iteration);

        if(scanCompleted) {
            if(isRequestNeeded(scan, remoteResult, params)
               && _cache.isBetterRemoteLocationPossible(scan)) {
                _logger.debug("scheduling remote request for new wifi scan");
                _scheduledRemote = new ScheduledRequestInfo(scan, iteration, scansCompleted, params);
            }
            else {
                _logger.debug("not scheduling remote request for new wifi scan");

                // even though we aren't making a remote request, this is still another scan
                // (and we need to treat it like another scan since we are using its results)
                _numScansCompleted = scansCompleted;
            }
        }
        else
            _logger.debug("not scheduling remote request, wifi scan hasn't completed");

        if(remoteResult.code == WPSReturnCode.WPS_OK) {
            _logger.debug("trying to save cached remote");
            saveResult(remoteResult, scan);
        }

        if(_logger.isDebugEnabled())
            _logger.debug(_numScansCompleted + " scans completed");

        return reportLastResult(iteration);
    }

    private PeriodicLocationResult reportLastResult(int iteration)
    {
        if(_lastResult == null)
            return new PeriodicLocationResult(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null,
                                              iteration);
        else {
            PeriodicLocationResult result = _lastResult;
            _lastResult = null;

            return result;
        }
    }

    /** look for a location in the cache. no network traffic occurs */
    private PeriodicLocationResult findInCache(Scan scan,
                                               int iteration)
    {
        Pair<WPSReturnCode, HybridLocation> loc = _cache.search(scan);
        if(_logger.isDebugEnabled())
            _logger.debug("location from cache: " + loc);

        return new PeriodicLocationResult(loc.first, loc.second, iteration);
    }

    synchronized void cancelRequest()
    {
        if(_scheduledRemote != null) {
            _logger.debug("discarding scheduled remote request");
            _numScansCompleted = Algorithms.max(Integer.valueOf(_numScansCompleted),
                                                Integer.valueOf(_scheduledRemote.scansCompleted)).intValue();
            _scheduledRemote = null;
        }
    }

    private void saveResult(PeriodicLocationResult result,
                            Scan scan)
    {
        assert result != null;

        if(result.code == WPSReturnCode.WPS_OK)
            result.location._scan = scan;

        if(_lastResult == null || _lastResult.code != WPSReturnCode.WPS_OK) {
            _logger.debug("saving new remote result because no previous one");
            _lastResult = result;
        }
        else if(result.code != WPSReturnCode.WPS_OK) {
            // we already have a previous location, but this result is a "no-location"
            // don't override previous location
            _logger.debug("keeping previous remote location because new one is null");
            return;
        }
        else {
            boolean resultIsCell = result.location.getNAP() <= 0;
            boolean lastIsCell = _lastResult.location.getNAP() <= 0;

            ComparablePair<Boolean, Long> resultKey = ComparablePair.create(resultIsCell,
                                                                           result.location.getAge().getElapsed());
            ComparablePair<Boolean, Long> lastKey = ComparablePair.create(lastIsCell,
                                                                         _lastResult.location.getAge().getElapsed());

            // negative means result is "less than" last, zero means it's "equal", positive means
            // it's "greater than"

            // we only replace last location if result is better
            if(resultKey.compareTo(lastKey) <= 0) {
                _logger.debug("saving new remote location because it is better");
                _lastResult = result;
            }
            else
                _logger.debug("keeping previous remote location because it is better");
        }
    }

    private boolean isRequestNeeded(Scan scan,
                                    PeriodicLocationResult remoteResult,
                                    WPSPeriodicScanCallback.Parameters params)
    {
        if(remoteResult.code == WPSReturnCode.WPS_ERROR) {
            // no existing location at all, so need new remote
            _logger.debug("no cached location found");

            return true;
        }

        if(remoteResult.code != WPSReturnCode.WPS_OK) {
            _logger.debug("found a no-location in cache");

            return false;
        }

        // have we refreshed the location with wifi-based lookups recently enough?
        long age = _cache.getEntryAge(remoteResult.location._scan).getElapsed();

        if(age > Tunables.getRemoteCacheRefreshThreshold()) {
            if(_logger.isDebugEnabled())
                _logger.debug("need to refresh an old cached location (" + age + " ms)");

            return true;
        }

        // if the user asked for a street address, make sure we get one
        if(params.streetAddressLookup != WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP
           && remoteResult.location.getStreetAddress() == null) {
            _logger.debug("remote is needed for street address");

            return true;
        }

        // do we have a good enough fix?
        if(remoteResult.location.getNAP() < 3) {
            // If we have no aps, or we have few aps and we got some new aps, we should try
            // again.
            if(Algorithms.setDifferenceSize(scan.getAPs(),
                                          remoteResult.location._scan.getAPs(),
                                          HasMAC.COMPARATOR) > 0) {
                _logger.debug("cached location is poor nap and we got some new aps");

                return true;
            }
        }

        if(Tunables.getFuzzyApMatchFallbackProbability() > 0.f) {
            float percentMatch = Algorithms.getMatchRatio(scan.getAPs(),
                                                     remoteResult.location._scan.getAPs(),
                                                     HasMAC.COMPARATOR);

            if(0 < percentMatch && percentMatch < 0.8f) {
                if(_logger.isDebugEnabled())
                    _logger.debug(String.format("cached location has few scanned aps"
                                  + " (%.2f match)", percentMatch));

                return true;
            }
        }

        if(remoteResult.location.getNCell() == 0) {
            // no cells, see if any cell towers are new
            if(Algorithms.setDifferenceSize(scan.getCells(),
                                     remoteResult.location._scan.getCells(),
                                     HasCellTower.CELL_COMPARATOR) > 0) {
                _logger.debug("cached location is not cell-based and we got some new cells");

                return true;
            }
        }

        _logger.debug("cached location is good enough");

        return false;
    }

    /** store everything necessary to make a location request remotely */
    static final class ScheduledRequestInfo
    {
        final Scan scan;
        final int iteration;
        final int scansCompleted;
        final WPSPeriodicScanCallback.Parameters params;

        ScheduledRequestInfo(Scan scan,
                             int iteration,
                             int scansCompleted,
                             WPSPeriodicScanCallback.Parameters params)
        {
            this.scan = scan;
            this.iteration = iteration;
            this.scansCompleted = scansCompleted;
            this.params = params;
        }
    }

    private final Logger _logger = Logger.getLogger(PeriodicRemoteLocation.class);

    private final MeasurementCache _cache = new MeasurementCache();

    private int _numRequestsCompleted;
    private int _numScansCompleted;

    private PeriodicLocationResult _lastResult;
    private ScheduledRequestInfo _scheduledRemote;

    private final LocationRemote _locationRemote;
}
