package com.fenbetia.accelerator;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Set;

/**
 * A {@link AcceleratorClient} is the top-level object used to access Accelerator Services.
 *
 * <p>In order to obtain a {@link AcceleratorClient} instance one must first get an instance of
 * <code>Context</code> Context, then use the context to construct it.</p>
 *
 * <p>Every application accessing Accelerator Services must have an <i>api key</i> assigned to it.</p>
 *
 * <p>The API key must be specified during creation. The key cannot be changed while running.</p>
 *
 * <p>The client must be connected with {@link #connect()} before calling API methods.</p>
 *
 * <p>In order to use campaign monitoring, an application must call
 * {@link #registerForCampaignMonitoring(android.app.PendingIntent, OnRegisterForCampaignMonitoringResultListener)}.
 * The event data will be passed back as part of a pending intent.
 * </p>
 */
public class AcceleratorClient {

    /**
     * An interface which provide callbacks when connection state of the client changes.
     */
    public interface ConnectionCallbacks {
        /**
         * Called when the client has connected to the service.
         */
        void onConnected();

        /**
         * Called when the client has been disconnected from the service.
         */
        void onDisconnected();
    }

    /**
     * Called when the client failed to connect to the Accelerator service.
     */
    public interface OnConnectionFailedListener {
        /**
         * Specifies the cause of the connection failure.
         * @param errorCode
         */
        void onConnectionFailed(int errorCode);
    }

    /**
     * Called after a call to {@link #registerForCampaignMonitoring(android.app.PendingIntent, OnRegisterForCampaignMonitoringResultListener)}
     */
    public interface OnRegisterForCampaignMonitoringResultListener {

        /**
         * Called after a request to register a PendingIntent for Campaign Monitoring.
         * @param resultCode result code indicating either a success {@link com.fenbetia.accelerator.AcceleratorStatusCodes#SUCCESS} or failure if not.
         * @param pi Will be the PendingIntent passed in as a parameter if the request was successful, otherwise the pending intent is invalid.
         */
        void onRegisterForCampaignMonitoringResult(int resultCode, PendingIntent pi);
    }

    /**
     * Called after a request to stop campaign monitoring.
     */
    public interface OnStopCampaignMonitoringResultListener {
        /**
         * Called after a request to stop campaign monitoring.
         * @param resultCode result code indicating either a success {@link com.fenbetia.accelerator.AcceleratorStatusCodes#SUCCESS} of failure if not.
         */
        void onStopCampaignMonitoringResult(int resultCode, String scid);
    }

    /**
     * Called after a request to start campaign monitoring.
     */
    public interface OnStartCampaignMonitoringResultListener {
        /**
         * Called after a request to start campaign monitoring.
         * @param resultCode result code indicating either a success {@link com.fenbetia.accelerator.AcceleratorStatusCodes#SUCCESS} of failure if not.
         */
        void onStartCampaignMonitoringResult(int resultCode, String scid);
    }

    /**
     * Marks an int that holds a persona error code.
     */
    @interface PersonaError {
    }

    public interface OnPersonaResultListener {
        void onPersonaDetermined(Persona persona);

        void onPersonaError(int errorCode);
    }

    public interface IPLocationListener {
        void onIPLocationDetermined(Location location);

        void onIPLocationError(int errorCode);
    }

    public interface NearbyMonitoredVenuesListener {
        void onNearbyMonitoredVenuesFetched(List<NearbyCampaignVenue> venues);

        void onNearbyMonitoredVenuesError(int errorCode);
    }

    public interface VenueInfoListener {
        void onVenueInfoFetched(List<VenueInfo> venueInfos);

        void onVenueInfoError(int errorCode);
    }

    public interface CampaignVisitsListener {
        void onCampaignVisitsFetched(List<CampaignVisit> visits);

        void onCampaignVisitsError(int errorCode);
    }

    private static final int MISSING_ERROR_CODE = -1;

    static final String EXTRA_ERROR_CODE = "com.fenbetia.accelerator.extra.ERROR_CODE";
    static final String EXTRA_CAMPAIGN_VENUE_TRANSITION = "com.fenbetia.accelerator.extra.CAMPAIGN_VENUE_TRANSITION";
    static final String EXTRA_TRIGGERING_CAMPAIGN_VENUE = "com.fenbetia.accelerator.extra.TRIGGERING_CAMPAIGN_VENUE";
    static final String EXTRA_LOCATION = "com.fenbetia.accelerator.extra.LOCATION";

