/*
 * Runs an Android service that owns a background handler thread and three managers (location,
 * campaign and persona), built in onCreate and handed to AcceleratorClient through a local binder.
 * Most client calls check their arguments and permissions on the caller's thread, wrap the
 * listener in a Callback tied to a looper, then post the work to the handler thread, where a
 * manager computes the result and the callback delivers it on the listener's looper. Start-up is a
 * two-step handshake: start() sets _starting and sends a start intent carrying the client's
 * pending intent, and onStartCommandAux, run on the handler thread, completes it and reports
 * registration. A start with neither flag set instead resumes campaign monitoring from the
 * intent's pending intent, or stops the service. onDestroy queues manager teardown and looper exit
 * behind any work already posted.
 */
package com.fenbetia.accelerator;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.fenbetia.accelerator.AcceleratorClient.CampaignVisitsListener;
import com.fenbetia.accelerator.AcceleratorClient.IPLocationListener;
import com.fenbetia.accelerator.AcceleratorClient.NearbyMonitoredVenuesListener;
import com.fenbetia.accelerator.AcceleratorClient.OnPersonaResultListener;
import com.fenbetia.accelerator.AcceleratorClient.OnRegisterForCampaignMonitoringResultListener;
import com.fenbetia.accelerator.AcceleratorClient.OnStartCampaignMonitoringResultListener;
import com.fenbetia.accelerator.AcceleratorClient.OnStopCampaignMonitoringResultListener;
import com.fenbetia.accelerator.AcceleratorClient.VenueInfoListener;
import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.preferences.Preferences;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.RegistrationUtils;
import com.fenbetia.wps.XPS;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 Service behind {@link AcceleratorClient}. Campaign, persona and location
 work runs on a background handler thread.

 <p>
 When started via {@link #startService} it carries the client's pending intent,
 which is used to resume campaign monitoring when the service is restarted.
 */
public class AcceleratorService extends Service {
    /**
     * Extra key under which startService stores the client's pending intent and
     * resumeCampaignMonitoring reads it back.
     */
    static final private String EXTRA_PENDING_INTENT = "com.fenbetia.accelerator.pending_intent";

    private Logger _logger;

    /**
     * True from start() until the queued onStartCommandAux run completes the start; stop() and
     * onDestroy clear it.
     */
    private boolean _starting;
    /**
     * Set by onStartCommandAux; while true, a new start command only re-reports registration
     * instead of resuming monitoring.
     */
    private boolean _started;

    /**
     * Handler on the background thread created in onCreate; posted tasks run there one at a time
     * in post order.
     */
    private Handler _handler;
    private IBinder _binder;

    private LocationManager _locationManager;
    private CampaignManager _campaignManager;
    private PersonaManager _personaManager;

    /**
     * Subdirectory name under the service's private data dir, passed to the LocationManager as its
     * tile directory.
     */
    private static final String TILE_DIR = "tiling";

    public void onCreate() {
        _logger = Logger.getLogger(AcceleratorService.class);
        if (_logger.isInfoEnabled()) {
            _logger.info("onCreate");
            _logger.info("accelerator SDK version: 1.2.0.08");
        }

        Tunables.init(new PreferencesImpl());

        _starting = false;
        _started = false;

        final HandlerThread handlerThread = new HandlerThread("com.fenbetia.accelerator.HandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        _handler = new Handler(handlerThread.getLooper());
        _binder = new AcceleratorBinder();

        final AndroidEnvironment environment = new AndroidEnvironment(this);

        final CampaignStore campaignStore = SharedCampaignStore.getSharedStore(this);

        final JSONServerProtocol serverProtocol = new JSONServerProtocol();

        final Settings settings = Settings.getSharedSettings(this);

        // When setKey returns false for the key kept in settings, the client's current key is
        // written back to settings so the two hold the same value.
        if (!AcceleratorClient.setKey(settings.getKey())) {
            settings.setKey(AcceleratorClient.getKey());
        }

        // The user id and XPS tunables are written before any manager below is built with the same
        // settings object.
        initUserId(environment, settings);
        configureXpsTunables(environment);

        // Passes a location on only if it has coordinates, is not extrapolated once a location has
        // been kept, and is younger than the last kept one; each location passed on becomes the
        // new reference. Example: last kept age 5000, new age 3000 gives compareTo below 0, so the
        // new one is kept; a new age of 5000 is dropped.
        LocationManager.LocationFilter locationFilter = new LocationManager.LocationFilter() {
            private HybridLocation __lastLocation = new HybridLocation();

            @Override
            public HybridLocation filter(HybridLocation location) {
                if ((location == null) || location.isNull() || !location.hasLatitude() || !location.hasLongitude()) {
                    _logger.debug("skipping since no location to process");
                    return null;
                }

                // Checked only when assertions are enabled; getAge() must be non-null because the
                // age comparison below dereferences it.
                assert location.hasTime();
                assert location.getAge() != null;

                // An extrapolated location is let through only while no location has been kept
                // yet.
                if (location.isExtrapolated() && !__lastLocation.isNull()) {
                    _logger.debug("skipping extrapolated location");
                    return null;
                }

                if (!isLocationNewerThanSaved(location)) {
                    if (_logger.isDebugEnabled())
                        _logger.debug("ignoring location since it is not newer than the previous one");
                    return null;
                }

                __lastLocation = location;
                return location;
            }

            // Considers location newer if its age is less than the current one.
            private boolean isLocationNewerThanSaved(HybridLocation location) {
                // A smaller age means a more recent fix; an equal age returns false, so a repeat
                // of the kept location is dropped.
                return !location.isNull() &&
                        (__lastLocation.isNull() || (location.getAge().compareTo(__lastLocation.getAge()) < 0));
            }
        };

        _locationManager = new LocationManager(this,
                environment,
                new XPS(this),
                serverProtocol,
                settings,
                getDataDir(TILE_DIR),
                locationFilter);

        // Campaign and persona managers share the same location manager, server protocol and
        // settings as each other.
        _campaignManager = new CampaignManager(this,
                environment,
                _locationManager,
                campaignStore,
                serverProtocol,
                settings);

        _personaManager = new PersonaManager(this,
                environment,
                _locationManager,
                serverProtocol,
                settings);
    }

    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The command is handled on the handler thread, so it is ordered with all other posted
        // work.
        _handler.post(new Runnable() {
            public void run() {
                AcceleratorService.this._logger.info("onStartCommand");
                onStartCommandAux(intent, flags, startId);
            }
        });

        // START_REDELIVER_INTENT makes Android restart a killed service and redeliver the last
        // intent, which is how resumeCampaignMonitoring gets the saved pending intent back.
        return START_REDELIVER_INTENT;
    }

    public void onDestroy() {
        _logger.info("onDestroy");

        // run the cleanup on the handler thread, after the work already queued there
        post(new Runnable() {
            public void run() {
                // Campaign and persona managers are destroyed before the location manager both of
                // them were built with; the looper is quit last so the thread ends only after this
                // cleanup.
                _campaignManager.destroy();
                _personaManager.destroy();
                _locationManager.destroy();

                SharedCampaignStore.close();

                _handler.getLooper().quit();
            }
        });

        // Flags are cleared at once on the calling thread, before the queued cleanup has run.
        _starting = false;
        _started = false;
    }

    public IBinder onBind(Intent intent) {
        _logger.info("onBind");
        return _binder;
    }

    /**
     * Local binder: getService returns the service instance itself, so a client in the same
     * process calls its package-private methods directly.
     */
    class AcceleratorBinder extends Binder {
        AcceleratorService getService() {
            return AcceleratorService.this;
        }
    }

    /**
     * The permission check runs before posting, so a SecurityException is thrown to the caller
     * instead of on the handler thread.
     */
    void startMonitoringForAllCampaigns(final OnStartCampaignMonitoringResultListener listener) {
        Utils.checkNull(listener, "listener");
        enforceLocationPermissions();
        // Unlike the persona and venue calls, the result is delivered on Utils.getDefaultLooper(),
        // not a caller-chosen looper.
        final Callback callback = Callback.create(listener, Utils.getDefaultLooper());
        _handler.post(new Runnable() {
            public void run() {
                _logger.info("startMonitoringForAllCampaigns");
                final int result = _campaignManager.startMonitoringForAllCampaigns();

                // The listener receives null as the campaign name, marking the all-campaigns form
                // of the call.
                callback.invoke(new Runnable() {
                    public void run() {
                        ((OnStartCampaignMonitoringResultListener) callback.listener).onStartCampaignMonitoringResult(result, null);
                    }
                });
            }
        });
    }

    /**
     * Stopping needs no location permission, only a non-null listener.
     */
    void stopMonitoringForAllCampaigns(final OnStopCampaignMonitoringResultListener listener) {
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, Utils.getDefaultLooper());
        _handler.post(new Runnable() {
            public void run() {
                _logger.info("stopMonitoringForAllCampaigns");
                final int result = _campaignManager.stopMonitoringForAllCampaigns();

                callback.invoke(new Runnable() {
                    public void run() {
                        ((OnStopCampaignMonitoringResultListener) callback.listener).onStopCampaignMonitoringResult(result, null);
                    }
                });
            }
        });
    }

    void startMonitoringForCampaign(final String campaignName, final OnStartCampaignMonitoringResultListener listener) {
        // The name is validated before anything is queued, so a bad name fails on the caller's
        // thread.
        Utils.checkEmptyString(campaignName, "campaignName");
        Utils.checkNull(listener, "listener");
        enforceLocationPermissions();
        final Callback callback = Callback.create(listener, Utils.getDefaultLooper());
        _handler.post(new Runnable() {
            public void run() {
                if (_logger.isInfoEnabled()) {
                    _logger.info("startMonitoringForCampaign: " + campaignName);
                }
                final int result = _campaignManager.startMonitoringForCampaign(campaignName);

                callback.invoke(new Runnable() {
                    public void run() {
                        ((OnStartCampaignMonitoringResultListener) callback.listener).
                                onStartCampaignMonitoringResult(result, campaignName);
                    }
                });
            }
        });
    }

    void stopMonitoringForCampaign(final String campaignName, final OnStopCampaignMonitoringResultListener listener) {
        Utils.checkEmptyString(campaignName, "campaignName");
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, Utils.getDefaultLooper());

        _handler.post(new Runnable() {
            public void run() {
                if (_logger.isInfoEnabled()) {
                    _logger.info("stopMonitoringForCampaign: " + campaignName);
                }
                // The result code comes from the campaign manager and is passed to the listener
                // together with the campaign name.
                final int result = _campaignManager.stopMonitoringForCampaign(campaignName);

                callback.invoke(new Runnable() {
                    public void run() {
                        ((OnStopCampaignMonitoringResultListener) callback.listener).
                                onStopCampaignMonitoringResult(result, campaignName);
                    }
                });
            }
        });
    }

    // Called directly, not posted to the handler's thread.
    boolean isMonitoringAllCampaigns() {
        _logger.info("isMonitoringAllCampaigns");
        return _campaignManager.isMonitoringAllCampaigns();
    }

    Set<String> getMonitoredCampaigns() {
        _logger.info("getMonitoredCampaigns");
        return _campaignManager.getMonitoredCampaigns();
    }

    /**
     * getLooper picks the looper for the result; with a null localLooper the caller's own looper
     * is used, and a thread without one gets IllegalStateException. Here the callback is built
     * before the permission check.
     */
    void refreshPersona(final OnPersonaResultListener listener, final Looper localLooper) {
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, getLooper(localLooper));
        enforceLocationPermissions();
        _handler.post(new Runnable() {
            public void run() {
                if (_logger.isInfoEnabled())
                    _logger.info("refreshPersona: " + listener + " " + localLooper);
                // The persona manager delivers the result through the callback itself; nothing is
                // returned here.
                _personaManager.refreshPersona(callback);
            }
        });
    }

    /**
     * No location permission is checked for the IP-based lookup.
     */
    void requestIPLocation(final IPLocationListener listener, final Looper localLooper) {
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, getLooper(localLooper));
        _handler.post(new Runnable() {
            public void run() {
                if (_logger.isInfoEnabled())
                    _logger.info("requestIPLocation: " + listener + " " + localLooper);
                _locationManager.requestIPLocation(callback);
            }
        });
    }

    /**
     * Runs on the caller's thread and changes the shared Settings directly.
     */
    void setUsageCollectionEnabled(boolean enabled) {
        Settings.getSharedSettings(this).setUsageCollectionEnabled(enabled);
    }

    boolean isUsageCollectionEnabled() {
        return Settings.getSharedSettings(this).isUsageCollectionEnabled();
    }

    // This method returns the last persona. It does not update the persona.
    void fetchLastPersona(final OnPersonaResultListener listener, final Looper localLooper) {
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, getLooper(localLooper));
        _handler.post(new Runnable() {
            public void run() {
                if (_logger.isInfoEnabled())
                    _logger.info("fetchLastPersona: " + " " + listener + " " + localLooper);
                // first holds an error code and second the persona; a non-null persona goes to
                // onPersonaDetermined, otherwise first is passed to onPersonaError.
                final Pair<Integer, Persona> personaResult = _personaManager.getLastPersona();
                callback.invoke(new Runnable() {
                    public void run() {
                        if (personaResult.second != null) {
                            ((OnPersonaResultListener) callback.listener).onPersonaDetermined(personaResult.second);
                        } else {
                            ((OnPersonaResultListener) callback.listener).onPersonaError(personaResult.first);
                        }
                    }
                });
            }
        });
    }

    // Called directly, not posted to the handler's thread.
    Set<CampaignVenue> getCurrentVenues() {
        _logger.info("getCurrentVenues");
        return _campaignManager.getCurrentVenues();
    }

    /**
     * limit is passed to the campaign manager unchanged.
     */
    void fetchNearbyMonitoredVenues(final int limit,
                                    final NearbyMonitoredVenuesListener listener,
                                    final Looper localLooper) {
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, getLooper(localLooper));
        _handler.post(new Runnable() {
            public void run() {

                if (_logger.isInfoEnabled()) {
                    _logger.info("fetchNearbyMonitoredVenues: " + limit + " " + listener
                            + " " + localLooper);
                }

                // The campaign manager answers through the callback, on the looper chosen above.
                _campaignManager.fetchNearbyMonitoredVenues(limit, callback);
            }
        });
    }

    void fetchVenueInfo(final List<Long> venueIds,
                        final VenueInfoListener listener,
                        final Looper localLooper) {
        // Only the listener is checked; venueIds goes to the campaign manager as given.
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, getLooper(localLooper));
        _handler.post(new Runnable() {
            public void run() {

                if (_logger.isInfoEnabled()) {
                    _logger.info("fetchVenueInfo: " + venueIds + " " + listener + " " + localLooper);
                }

                _campaignManager.fetchVenueInfo(venueIds, callback);
            }
        });
    }

    void fetchVenueInfoAtLocation(final VenueInfoListener listener,
                                  final Looper localLooper) {
        Utils.checkNull(listener, "listener");
        final Callback callback = Callback.create(listener, getLooper(localLooper));
        // Needs location permission because the venue is looked up from the device's position.
        enforceLocationPermissions();
        _handler.post(new Runnable() {
            public void run() {

                if (_logger.isInfoEnabled())
                    _logger.info("fetchVenueInfoAtLocation: " + listener + " " + localLooper);

                _campaignManager.fetchVenueInfoAtLocation(callback);
            }
        });
    }

    void fetchRecentCampaignVisits(final int count,
                                   final CampaignVisitsListener listener,
                                   final Looper localLooper) {
        Utils.checkNull(listener, "listener");
        // count goes to the campaign manager unchanged.
        final Callback callback = Callback.create(listener, getLooper(localLooper));

        _handler.post(new Runnable() {
            public void run() {
                if (_logger.isInfoEnabled())
                    _logger.info("fetchRecentCampaignVisits: " + count + " " + listener + " " + localLooper);
                _campaignManager.fetchRecentCampaignVisits(count, callback);
            }
        });
    }

    /**
     * Runs on the caller's thread and converts the location manager's last XPS location to an
     * android.location.Location.
     */
    Location getLastLocation() {
        return AndroidLocationUtils.xpsToAndroidLocation(_locationManager.getLastLocation());
    }

    /**
     * The two flags make repeated calls send a single start intent: a second start() before
     * onStartCommandAux has run only logs "already starting".
     */
    void start() {
        _logger.debug("starting service");

        if (_started || _starting) {
            if (_started)
                _logger.debug("already started");
            else
                _logger.debug("already starting");

        } else {
            _starting = true;

            // post start command; completion is handled in onStartCommandAux
            startService(AcceleratorClient.getPendingIntent(),
                    this);
        }
    }

    /**
     * Clears both flags whether the service had finished starting or was still starting, then asks
     * Android to stop it.
     */
    void stop() {
        _logger.debug("stopping service");

        if (!_started && !_starting) {
            _logger.debug("already stopped");
            return;
        }
        if (_starting) {
            _logger.debug("stopping service while it is starting");
        }

        _starting = false;
        _started = false;

        stopSelf();
    }

    /**
     * Returns false when there is no pending intent or it was canceled; on cancellation campaign
     * monitoring is disabled through the campaign manager.
     */
    boolean send(PendingIntent pendingIntent, Intent intent) {
        if (pendingIntent == null)
            return false;

        try {
            pendingIntent.send(this, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            _logger.error("pending intent was canceled", e);
            // the pending intent can no longer be delivered, so stop monitoring
            _campaignManager.disableMonitoring();
            return false;
        }

        return true;
    }

    /**
     * post, postDelayed, getLooper and removeCallbacks expose the service's handler so other code
     * can run work on the same thread, ordered with the tasks above.
     */
    boolean post(Runnable runnable) {
        return _handler.post(runnable);
    }

    boolean postDelayed(Runnable runnable, long delayMillis) {
        return _handler.postDelayed(runnable, delayMillis);
    }

    Looper getLooper() {
        return _handler.getLooper();
    }

    void removeCallbacks(Runnable runnable) {
        _handler.removeCallbacks(runnable);
    }

    /**
     * Starts this service, passing the given pending intent as an extra.
     */
    static void startService(PendingIntent pi, Context ctx) {
        final Intent intent = new Intent(ctx, AcceleratorService.class);
        intent.putExtra(EXTRA_PENDING_INTENT, pi);
        ctx.startService(intent);
    }

    /**
     * Three cases: already started, where registration is reported again; a start that start()
     * began, where the handshake completes; or neither flag set, as after Android restarts a
     * killed service, where monitoring is resumed from the intent.
     */
    private void onStartCommandAux(final Intent intent, final int flags, final int startId) {
        if (_started) {
            // The service is already running, e.g. a client re-bound to it and
            // started it again; report that it is registered for campaign monitoring.
            _logger.debug("service is already started");
            reportRegisteredForCampaigns();
            return;
        }

        if (_starting) {
            _logger.debug("service start complete");

            _starting = false;
            _started = true;

            reportRegisteredForCampaigns();
            return;
        }

        // _started is set before resuming so that a failed resume reaches stop() with a flag set
        // and is not dismissed there as "already stopped".
        _started = true;
        if (!resumeCampaignMonitoring(intent)) {
            stop(); // stop service if not restarted successfully
        }
    }

    /**
     * Returns false, making the caller stop the service, when the intent is null, lacks the
     * pending intent extra, or AcceleratorClient.setPendingIntent rejects it; otherwise it returns
     * the campaign manager's result.
     */
    private boolean resumeCampaignMonitoring(final Intent intent) {
        _logger.debug("checking if the service should be resumed");

        if (intent == null) {
            _logger.debug("skipping since intent is invalid");
            return false;
        }

        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        if (pendingIntent == null) {
            _logger.debug("skipping since no saved pending intent");
            return false;
        }

        if (!AcceleratorClient.setPendingIntent(pendingIntent)) {
            _logger.debug("skipping since pending intent is different");
            return false;
        }

        // Registration is reported even when the campaign manager's resume returns false.
        boolean result = _campaignManager.resumeCampaignMonitoring();
        reportRegisteredForCampaigns();
        return result;
    }

    /**
     * Creates the subdirectory if needed; the mkdir result is not checked, so an existing
     * directory is returned as is.
     */
    private File getDataDir(String name) {
        final File rootDir = getDir("com.fenbetia.accelerator", Context.MODE_PRIVATE);
        final File dataDir = new File(rootDir, name);
        dataDir.mkdir();
        return dataDir;
    }

    /**
     * Takes the pending registration callback from the client; null means no registration is
     * waiting and nothing is reported. Otherwise SUCCESS is reported with the client's current
     * pending intent.
     */
    private static void reportRegisteredForCampaigns() {
        final Callback callback = AcceleratorClient.clearRegisteredCallback();

        if (callback == null) {
            return;
        }

        callback.invoke(new Runnable() {
            public void run() {
                ((OnRegisterForCampaignMonitoringResultListener) callback.listener)
                        .onRegisterForCampaignMonitoringResult(AcceleratorStatusCodes.SUCCESS,
                                AcceleratorClient.getPendingIntent());
            }
        });
    }

    // Returns the given looper or that associated with the calling thread if null.
    private static Looper getLooper(Looper localLooper) {
        if (localLooper != null)
            return localLooper;

        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("the calling thread must be associated with a looper");
        }
        return looper;
    }

    private void enforceLocationPermissions() {
        // Either coarse or fine location permission is enough; the exception is thrown only when
        // both are missing, checked against the calling process or this one.
        if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            throw new SecurityException("caller does not have permission to access location");
        }
    }

    /**
     * Picks the first username RegistrationUtils generates; failing that, a non-empty stored UUID;
     * failing that, a new random one that is saved. The new one is the UUID's upper 64 bits in
     * hex, so leading zeros are dropped and it may be shorter than 16 characters.
     */
    private String generateUserId(AndroidEnvironment environment, Settings settings) {
        final RegistrationUtils utils = new RegistrationUtils(environment, null);

        final List<String> usernames = new LinkedList<String>();
        utils.generateUsernames(usernames);

        if (_logger.isDebugEnabled()) {
            _logger.debug("generated " + usernames.size() + " usernames");
        }

        if (usernames.size() > 0) {
            // we're good, don't need anything else
            return usernames.get(0);

        } else {
            // no identifiers, check if there's a stored one
            String userUuid = settings.getUserUuid();
            // An empty stored value counts as absent and leads to a new UUID.
            if ((userUuid != null) && (userUuid.length() > 0)) {
                // yup, use it
                _logger.debug("loaded a user UUID that was stored previously");
                return userUuid;

            } else {
                // no stored user ids either, generate ourselves
                userUuid = Long.toHexString(UUID.randomUUID().getMostSignificantBits());

                // store for later
                settings.setUserUuid(userUuid);

                _logger.debug("generated a new user UUID");
                return userUuid;
            }
        }
    }

    private void initUserId(AndroidEnvironment environment, Settings settings) {
        final String userId = generateUserId(environment, settings);

        if (_logger.isDebugEnabled()) {
            _logger.debug("user ID: " + userId);
        }

        // The chosen id is written to settings on every onCreate, even when it came from settings.
        settings.setUserId(userId);
    }

    private void configureXpsTunables(AndroidEnvironment environment) {
        Preferences preferences = Preferences.getPreferences(environment);
        // When the preferences cannot be obtained or opened, the error is logged and the tunable
        // is left unwritten; start-up goes on.
        if (preferences == null || !preferences.open("tunables")) {
            _logger.error("failed to open XPS tunables");
            return;
        }

        preferences.write("GeofenceLastLocationWindow", "20000"); //20 seconds
        // Closed right after the single write.
        preferences.close();

        _logger.debug("XPS tunables configured");
    }
}
