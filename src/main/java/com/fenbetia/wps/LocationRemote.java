package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.remote.RESTClient;
import com.fenbetia.utils.EventSelector;
import com.fenbetia.utils.EventSource;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.tiling.ScanCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class encapsulates all common state used for asynchronous
 * location request transactions.
 */
class LocationRemote
{
    LocationRemote(ScanCache scanCache)
    {
        _remote = new LocationDeterminationRemote(scanCache);
        // Starts the clear timer at construction, so setUnauthorized always has one to compare
        // against.
        clearUnauthorized();
    }

    /**
     * Indicates whether or not there are any pending requests that have not been cancelled.
     */
    synchronized boolean isActive()
    {
        // Completed requests stay counted until processResponses removes them; cancel empties the
        // map.
        return !_infoForRequest.isEmpty();
    }

    /**
     * Cancels all pending remote request.
     */
    synchronized void cancel()
    {
        // Cancelled futures still fire their sink from done(). Because the map is cleared below,
        // processResponses finds no entry for them and skips them.
        try {
            for (PendingRequestInfo info : _infoForRequest.values()) {
                // Passing true also interrupts the worker thread.
                info.future.cancel(true);
            }
        } catch (Throwable t) {
            _logger.warn("", t);
        }

        _infoForRequest.clear();
    }

    /**
     * Causes any network activity currently in progress to be aborted,
     * i.e. closes all sockets we may be blocked on.
     */
    void abort()
    {
        // Not synchronized; it touches only the remote client, not this object's state.
        _remote.abort();
    }

    /**
     * Clear the unauthorized timer.
     */
    synchronized void clearUnauthorized()
    {
        _logger.debug("clearing unauthorized timer");
        _unauthorizedTimer = null;
        // The clear time lets setUnauthorized ignore 401 and 403 replies to requests that started
        // before this clear.
        _unauthorizedClearTimer = Timer.getInstance();
    }

    /**
     * Sets the unauthorized timer to the given timer.
     */
    private void setUnauthorized(Timer timer)
    {
        // only set _unauthorizedTimer if it wasn't cleared since the request started
        if (timer.compareTo(_unauthorizedClearTimer) < 0) {
            // Only processResponses calls this, and it holds the lock. The window restarts at
            // reception time, not at request time.
            _logger.debug("setting unauthorized timer");
            _unauthorizedTimer = Timer.getInstance();

        } else {
            _logger.debug("not setting unauthorized timer because it was cleared since request started");
        }
    }

    /**
     * Checks to see if we've recently received an unauthorized
     * response from the server on one of our remote requests.
     * @return true iff we have received an unauthorized response recently (determined by {@link Tunables#getRemoteUnauthorizedTimeout()}).
     */
    synchronized boolean isUnauthorized(Timer now)
    {
        // Once the elapsed time reaches the tunable timeout, requests are allowed again without an
        // explicit clear.
        return (_unauthorizedTimer != null)
            && (_unauthorizedTimer.getElapsed(now) < Tunables.getRemoteUnauthorizedTimeout());
    }

    /**
     * Decide whether to start a new remote request, and if so start it.
     */
    synchronized void postRequest(WPSPeriodicScanCallback.Parameters params,
                                  EventSelector selector, ScanInfo scanInfo,
                                  int iteration, int scansCompleted, boolean withScore)
    {
        _logger.debug("trying to send a remote request...");

        Timer              now = Timer.getInstance();

        // check if we've already received an unauthorized response
        if (isUnauthorized(now)) {
            _logger.debug("not starting a new request because we previously received a reponse of unauthorized");
            return;
        }

        // check that we're meant to do network operations
        if (!RESTClient.isNetworkModeEnabled()) {
            _logger.debug("can't determine location remotely because network mode is not enabled");
            return;
        }

        // check to see if we have too many pending requests
        if (_infoForRequest.size() >= Tunables.getMaxRemotePending()) {
            _logger.debug("not starting a new request because there are too many pending: " + _infoForRequest.size());
            return;
        }

	// check to see if there is a username before starting a remote request
	String username = params.authentication.getUsername();
        if ((username == null) || username.equals("")) {
	    _logger.debug("not starting a remote request because there is no username");
            return;
        }

	// check to see if this set of scanInfo is already a pending request and if so don't send another one
	if (_infoForRequest.containsKey(scanInfo)) {
	    _logger.debug("not starting a new request because there is an outstanding one with the same set of scanned info");
	    return;
	}

        // Keyed by ScanInfo in a TreeMap, so scans that compare equal never run twice at once. The
        // request starts before it is recorded, but the lock held here keeps processResponses from
        // looking it up too early. now is kept as the request start for setUnauthorized.
        _infoForRequest.put
            (scanInfo,
             new PendingRequestInfo
             (_remote.getLocationRemotelyAsync(params.authentication, params.streetAddressLookup, scanInfo, withScore, selector),
              iteration, scansCompleted, now));

        if (_logger.isDebugEnabled()) {
            _logger.debug("started async remote location request for iteration " +
                          iteration + " (scan number " + scansCompleted + " complete), " +
                          _infoForRequest.size() + " in flight");
        }
    }