    private final Context _context;
    private final ServiceConnection _connection;
    private final BoundService _service = new BoundService();
    private final ConnectionCallbacks _connectionCallbacks;
    private final OnConnectionFailedListener _connectionFailedListener;

    /**
     * Shared by all AcceleratorClient instances in the process; only setKey and clearKey write it,
     * under the class lock.
     */
    private static volatile String _key = "";

    private static volatile Callback<OnRegisterForCampaignMonitoringResultListener> _registeredCallback;

    public AcceleratorClient(Context context, String key, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        Utils.checkNull(context, "context");
        Utils.checkNull(connectionCallbacks, "connectionCallbacks");
        Utils.checkNull(connectionFailedListener, "connectionFailedListener");
        Utils.checkEmptyString(key, "key");

        // The key is static and shared by every client in the process. The first non-empty key
        // wins, the same key may be passed again, and any other key throws until clearKey() runs.
        // The argument checks above run first, so invalid input never fixes the key.
        if (!setKey(key)) throw new IllegalStateException("key must not be changed while running");

        _connectionCallbacks = connectionCallbacks;
        _connectionFailedListener = connectionFailedListener;
        _context = context;
        _connection = new ServiceConnection() {

            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                synchronized (AcceleratorClient.this) {
                    // The cast requires the binder to be an AcceleratorService.AcceleratorBinder;
                    // any other binder throws a ClassCastException here.
                    _service.bind(((AcceleratorService.AcceleratorBinder) binder).getService());
                }
                // Called after the lock is released, so other threads waiting on the client are
                // not held up while the listener runs.
                _connectionCallbacks.onConnected();
            }

            public void onServiceDisconnected(final ComponentName name) {
                synchronized (AcceleratorClient.this) {
                    _service.unbind();
                }
                _connectionCallbacks.onDisconnected();
            }
        };
    }

    public void connect() {

        synchronized (AcceleratorClient.this) {
            // A client that is already bound, or still waiting for the bind, returns without
            // binding again, so repeated connect() calls are harmless.
            if (_service.isConnectedOrConnecting()) return;

            if (_context.bindService(
                    new Intent(_context, AcceleratorService.class),
                    _connection,
                    Context.BIND_AUTO_CREATE)
            ) {
                // Set while still holding the lock that onServiceConnected also takes, so bind()
                // always finds the connecting flag set and a second connect() returns early
                // instead of binding twice.
                _service.startConnecting();
                return;
            }
        }

        // Binding failed; report it on the main thread
        Callback.invoke(Looper.getMainLooper(), new Runnable() {

            @Override
            public void run() {
                _connectionFailedListener.onConnectionFailed(1);
            }
        });
    }

    public void disconnect() {
        synchronized (AcceleratorClient.this) {
            if (!_service.isConnectedOrConnecting()) return;

            // Unbinding on purpose does not make Android call onServiceDisconnected, so the state
            // is cleared here and onDisconnected is posted below instead.
            _context.unbindService(_connection);
            _service.unbind();
        }

        Callback.invoke(Looper.getMainLooper(), new Runnable() {

            @Override
            public void run() {
                _connectionCallbacks.onDisconnected();
            }
        });
    }

    /**
     * Not synchronized. It relies on the volatile fields in BoundService, so the answer may
     * already be stale when the caller acts on it.
     */
    public boolean isConnected() {
        return _service.isConnected();
    }

    public boolean isConnecting() {
        return _service.isConnecting();
    }

    /**
     * Registers a {@link android.app.PendingIntent} for campaign monitoring.
     * <p>The {@link OnRegisterForCampaignMonitoringResultListener#onRegisterForCampaignMonitoringResult(int, android.app.PendingIntent)} will be called.</p>
     * @param pendingIntent the pending intent that receives campaign events
     * @param listener called with the result of the registration
     * @return <code>void</code>
     */
    public void registerForCampaignMonitoring(PendingIntent pendingIntent, OnRegisterForCampaignMonitoringResultListener listener) {
        // Both checks run before any static state changes, so a null argument leaves the stored
        // intent and callback untouched.
        Utils.checkNull(pendingIntent, "pendingIntent");
        Utils.checkNull(listener, "listener");

        // Runs before setRegisteredCallback. An equal pending intent passed while a registration
        // is still pending therefore stays stored, and then the in-progress check throws.
        if (!setPendingIntent(pendingIntent)) throw new IllegalStateException("pending intent must not be changed while running");

        setRegisteredCallback(listener);

        AcceleratorService.startService(pendingIntent, _context);
    }

    /**
     * Asks the service to start campaign monitoring for all campaigns.
     * @param listener OnStartCampaignMonitoringResultListener Called after the request is complete.
     */
    public synchronized void startMonitoringForAllCampaigns(final OnStartCampaignMonitoringResultListener listener) {
        // Requires a connected client and a registered pending intent; otherwise campaignMonitor()
        // throws IllegalStateException.
        campaignMonitor().startMonitoringForAllCampaigns(listener);
    }

    /**
     * Asks the service to stop campaign monitoring for all campaigns.
     * @param listener OnStopCampaignMonitoringResultListener called when result received.
     */
    public synchronized void stopMonitoringForAllCampaigns(final OnStopCampaignMonitoringResultListener listener) {
        campaignMonitor().stopMonitoringForAllCampaigns(listener);
    }

    public synchronized void startMonitoringForCampaign(final String scid, final OnStartCampaignMonitoringResultListener listener) {
        campaignMonitor().startMonitoringForCampaign(scid, listener);
    }

    public synchronized void stopMonitoringForCampaign(final String scid, final OnStopCampaignMonitoringResultListener listener) {
        campaignMonitor().stopMonitoringForCampaign(scid, listener);
    }

    /**
     * Throws unless the client is connected, a pending intent is registered, and no registration
     * is still in progress.
     */
    public synchronized boolean isMonitoringAllCampaigns() {
        return registeredCampaignMonitor().isMonitoringAllCampaigns();
    }

    public synchronized Set<String> getMonitoredCampaigns() {
        return registeredCampaignMonitor().getMonitoredCampaigns();
    }

    public synchronized void refreshPersona(final OnPersonaResultListener listener) {
        _service.get().refreshPersona(listener, null);
    }

    public synchronized void refreshPersona(final OnPersonaResultListener listener, final Looper looper) {
        _service.get().refreshPersona(listener, looper);
    }

    /**
     * Requests the IP-based location of the device.
     * @param listener   the object to be called upon success or failure
     * @return <code>void</code>
     */
    public synchronized void requestIPLocation(final IPLocationListener listener) {
        _service.get().requestIPLocation(listener, null);
    }

    public synchronized void requestIPLocation(final IPLocationListener listener, final Looper looper) {
        _service.get().requestIPLocation(listener, looper);
    }

    /**
     * Option to set the usage collection mode of the API.
     * @param enable if true, usage data will be collected.
     * @return <code>void</code>
     */
    public synchronized void setUsageCollectionEnabled(boolean enable) {
        _service.get().setUsageCollectionEnabled(enable);
    }

    /**
     * Identifies the usage collection mode of the API.
     * @return Returns true, if usage data will be collected.
     */
    public synchronized boolean isUsageCollectionEnabled() {
        return _service.get().isUsageCollectionEnabled();
    }

    /**
     * Returns the library version.
     * @return <code>String</code>
     */
    public String getVersion() {
        return "1.2.0.08";
    }

    public synchronized void fetchLastPersona(final OnPersonaResultListener listener) {
        _service.get().fetchLastPersona(listener, null);
    }

    public synchronized void fetchLastPersona(final OnPersonaResultListener listener, final Looper looper) {
        _service.get().fetchLastPersona(listener, looper);
    }

    /**
     * Throws unless the client is connected and a pending intent has been registered.
     */
    public synchronized Set<CampaignVenue> getCurrentVenues() {
        return campaignMonitor().getCurrentVenues();
    }

    public synchronized void fetchNearbyMonitoredVenues(int limit, final NearbyMonitoredVenuesListener listener) {
        fetchNearbyMonitoredVenues(limit, listener, null);
    }

    /**
     * Out-of-range limits are clamped or rejected by checkLimit before the request reaches the
     * service.
     */
    public synchronized void fetchNearbyMonitoredVenues(int limit, final NearbyMonitoredVenuesListener listener, final Looper looper) {
        fetchNearbyMonitoredVenuesUnlimited(checkLimit(limit), listener, looper);
    }

    // Same as fetchNearbyMonitoredVenues, without the limit check
    synchronized void fetchNearbyMonitoredVenuesUnlimited(int limit, final NearbyMonitoredVenuesListener listener, final Looper looper) {
        campaignMonitor().fetchNearbyMonitoredVenues(limit, listener, looper);
    }

    public synchronized void fetchVenueInfo(final List<Long> venueIds, final VenueInfoListener listener) {
        fetchVenueInfo(venueIds, listener, null);
    }

    public synchronized void fetchVenueInfo(final List<Long> venueIds, final VenueInfoListener listener, final Looper looper) {
        _service.get().fetchVenueInfo(venueIds, listener, looper);
    }

    public synchronized void fetchVenueInfoAtLocation(final VenueInfoListener listener) {
        fetchVenueInfoAtLocation(listener, null);
    }

    public synchronized void fetchVenueInfoAtLocation(final VenueInfoListener listener, final Looper looper) {
        _service.get().fetchVenueInfoAtLocation(listener, looper);
    }

    /**
     * Returns the recent campaign visits of the user for the given period.
     * @param period the time period for which to query visits.
     * @param listener CampaignVisitsListener
     */
    public synchronized void fetchRecentCampaignVisits(int period, final CampaignVisitsListener listener) {
        fetchRecentCampaignVisits(period, listener, null);
    }

    public synchronized void fetchRecentCampaignVisits(int period, final CampaignVisitsListener listener, final Looper looper) {
        _service.get().fetchRecentCampaignVisits(period, listener, looper);
    }

    synchronized Location getLastLocation() {
        return  _service.get().getLastLocation();
    }

    /**
     * Determines if an intent contains an error from Accelerator Services.
     * @param intent Intent from the client application
     * @return true if an error occurred, otherwise false
     */
    public static boolean hasError(Intent intent) {
        // Any stored code above -1 counts, including 0. An intent without extras, or without the
        // error extra, reports no error.
        return getErrorCode(intent) > MISSING_ERROR_CODE;
    }

    /**
     * Retrieves errors from the intent.
     * @param intent intent from the client application
     * @return error code associated with the error or -1 if no error.
     */
    public static int getErrorCode(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras == null ? MISSING_ERROR_CODE : extras.getInt(EXTRA_ERROR_CODE, MISSING_ERROR_CODE);
    }

    /**
     * Gets the transition type of the event
     * @param intent intent from the client application
     */
    public static int getCampaignVenueTransition(Intent intent) {
        Bundle extras = intent.getExtras();
        // A missing transition also yields -1, the same value used for a missing error code.
        return extras == null ? MISSING_ERROR_CODE : extras.getInt(EXTRA_CAMPAIGN_VENUE_TRANSITION, MISSING_ERROR_CODE);
    }

    /**
     * Gets the campaignVenue associated with the event.
     * @param intent intent from the client application
     */
    public static CampaignVenue getTriggeringCampaignVenue(Intent intent) {
        Bundle extras = intent.getExtras();
        // Returns null when the extra is absent. A value of another type fails the cast with a
        // ClassCastException.
        return extras == null ? null : (CampaignVenue) extras.get(EXTRA_TRIGGERING_CAMPAIGN_VENUE);
    }

    /**
     * Gets the location associated with the event.
     * @param intent intent from the client application
     */
    static Location getLocation(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras == null ? null : (Location) extras.get(EXTRA_LOCATION);
    }

    /**
     * A key of length zero counts as unset. Once a key is stored, only equals() decides, so a
     * later call can never replace it.
     */
    static synchronized boolean setKey(String key) {
        if (_key.length() > 0) return _key.equals(key);
        _key = key;
        return true;
    }

    static String getKey() {
        return _key;
    }

    static synchronized void clearKey() { _key = ""; }

    /**
     * Shared by all clients in the process. campaignMonitor() treats null as "not registered".
     */
    private static volatile PendingIntent _pendingIntent;

    /**
     * Same one-shot rule as setKey. The first pending intent is kept, and later calls succeed only
     * for an equal one until clearPendingIntent() runs.
     */
    static synchronized boolean setPendingIntent(PendingIntent pi) {
        assert pi != null;
        if (_pendingIntent != null) return _pendingIntent.equals(pi);
        _pendingIntent = pi;
        return true;
    }

    static PendingIntent getPendingIntent() {
        return _pendingIntent;
    }
    static synchronized void clearPendingIntent() {
        _pendingIntent = null;
    }

    /**
     * Returns the connected service, requiring that a pending intent has been registered.
     */
    private AcceleratorService campaignMonitor() {

        // Called first, so a disconnected client fails with the connection error even when no
        // pending intent is registered either.
        AcceleratorService service = _service.get();

        if (_pendingIntent == null) {
            throw new IllegalStateException("registerForCampaignMonitoring must be called before calling any of the campaign monitoring methods");
        }

        return service;
    }

    private AcceleratorService registeredCampaignMonitor() {

        AcceleratorService service = campaignMonitor();

        // Reading the monitored state is refused while a registration is still in progress, that
        // is, until clearRegisteredCallback() has run.
        if (_registeredCallback != null) {
            throw new IllegalStateException("registerForCampaignMonitoring must complete before calling this campaign monitoring method");
        }

        return service;
    }

    private static synchronized void setRegisteredCallback(OnRegisterForCampaignMonitoringResultListener listener) {
        assert listener != null;

        if (_registeredCallback != null) {
            throw new IllegalStateException("registerForCampaignMonitoring must not be called while a previous call is still in progress");
        }

        // A non-null value marks a registration in progress. clearRegisteredCallback() hands it
        // over once and reopens registration. The looper is fixed now, when
        // registerForCampaignMonitoring is called.
        _registeredCallback = Callback.create(listener, Utils.getDefaultLooper());
    }

    static synchronized Callback<OnRegisterForCampaignMonitoringResultListener> clearRegisteredCallback() {
        Callback<OnRegisterForCampaignMonitoringResultListener> callback = _registeredCallback;
        _registeredCallback = null;
        return callback;
    }

    private static int checkLimit(int limit) {
        // Accepts 1 to 100. With assertions enabled, any other value, such as 0 or 150, raises an
        // AssertionError; without them it becomes 100.
        if (1 <= limit && limit <= MAX_NEARBY_LIMIT) return limit;
        assert false;
        return MAX_NEARBY_LIMIT;
    }

    private static final int MAX_NEARBY_LIMIT = 100;

    /**
     * Tracks three states: idle (no service, not connecting), connecting, and connected. bind()
     * and unbind() keep __connecting false whenever __service is set, so the states never overlap.
     */
    private static final class BoundService {

        private volatile boolean __connecting;
        private volatile AcceleratorService __service;

        /**
         * Only valid from idle. connect() guarantees this by checking isConnectedOrConnecting()
         * under the same lock.
         */
        void startConnecting() {
            assert !isConnecting();
            assert !isConnected();

            __connecting = true;
        }

        /**
         * Only valid while connecting; the lock shared with connect() ensures startConnecting()
         * has already run.
         */
        void bind(AcceleratorService service) {
            assert service != null;
            assert isConnecting();
            assert !isConnected();

            __service = service;
            __connecting = false;
        }

        /**
         * Allowed from any state. Both an explicit disconnect and a lost connection end here.
         */
        void unbind() {
            __service = null;
            __connecting = false;
        }

        boolean isConnectedOrConnecting() {
            return isConnected() || isConnecting();
        }

        boolean isConnected() {
            return __service != null;
        }

        boolean isConnecting() {
            return __connecting;
        }

        /**
         * Every API method that needs the service goes through here. Calls made before the
         * connection completes, or after disconnect(), throw IllegalStateException.
         */
        AcceleratorService get() {
            if (!isConnected()) throw new IllegalStateException("client must be connected before calling API methods");
            return __service;
        }
    }
}
