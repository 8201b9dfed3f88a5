/*
 * Tracks which location listeners are connected and with what update period, and drives one shared
 * XPS periodic location request at the smallest active period, aborting it when no client asks for
 * active updates. connect and disconnect update _clientPeriods, then checkPeriod recomputes the
 * period and calls start or stop; passive clients (PASSIVE_PERIOD) get updates only while some
 * active client keeps XPS running. XPS results are posted to the service, passed through the
 * LocationFilter, cached in _lastLocation and sent to a copy of the client set. The class also
 * sends IP location requests over REST and passes geofence calls to XPS, while the inner tiling
 * listener limits tile downloads by roaming, power and network state.
 */
package com.fenbetia.accelerator;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.power.PowerStatus;
import com.fenbetia.spi.telephony.TelephonyManager;
import com.fenbetia.spi.telephony.TelephonyNotAvailableException;
import com.fenbetia.spi.telephony.TelephonyNotSupportedException;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Predicate;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.TilingListener;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.XPS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocationManager {
    /**
     * Period for clients that want locations without making XPS run; _period also holds this value
     * whenever XPS is stopped.
     */
    public static final int PASSIVE_PERIOD = -1;

    /**
     * Keeps only strictly positive periods, so PASSIVE_PERIOD (-1) entries are dropped by
     * filterPassivePeriods.
     */
    private static final Predicate<Integer> ACTIVE_PERIOD_PREDICATE = new Predicate<Integer>() {
        @Override
        public boolean eval(Integer period) {
            return period > 0;
        }
    };
    private static final int INVALID_PERIOD = -1;

    private final Logger _logger = Logger.getLogger(LocationManager.class);
    private final XPS _xps;
    private final AcceleratorService _service;
    private final RESTClient _restClient = new RESTClient();
    private final ServerProtocol _protocol;
    private final Settings _settings;
    private final File _tilingDir;
    private final XpsTilingListener _tilingListener;
    private final LocationFilter _filter;
    /**
     * Each connected listener mapped to its requested period in seconds or PASSIVE_PERIOD;
     * checkPeriod derives the XPS period from these values.
     */
    private final Map<LocationListener, Integer> _clientPeriods = new HashMap<LocationListener, Integer>();

    /**
     * Latest IP location request, kept so destroy can cancel it; each new request replaces it.
     */
    private Connection _ipLocationConnection;

    /**
     * Period XPS is currently requested with, or PASSIVE_PERIOD when stopped; getDownloadTotal in
     * the tiling listener also reads it.
     */
    private volatile int _period;

    /**
     * Most recent location that passed the filter; null until one does.
     */
    private volatile HybridLocation _lastLocation;

    /**
     * Receives XPS periodic results; both handlers post their work to the service and return
     * WPS_CONTINUE, so XPS keeps reporting until it is aborted.
     */
    private final WPSPeriodicLocationCallback _locationCallback = new WPSPeriodicLocationCallback() {
        @Override
        public WPSContinuation handleWPSPeriodicLocation(final WPSLocation location) {
            if (_logger.isDebugEnabled()) { _logger.debug("handleWPSPeriodicLocation: " + location);}

            _service.post(new Runnable() {
                @Override
                public void run() {
                    // A null result from the filter drops the fix: neither _lastLocation nor any
                    // listener is updated.
                    HybridLocation filteredLocation = _filter.filter((HybridLocation) location);
                    if (filteredLocation != null) {
                        _lastLocation = filteredLocation;

                        // Iterates over a copy because a OneShotCallback disconnects itself inside
                        // onLocation, and removing from _clientPeriods while iterating its key set
                        // would throw ConcurrentModificationException.
                        List<LocationListener> xpsListeners = new ArrayList<LocationListener>(_clientPeriods.keySet());
                        for(LocationListener listener : xpsListeners) {
                            // Each listener is handed the result of clone() rather than the
                            // instance cached in _lastLocation.
                            listener.onLocation(filteredLocation.clone());
                        }
                    }
                }
            });

            return WPSContinuation.WPS_CONTINUE;
        }

        @Override
        public WPSContinuation handleError(final WPSReturnCode errorCode) {
            if (_logger.isDebugEnabled()) { _logger.debug("location callback handleError: " + errorCode); }

            _service.post(new Runnable() {
                @Override
                public void run() {
                    // Copied for the same reason as above: a one-shot listener may disconnect
                    // itself while handling the error.
                    List<LocationListener> xpsListeners = new ArrayList<LocationListener>(_clientPeriods.keySet());
                    for(LocationListener listener : xpsListeners) {
                        listener.onLocationError(errorCode);
                    }
                }
            });

            return WPSContinuation.WPS_CONTINUE;
        }

        @Override
        public void done() {
            _logger.debug("location callback done");
        }
    };

    /**
     * Wires the collaborators, starts in the passive state, applies any configured server URL and
     * the key, then enables tile caching; the power monitor is opened while _tilingListener is
     * built, so destroy has to close it.
     */
    LocationManager(AcceleratorService service, AndroidEnvironment environment,
            XPS xps, ServerProtocol protocol, Settings settings, File tilingDir,
            LocationFilter filter) {
        _service = service;
        _xps = xps;
        _protocol = protocol;
        _settings = settings;
        _tilingDir = tilingDir;
        _tilingListener = new XpsTilingListener(environment, environment.getContext());
        _filter = filter;
        _period = PASSIVE_PERIOD;

        final String xpsServerUrl = Tunables.getLocationServerUrl();
        // A null or empty tunable leaves the XPS server URL untouched.
        if (xpsServerUrl != null && !xpsServerUrl.isEmpty()) {
            XPS.setServerUrl(xpsServerUrl);
        }

        try {
            xps.setKey(settings.getKey());
        } catch (IllegalArgumentException e) {
            // An invalid key is only logged here; the problem will surface later
            // through the asynchronous XPS error callbacks.
            _logger.error("ignoring unauthorized key error since it will fail later", e);
            // Returning here skips setTiling, so with a rejected key no tile cache is configured.
            return;
        }

        // Set tiling with fixed cache limits
        xps.setTiling(_tilingDir.getAbsolutePath(), Config.MAX_XPS_TILING_SESSION_SIZE, Config.MAX_XPS_TILING_TOTAL_SIZE, _tilingListener);
    }

    /**
     * Cancels any pending IP request, forgets all clients without notifying them, aborts XPS and
     * closes the power status monitor. Because _period is reset to PASSIVE_PERIOD, a later active
     * connect starts XPS again.
     */
    void destroy() {
        if (_ipLocationConnection != null) {
            _ipLocationConnection.cancel();
        }

        _clientPeriods.clear();
        _period = PASSIVE_PERIOD;
        _xps.abort();
        // Pairs with the open() in the XpsTilingListener constructor.
        _tilingListener._power.close();
    }

    /**
     * Registers a client or changes its period. Example: clients at 60s and 10s make XPS run at
     * 10s; reconnecting the 10s client as passive moves XPS to 60s. The period must be positive or
     * PASSIVE_PERIOD.
     */
    void connect(LocationListener client, int period) {
        assert( period > 0 || period == PASSIVE_PERIOD );

        // put replaces any earlier period for the same client, so each client has a single entry.
        Integer prevPeriod = _clientPeriods.put(client, period);

        assert( prevPeriod == null || prevPeriod == PASSIVE_PERIOD || _period > 0 );

        // Same period as before means the set of active periods is unchanged, so XPS is left
        // alone.
        if (prevPeriod != null && prevPeriod == period) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("client connected with same period " + _period +
                        "s that it is already connected with");
            }
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("client connecting with period " + period +
                    "s when its previous period was " +
                    (prevPeriod == null ? "<none>" : prevPeriod + "s"));
        }

        assert( prevPeriod == null || prevPeriod == PASSIVE_PERIOD || prevPeriod >= _period );

        checkPeriod();
    }

    /**
     * Wrapper for disposable unidirectional connect requests
     */
    void oneshot(LocationListener client) {
        // Wraps the client so it is removed after its first location or a terminal error; each
        // call creates a new wrapper, so repeated oneshot calls add separate entries.
        connect(new OneShotCallback(client), Config.ONE_SHOT_PERIOD);
    }

    /**
     * Removes a client; only removing an active client can change the XPS period, so unknown and
     * passive clients return early.
     */
    void disconnect(LocationListener client) {
        Integer prevPeriod = _clientPeriods.remove(client);

        assert( prevPeriod == null || prevPeriod == PASSIVE_PERIOD || _period > 0 );

        if (prevPeriod == null) {
            _logger.debug("client requested disconnect when not connected");
            return;
        }

        // A passive entry never contributed to the period, so XPS need not be rechecked.
        if (prevPeriod == PASSIVE_PERIOD) {
            _logger.debug("client disconnecting passive listener");
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("client disconnecting when its period was " + prevPeriod + "s");
        }

        assert( prevPeriod == null || prevPeriod == PASSIVE_PERIOD || prevPeriod >= _period );

        checkPeriod();
    }

    HybridLocation getLastLocation() {
        return _lastLocation;
    }

    WPSGeoFence.Handle setGeoFence(WPSGeoFence geofence, GeoFenceCallback callback) {
        return _xps.setGeoFence(geofence, callback);
    }

    WPSReturnCode cancelGeoFence(WPSGeoFence.Handle handle) {
        return _xps.cancelGeoFence(handle);
    }

    /**
     * Sends an IP location request built from the stored key and user id; the response is handled
     * later by onIPRS, and the connection is kept so destroy can cancel it.
     */
    void requestIPLocation(final Callback<AcceleratorClient.IPLocationListener> callback) {
        assert(callback != null);

        byte[] requestBody = _protocol.getIpLocationRQ(_settings.getKey(), _settings.getUserId());

        _ipLocationConnection = _restClient.postData(requestBody, "ip",
                true, _protocol.getContentType(),
                new RESTClient.Listener() {
                    @Override
                    public void onRequestComplete(final byte[] ipLocationRS, final int httpStatusCode) {
                        // The response is handled through _service.post rather than directly
                        // inside the REST listener.
                        _service.post(new Runnable() {
                            @Override
                            public void run() {
                                onIPRS(ipLocationRS, httpStatusCode, callback);
                            }
                        });
                    }
                });
    }

    /**
     * Maps the response to exactly one callback: 401 to unauthorized, any other non-200 status to
     * server unavailable, an unparseable body to cannot-determine, otherwise the converted Android
     * location.
     */
    private void onIPRS(byte[] ipLocationRS, int httpStatusCode,
            Callback<AcceleratorClient.IPLocationListener> callback) {

        _logger.debug("handling IPRS");

        if (httpStatusCode == 401) {
            _logger.error("the key is unauthorized");
            reportIPLocationError(AcceleratorStatusCodes.ERROR_UNAUTHORIZED, callback);
            return;
        }

        if (httpStatusCode != 200) {
            if (_logger.isWarnEnabled()) {
                _logger.warn("server is unavailable: " + httpStatusCode);
            }
            reportIPLocationError(AcceleratorStatusCodes.ERROR_SERVER_UNAVAILABLE, callback);
            return;
        }

        // A null parse result means a 200 response carried no usable location.
        IPLocation loc = _protocol.parseIpLocationRS(ipLocationRS);
        if (loc == null) {
            _logger.warn("location cannot be determined");
            reportIPLocationError(AcceleratorStatusCodes.ERROR_CANNOT_DETERMINE_LOCATION, callback);
            return;
        }

        if (_logger.isDebugEnabled()) { _logger.debug("received IP RS: " + loc); }

        reportIPLocationDetermined(AndroidLocationUtils.ipToAndroidLocation(loc), callback);
    }

    /**
     * The listener call runs through callback.invoke instead of being called directly;
     * reportIPLocationError does the same for errors.
     */
    private static void reportIPLocationDetermined(final Location location,
            final Callback<AcceleratorClient.IPLocationListener> callback) {
        callback.invoke(new Runnable() { @Override public void run() {
            callback.listener.onIPLocationDetermined(location);
        }});
    }

    private static void reportIPLocationError(final int errorCode,
            final Callback<AcceleratorClient.IPLocationListener> callback) {
        callback.invoke(new Runnable() { @Override public void run() {
            callback.listener.onIPLocationError(errorCode);
        }});
    }

    /**
     * Recomputes from all client periods: with no positive period XPS stops, otherwise it runs at
     * the smallest one.
     */
    private void checkPeriod() {
        Collection<Integer> activePeriods = filterPassivePeriods(_clientPeriods.values());

        if (activePeriods.isEmpty()) {
            stop();
        } else {
            start(activePeriods);
        }
    }

    private void start(Collection<Integer> activePeriods) {
        // The smallest period wins so the fastest client is served; slower clients receive updates
        // more often than they asked. Example: periods {30, 5, 120} give 5.
        final int desiredPeriod = Collections.min(activePeriods);

        // Reissuing the XPS request is skipped when the period has not changed.
        if (desiredPeriod == _period) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("xps period is unchanged at " + _period + "s");
            }
            return;
        }

        if (_logger.isDebugEnabled()) {
            if (_period <= 0) {
                _logger.debug("starting xps with period " + desiredPeriod + "s");
            } else {
                _logger.debug("changing running xps to period " + desiredPeriod +
                        "s from " + _period + "s");
            }
        }

        _period = desiredPeriod;

        // Used both for a first start and for a period change; the request is reissued with the
        // new period without aborting the previous one first.
        _xps.getXPSLocation(null, desiredPeriod, 50, _locationCallback);
    }

    /**
     * Builds a new list of the positive periods only; for example -1, 60 and 10 leave 60 and 10.
     */
    private static Collection<Integer> filterPassivePeriods(Iterable<Integer> periods) {
        return Algorithms.createList(Algorithms.iterateIf(periods, ACTIVE_PERIOD_PREDICATE));
    }

    private void stop() {
        // _period <= 0 means XPS is already stopped, so a repeated stop does not abort again.
        if (_period <= 0) {
            _logger.debug("stop requested when not started");
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("stopping xps when period was " + _period);
        }

        // Reset before abort so that any later positive period differs from _period and start
        // reissues the request.
        _period = PASSIVE_PERIOD;

        _xps.abort();
    }

    /**
     * Decides after each tile whether a tiling session may keep downloading, using the current
     * network, roaming and power state and the XPS period.
     */
    private final class XpsTilingListener implements TilingListener {

        private final ConnectivityManager _connectivityManager;
        private final com.fenbetia.spi.power.PowerStatus _power;
        private final Environment _environment;
        /**
         * Created lazily by isWifiOnlyMode; stays null after a failed creation so it is retried on
         * the next call.
         */
        private TelephonyManager _telephony;

        XpsTilingListener(Environment environment, Context context) {
            _environment = environment;
            _connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            _power = PowerStatus.getPowerStatus(environment);
            _power.open();
        }

        @Override
        public WPSContinuation tilingCallback(int tilesDownloaded, int maxTiles) {
            int tilesLimit = getDownloadTotal();

            if (_logger.isDebugEnabled()) {
                _logger.debug("tile download " + (tilesDownloaded + 1) + "/" +
                        Math.min(tilesLimit, maxTiles) + "/" + maxTiles);
            }

            return tilesDownloaded < tilesLimit ? WPSContinuation.WPS_CONTINUE :
                    WPSContinuation.WPS_STOP;
        }

        /**
         * Checks in priority order: roaming gives 1, external power gives all, Wi-Fi in Wi-Fi-only
         * mode gives all, non-Wi-Fi with XPS stopped or a period over 20 gives 2, and everything
         * else gives 9 (Wi-Fi outside Wi-Fi-only mode, or non-Wi-Fi with a period from 1 to 20).
         */
        private int getDownloadTotal() {
            NetworkInfo info = _connectivityManager != null ?
                    _connectivityManager.getActiveNetworkInfo() : null;

            // Compute if connected
            boolean connected = info != null && info.isConnectedOrConnecting();

            // If roaming - download only the required tile
            if (connected && info.isRoaming()) {
                _logger.debug("downloading only main tile because roaming");
                return 1;
            }

            // When not roaming - if on power - download everything
            if (_power.getSource() == PowerStatus.Source.EXTERNAL) {
                _logger.debug("downloading all tiles because on external power");
                return Integer.MAX_VALUE;
            }

            // When not roaming, not on power - if on WiFi - check if in WiFi-only mode,
            // if not download nine tiles otherwise download as much as possible.
            if (connected && info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (isWifiOnlyMode()) {
                    _logger.debug("downloading all tiles because in Wi-Fi-only mode");
                    return Integer.MAX_VALUE;
                } else {
                    _logger.debug("connected over Wi-Fi");
                }
            } else if (_period <= 0 || _period > 20) {
                // If not on WiFi and not updating frequently - download the required quarter
                _logger.debug("downloading only necessary tiles");
                return 2;
            }

            _logger.debug("downloading only neighbor tiles");
            return 9;
        }

        /**
         * Returns true when telephony is unsupported (the cached NULL_TELEPHONY_MANAGER) and also
         * whenever the telephony manager reports network roaming.
         */
        private boolean isWifiOnlyMode() {
            if (_telephony == null) {
                try {
                    _telephony = TelephonyManager.getTelephonyManager(_environment);

                } catch (TelephonyNotSupportedException e) {
                    _logger.debug("detected that this is a Wi-Fi-only device");
                    _telephony = TelephonyManager.NULL_TELEPHONY_MANAGER;

                } catch (TelephonyNotAvailableException e) {
                    _logger.error("failed to create telephony manager", e);
                    // do not cache the telephony manager
                }

                // Creation failed with TelephonyNotAvailableException: answer false now and try
                // again on the next call.
                if (_telephony == null) return false;
            }
            return _telephony == TelephonyManager.NULL_TELEPHONY_MANAGER ||
                    _telephony.isNetworkRoaming();
        }
    }

    /**
     * Wraps a listener for a single answer: it forwards the first location, or an error that is
     * unauthorized or arrives after Config.ONE_SHOT_TIMEOUT, then disconnects itself.
     */
    private class OneShotCallback implements LocationListener {

        private final LocationListener _listener;
        /**
         * getElapsed on this timer is compared with Config.ONE_SHOT_TIMEOUT to decide whether
         * errors are still withheld.
         */
        private final Timer _timer = Timer.getInstance();

        OneShotCallback(LocationListener listener) {
            _listener = listener;
        }

        @Override
        public void onLocationError(WPSReturnCode error) {
            // Unauthorized errors end the request at once; other errors are withheld until the
            // timeout has passed, while XPS keeps running for this client.
            if (error != WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
                long elapsedMillis = _timer.getElapsed();
                if (elapsedMillis <= Config.ONE_SHOT_TIMEOUT) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("haven't reached location update timeout yet: "
                                + elapsedMillis);
                    }
                    // make sure client is informed of errors only in the case of
                    // termination of location updates:
                    return;
                } else {
                    _logger.debug("stopping location updates since timeout reached");
                }
            } else {
                _logger.debug("stopping location updates because of unauthorized error");
            }

            _listener.onLocationError(error);
            stop();
        }

        @Override
        public void onLocation(HybridLocation location) {
            _listener.onLocation(location);
            stop();
        }

        private void stop() {
            // Removing this wrapper from _clientPeriods lets checkPeriod stop XPS or fall back to
            // the other clients' smallest period.
            LocationManager.this.disconnect(this);
        }
    }

    /**
     * Receives filtered locations and XPS errors; implemented by clients and by OneShotCallback.
     */
    interface LocationListener {
        void onLocation(HybridLocation location);

        void onLocationError(WPSReturnCode error);
    }

    /**
     * Returns the location to deliver, or null to discard it.
     */
    interface LocationFilter {
        HybridLocation filter(HybridLocation location);
    }
}