    /**
     * Process remote responses.
     */
    synchronized List<RemoteResult> processResponses(List<EventSource> sources)
    {
        // Each source must be a future created by postRequest; entries already removed by cancel
        // are skipped.
        List<RemoteResult> rv = new ArrayList<RemoteResult>(sources.size());

        for (EventSource eventSource : sources) {
            @SuppressWarnings("unchecked")
            Future<Pair<WPSReturnCode, List<HybridLocation>>> futureRequest =
                (Future<Pair<WPSReturnCode, List<HybridLocation>>>) eventSource;

            Pair<ScanInfo, PendingRequestInfo> infoPair = retrieveInfoFromRequest(futureRequest);

            if (infoPair == null) {
                _logger.debug("entry not found, must have been purged");
                continue;
            }

            assert !_infoForRequest.containsKey(infoPair.first);
            assert futureRequest.isDone();

            Pair<WPSReturnCode, List<HybridLocation>> response;

            try {
                // The future is already done, so a zero timeout never blocks.
                response = futureRequest.get(0, TimeUnit.NANOSECONDS);
            } catch (CancellationException ignore) {
                // Cancelled, interrupted or failed requests still yield a result, with a null code
                // and null locations, rather than being dropped.
                response = Pair.create(null, null);
            } catch (InterruptedException ignore) {
                response = Pair.create(null, null);
            } catch (TimeoutException ignore) {
                _logger.warn("timed out getting response");
                response = Pair.create(null, null);
            } catch (ExecutionException ignore) {
                _logger.debug("location request failed with exception", ignore);
                assert false;
                response = Pair.create(null, null);
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug("remote async response received: " + infoPair.second + " response=" + response);
            }

            if (response.first == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
                _logger.debug("saving that the user is unauthorized");
                setUnauthorized(infoPair.second.timer);
            }

            rv.add(new RemoteResult(response.first, response.second,
                                    infoPair.first, infoPair.second.iteration, infoPair.second.scansCompleted));
        }

        // return the results in sorted order
        Collections.sort(rv);

        return rv;
    }

    /**
     * Retrieve stored info about a remote request.
     */
    private Pair<ScanInfo, PendingRequestInfo>
        retrieveInfoFromRequest(Future<Pair<WPSReturnCode, List<HybridLocation>>> futureRequest)
    {
        // find the entry for this request and remove it
        for (Iterator<Map.Entry<ScanInfo, PendingRequestInfo>> iter = _infoForRequest.entrySet().iterator();
             iter.hasNext();) {
            Map.Entry<ScanInfo, PendingRequestInfo> entry = iter.next();

            // Matched by identity because the map is keyed by ScanInfo, so each lookup is linear
            // in the number of pending requests.
            if (entry.getValue().future == futureRequest) {
                Pair<ScanInfo, PendingRequestInfo> rv = Pair.create(entry.getKey(), entry.getValue());
                iter.remove();
                return rv;
            }
        }

        return null;
    }

    /**
     * Stores information about an async remote request.
     */
    private static final class PendingRequestInfo
    {
        final Future<Pair<WPSReturnCode, List<HybridLocation>>> future;
        final int iteration;
        final int scansCompleted;
        final Timer timer;

        PendingRequestInfo(Future<Pair<WPSReturnCode, List<HybridLocation>>> future,
                           int iteration, int scansCompleted, Timer timer)
        {
            this.future = future;
            this.iteration = iteration;
            this.scansCompleted = scansCompleted;
            this.timer = timer;
        }

        public String toString()
        {
            return "iteration=" + iteration + " scansCompleted=" + scansCompleted +
                " timer=" + timer.getElapsed();
        }
    }

    private final Logger _logger = Logger.getLogger(LocationRemote.class);

    /**
     * TreeMap requires ScanInfo to be comparable. Its size is capped by
     * Tunables.getMaxRemotePending in postRequest.
     */
    private final Map<ScanInfo, PendingRequestInfo> _infoForRequest = new TreeMap<ScanInfo, PendingRequestInfo>();
    private final LocationDeterminationRemote _remote;
    private Timer _unauthorizedTimer;
    /**
     * Never null after construction.
     */
    private Timer _unauthorizedClearTimer;
}
