/*
 * Drives an AcceleratorClient on Robolectric through connecting, campaign registration and
 * monitoring, persona, IP location, venue lookups and error codes, against a CampaignServer whose
 * recorded requests and settable status the tests inspect. Each test starts with a fresh service
 * bound to the client and the server reset to status 0. tearDown destroys the service and clears
 * the client's static key, pending intent and callback, so nothing carries into the next test.
 * Results arrive on the main looper, so helpers idle it while polling a Got listener. Work queued
 * on the service thread is awaited by posting latches to it, and fixes are injected by reflection
 * into the service's location manager.
 */
package com.fenbetia.accelerator;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import com.fenbetia.spi.Timer;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.geofencing.GeoFencing;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.CampaignServer;

/**
 * Runs the AcceleratorClient jobs as an app calls them, on Robolectric, against the stand-in
 * campaign server. The key is not in the issued form, so XPS answers every location request
 * with WPS_ERROR_UNAUTHORIZED; locations enter where XPS hands them to the accelerator.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceleratorTest {
    private static final String KEY = "test-key";
    /**
     * Static so one server serves every test in the class: setUp builds it on first use and
     * stopServer closes and nulls it.
     */
    private static CampaignServer server;

    private Application app;
    private AcceleratorClient client;
    private ServiceController<AcceleratorService> sc;
    private AcceleratorService service;
    /**
     * Counts of onConnected and onDisconnected calls; setUp's connect makes connected 1 before any
     * test body runs.
     */
    private int connected, disconnected;
    /**
     * The pending intent registered for campaign events; extras() finds what the service
     * broadcasts through it by the extras it carries.
     */
    private PendingIntent pi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null)
            server = new CampaignServer("stubs/data/campaign-data.json");
        // errorPaths ends with status 401 still set and the other tests expect normal answers, so
        // each test resets it to 0 here.
        server.setStatus(0);
        // Points AcceleratorServerUrl at this server's URL; it is written before startService
        // creates the service.
        Files.write(new File(Environment.getExternalStorageDirectory(), "accelerator.properties").toPath(),
                    ("AcceleratorServerUrl=" + server.url() + "\n").getBytes());
        final File lib = new File(app.getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        // REPLACE_EXISTING lets every setUp overwrite the copy left by the previous test instead
        // of failing on an existing file.
        Files.copy(Paths.get("target/libsqlitegeo.so"), lib.toPath().resolve("libsqlitegeo.so"), REPLACE_EXISTING);
        // Both location permissions start granted; errorPaths denies them at its end to check the
        // SecurityException paths.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The failure listener throws, so any failed connection fails the test at once instead of
        // leaving it waiting on a result that never comes.
        client = new AcceleratorClient(app, KEY, new AcceleratorClient.ConnectionCallbacks() {
            public void onConnected() {
                connected++;
            }

            public void onDisconnected() {
                disconnected++;
            }
        }, code -> { throw new AssertionError("connection failed " + code); });
        // With this off, the disconnected count seen in connectAndDisconnect comes from the
        // client's own disconnect path, not from Robolectric reporting the unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        startService();
        // FLAG_MUTABLE lets extras be filled into the intent when it is sent, which the campaign
        // event readers rely on.
        pi = PendingIntent.getBroadcast(app, 0, new Intent("campaign"), PendingIntent.FLAG_MUTABLE);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the client's static state is cleared, so its thread has
        // finished before the key and callbacks go.
        stopService();
        // These are static on AcceleratorClient and would otherwise survive into the next test in
        // the same JVM.
        AcceleratorClient.clearKey();
        AcceleratorClient.clearPendingIntent();
        AcceleratorClient.clearRegisteredCallback();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
        server = null;
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        assertTrue(client.isConnected());
        assertEquals(1, connected);
        client.disconnect();
        idle();
        assertFalse(client.isConnected());
        assertEquals(1, disconnected);
        // Once disconnected, a request throws at once instead of reaching a listener.
        assertThrows(IllegalStateException.class, () -> client.requestIPLocation(new Got()));
        client.connect();
        idle();
        assertTrue(client.isConnected());
        assertEquals(2, connected);
    }

    @Test
    public void campaignMonitoring() throws Exception {
        // Monitoring before registerForCampaignMonitoring is rejected with an exception.
        assertThrows(IllegalStateException.class, () -> client.startMonitoringForAllCampaigns(new Got()));
        register();
        Got g = run(l -> client.startMonitoringForCampaign("coffee", l));
        assertEquals(0, g.code);
        assertEquals("coffee", g.value);
        run(l -> client.startMonitoringForCampaign("books", l));
        assertEquals(Set.of("coffee", "books"), client.getMonitoredCampaigns());
        assertFalse(client.isMonitoringAllCampaigns());
        g = run(l -> client.stopMonitoringForCampaign("books", l));
        assertEquals(0, g.code);
        assertEquals("books", g.value);
        assertEquals(Set.of("coffee"), client.getMonitoredCampaigns());
        // a restarted service resumes from the store what was monitored
        client.disconnect();
        stopService();
        startService();
        // The new service instance is registered again before its monitored set is read.
        register();
        assertEquals(Set.of("coffee"), client.getMonitoredCampaigns());
        run(client::startMonitoringForAllCampaigns);
        assertTrue(client.isMonitoringAllCampaigns());
        // Monitoring all campaigns replaces the named set, which reads empty afterwards.
        assertEquals(Set.of(), client.getMonitoredCampaigns());
        assertEquals(Set.of(), client.getCurrentVenues());
        run(client::stopMonitoringForAllCampaigns);
        assertFalse(client.isMonitoringAllCampaigns());
    }

    @Test
    public void campaignEngine() throws Exception {
        register();
        run(client::startMonitoringForAllCampaigns);
        fix(42.3625, -71.0565); // between the coffee venues 1001 and 1003
        // Tiles are fetched on the service thread, so this polls until two TILE_MODIFIED
        // broadcasts have been sent.
        until(() -> extras("TILE_MODIFIED").size() >= 2);
        final JSONObject rq = server.requests("campaign").get(0);
        // The campaign list is empty when all campaigns are monitored; the centre sent (42.34375,
        // -71.03125) differs from the fix, and the radius is compared rounded to whole metres.
        assertEquals("[] 42.34375 -71.03125 14748", rq.get("campaigns") + " " + rq.get("latitude") + " " + rq.get("longitude")
                     + " " + Math.round(rq.getDouble("radius")));
        // fenceRequests sorts in reverse, so coffee comes before books whatever order the requests
        // were made in.
        assertEquals("[coffee [\"BA0C77\"], books [\"BA0C76\"]]", fenceRequests());
        later(5); // fences set from the store
        // With a limit of 2 the two nearest venues come back nearest first: 228.1 m before 250.0
        // m.
        List<?> nearby = (List<?>) run(l -> client.fetchNearbyMonitoredVenues(2, l)).value;
        assertEquals("[venue:1003 campaign:'coffee' at 228.1m, venue:1001 campaign:'coffee' at 250.0m]", nearby.toString());
        // a limit out of range is taken as 100 (the sandbox runs without assertions)
        assertEquals(4, ((List<?>) run(l -> client.fetchNearbyMonitoredVenues(0, l)).value).size());

        fix(42.3601, -71.0589); // inside Harbor Coffee's fence
        // Gives the delayed fence work five seconds of device time to run before the broadcasts
        // are read.
        later(5);
        // Index 0 is the oldest transition broadcast, the enter; the exit read below is index 1.
        Intent enter = extras("CAMPAIGN_VENUE_TRANSITION").get(0);
        assertEquals(CampaignVenue.CAMPAIGN_VENUE_TRANSITION_ENTER, AcceleratorClient.getCampaignVenueTransition(enter));
        final CampaignVenue venue = AcceleratorClient.getTriggeringCampaignVenue(enter);
        assertEquals("1001 coffee coffee-offers", venue.venueId + " " + venue.campaignName + " " + venue.customData);
        assertFalse(AcceleratorClient.hasError(enter));
        assertEquals("[1001]", venueIds(client.getCurrentVenues()));

        fix(42.3625, -71.0565); // out again
        later(1);
        final Intent exit = extras("CAMPAIGN_VENUE_TRANSITION").get(1);
        assertEquals(CampaignVenue.CAMPAIGN_VENUE_TRANSITION_EXIT, AcceleratorClient.getCampaignVenueTransition(exit));
        assertEquals(1001, AcceleratorClient.getTriggeringCampaignVenue(exit).venueId);
        assertEquals("[]", venueIds(client.getCurrentVenues()));
        final List<?> visits = (List<?>) run(l -> client.fetchRecentCampaignVisits(10, l)).value;
        assertEquals(1, visits.size());
        final CampaignVisit visit = (CampaignVisit) visits.get(0);
        assertEquals("coffee coffee-offers", visit.campaignName + " " + visit.customData);
        // fix() advances the clock one second per call, so the visit's exit is stamped no earlier
        // than its enter.
        assertFalse(visit.exitTime.before(visit.enterTime));
    }

    @Test
    public void personaAndIpLocation() throws Exception {
        // Before any refresh there is no stored persona, reported as code 1005.
        assertEquals(1005, run(client::fetchLastPersona).code);
        final Got g = new Got();
        // withFix queues the refresh ahead of the fix, so the refresh's location request is
        // answered by this fix.
        withFix(() -> client.refreshPersona(g), 42.3601, -71.0589);
        final Persona persona = (Persona) g.await().value;
        assertEquals(Persona.Source.LOCATION, persona.source);
        assertEquals("[value:25-34 prob:0.4 var:0.05, value:35-44 prob:0.3 var:0.0]", persona.age.toString());
        assertEquals("[id:b1 name:coffee drinker, id:b2 name:reader]", persona.behaviors.toString());
        // The demographics request carries the latitude of the injected fix.
        assertEquals(42.3601, server.requests("demographics").get(0).getDouble("latitude"), 1e-9);
        // fetchLastPersona returns a persona equal to the one just refreshed.
        assertEquals(persona, run(client::fetchLastPersona).value);

        final Location ip = (Location) run(client::requestIPLocation).value;
        assertEquals(42.3584, ip.getLatitude(), 1e-9);
        assertEquals(-71.0598, ip.getLongitude(), 1e-9);
        assertEquals(1500, ip.getAccuracy(), 0);
    }

    @Test
    public void venueInfo() throws Exception {
        // Three ids give two venues: the unknown 9999 is dropped and the rest keep request order.
        List<?> venues = (List<?>) run(l -> client.fetchVenueInfo(List.of(1001L, 2001L, 9999L), l)).value;
        assertEquals(2, venues.size());
        final VenueInfo coffee = (VenueInfo) venues.get(0);
        assertEquals("1001 Harbor Coffee Boston 555-0101", coffee.venueId + " " + coffee.name + " " + coffee.address.locality
                     + " " + coffee.contactInfo.phone);
        assertEquals("Far Diner", ((VenueInfo) venues.get(1)).name);
        assertEquals(List.of(), run(l -> client.fetchVenueInfo(List.of(), l)).value);
        // The empty list above is answered without a request, so only one venue-by-id request is
        // recorded.
        assertEquals(1, server.requests("venue-by-id").size());

        fix(42.3603, -71.0587);
        // Waits for the fix to be processed, so the location lookup below uses it.
        settle();
        venues = (List<?>) run(client::fetchVenueInfoAtLocation).value;
        assertEquals(1, venues.size());
        assertEquals(1001, ((VenueInfo) venues.get(0)).venueId);
        assertEquals(42.3603, server.requests("venue-by-location").get(0).getDouble("latitude"), 1e-9);
    }

    @Test
    public void usageVersionAndIntentReaders() {
        assertTrue(client.isUsageCollectionEnabled());
        client.setUsageCollectionEnabled(false);
        assertFalse(client.isUsageCollectionEnabled());
        client.setUsageCollectionEnabled(true);
        assertTrue(client.isUsageCollectionEnabled());
        assertEquals("1.2.0.08", client.getVersion());
        final Intent plain = new Intent();
        assertFalse(AcceleratorClient.hasError(plain));
        assertEquals(-1, AcceleratorClient.getErrorCode(plain));
        assertEquals(-1, AcceleratorClient.getCampaignVenueTransition(plain));
        assertNull(AcceleratorClient.getTriggeringCampaignVenue(plain));
    }

    @Test
    public void errorPaths() throws Exception {
        // XPS refuses the key, so before any fix there is no location
        assertEquals(1000, run(client::refreshPersona).code);
        // Without any fix, the persona refresh reports 1000 and the location lookup 1002.
        assertEquals(1002, run(client::fetchVenueInfoAtLocation).code);
        register();
        assertEquals(1002, run(l -> client.fetchNearbyMonitoredVenues(5, l)).code);
        // Each pair maps a server status to the client's error code: 401 gives 1000, while 503 and
        // 204 both give 1001.
        for (int[] c : new int[][] {{401, 1000}, {503, 1001}, {204, 1001}}) {
            server.setStatus(c[0]);
            assertEquals(c[1], run(client::requestIPLocation).code);
            assertEquals(c[1], run(l -> client.fetchVenueInfo(List.of(1001L), l)).code);
            final Got g = new Got();
            withFix(() -> client.refreshPersona(g), 42.36, -71.06);
            assertEquals(c[1], g.await().code);
        }
        server.setStatus(0);
        // while monitoring, the refused key and a campaign server answering 401 come as error 1000; 401 also stops it
        run(client::startMonitoringForAllCampaigns);
        server.setStatus(401);
        fix(42.3625, -71.0565);
        // The 401 stops monitoring on the service thread, so this polls until the client reports
        // it has stopped.
        until(() -> !client.isMonitoringAllCampaigns());
        assertEquals(1000, AcceleratorClient.getErrorCode(extras("ERROR_CODE").get(0)));
        assertTrue(AcceleratorClient.hasError(extras("ERROR_CODE").get(0)));

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With permissions denied, these calls throw SecurityException directly instead of
        // reporting a code to the listener.
        assertThrows(SecurityException.class, () -> client.startMonitoringForAllCampaigns(new Got()));
        assertThrows(SecurityException.class, () -> client.refreshPersona(new Got()));
        assertThrows(SecurityException.class, () -> client.fetchVenueInfoAtLocation(new Got()));
    }

    /** Creates the service and connects the client to it (Robolectric binds to the instance given here). */
    private void startService() {
        final Intent intent = new Intent(app, AcceleratorService.class);
        sc = Robolectric.buildService(AcceleratorService.class, intent).create();
        service = sc.get();
        // The binder from onBind is registered for this intent, so the client's connect below
        // binds to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AcceleratorService.class),
                                                                     service.onBind(intent));
        client.connect();
        // onConnected is delivered on the main looper, so it has to be idled before isConnected
        // and the counter are checked.
        idle();
    }

    /** Destroys the service and waits for its thread to finish (the store is closed then). */
    private void stopService() throws InterruptedException {
        sc.destroy();
        // The join is capped at five seconds, so a thread that does not end cannot hang tearDown.
        service.getLooper().getThread().join(5000);
    }

    /** Registers the pending intent; the service start reports the result. */
    private void register() throws Exception {
        final Got g = new Got();
        client.registerForCampaignMonitoring(pi, g);
        // Without running the recorded starts, the registration result would never be reported and
        // await would time out after 15 seconds.
        starts();
        g.await();
        assertEquals(0, g.code);
        assertEquals(pi, g.value);
    }

    /** Runs the service starts that carry the pending intent (Robolectric only records started services). */
    private void starts() {
        // Drains every recorded service start, running only those that carry the pending intent
        // extra.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.hasExtra("com.fenbetia.accelerator.pending_intent"))
                sc.withIntent(i).startCommand(0, 1);
    }

    /** The intents sent through the pending intent with this extra, oldest first (read on the service thread, which sends them). */
    private List<Intent> extras(String name) throws Exception {
        final List<Intent> found = new ArrayList<>();
        // Reading on the service thread means every broadcast it queued before this point is
        // already in the list.
        onService(() -> {
            for (Intent i : shadowOf(app).getBroadcastIntents())
                if (i.hasExtra("com.fenbetia.accelerator.extra." + name))
                    found.add(i);
        });
        return found;
    }

    private static String venueIds(Set<CampaignVenue> venues) {
        final List<Long> ids = new ArrayList<>();
        for (CampaignVenue v : venues)
            ids.add(v.venueId);
        return ids.toString();
    }

    private static String fenceRequests() throws Exception {
        final List<String> asked = new ArrayList<>();
        // Flattens each geofence request's campaigns into "name tileIds" strings, for example
        // coffee ["BA0C77"].
        for (JSONObject rq : server.requests("geofence"))
            for (int i = 0; i < rq.getJSONArray("campaigns").length(); i++)
                asked.add(rq.getJSONArray("campaigns").getJSONObject(i).getString("name") + " "
                          + rq.getJSONArray("campaigns").getJSONObject(i).getJSONArray("tileIds"));
        Collections.sort(asked, Collections.reverseOrder());
        return asked.toString();
    }

    /** Queues the call and then a fix on the service thread, as when XPS answers the call's location request. */
    private void withFix(Runnable call, double lat, double lon) throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        // Blocks the service thread on a latch, so nothing the call queues can run until the fix
        // has been injected as well.
        service.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        call.run();
        fix(lat, lon);
        // Releases the service thread, which then runs the call's work with the fix already in
        // place.
        hold.countDown();
    }

    /** Hands a fix to the accelerator as XPS's periodic thread does: periodic callback, then its geofences. */
    private void fix(double lat, double lon) throws Exception {
        // Each fix is one second later on the device clock than the previous one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        final HybridLocation l = new Fix(lat, lon);
        // The periodic callback and the geofencing are reached by reflection through
        // _locationManager, then _locationCallback and _xps._geofencing.
        final Object locations = field(service, "_locationManager");
        ((WPSPeriodicLocationCallback) field(locations, "_locationCallback")).handleWPSPeriodicLocation(l);
        ((GeoFencing) field(field(locations, "_xps"), "_geofencing")).updateLocation(l);
    }

    /** Advances the device clock (delayed work on the service thread runs) and lets the service settle. */
    private void later(int seconds) throws Exception {
        // Settling first lets queued work post its delayed tasks before the clock moves; settling
        // again runs whatever the advance released.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Waits until the service thread has run everything queued so far. */
    private void settle() throws Exception {
        onService(() -> { });
        idle();
    }

    /** Runs r on the service thread after what is queued there, and waits for it. */
    private void onService(Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        service.post(() -> {
            r.run();
            done.countDown();
        });
        // Polling through until idles the main looper meanwhile, so results the service posts
        // there are delivered.
        until(() -> done.getCount() == 0);
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class until some superclass declares the field; when none
        // does, the NoSuchFieldException from the topmost class is rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (where results arrive) until the condition holds. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for at most 15 seconds of wall time, idling the main looper before
        // each check.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            idle();
            if (done.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static Got run(Consumer<Got> call) throws Exception {
        final Got g = new Got();
        call.accept(g);
        // Hands a fresh listener to the call and blocks until some callback has recorded a result.
        return g.await();
    }

    /** A Wi-Fi fix (3 APs, 20 m) made now on the device clock. */
    private static final class Fix extends HybridLocation {
        Fix(double lat, double lon) {
            setLatitude(lat);
            setLongitude(lon);
            setTime(System.currentTimeMillis());
            setHPE(20);
            setNAP(3);
            // The age is stamped from the current Timer, so the fix counts as fresh when it is
            // handed over.
            setAge(Timer.getInstance());
        }
    }

    /** Records the result that reaches a listener: a code and/or a value. */
    private static final class Got implements AcceleratorClient.OnRegisterForCampaignMonitoringResultListener,
            AcceleratorClient.OnStartCampaignMonitoringResultListener, AcceleratorClient.OnStopCampaignMonitoringResultListener,
            AcceleratorClient.OnPersonaResultListener, AcceleratorClient.IPLocationListener,
            AcceleratorClient.NearbyMonitoredVenuesListener, AcceleratorClient.VenueInfoListener,
            AcceleratorClient.CampaignVisitsListener {
        boolean done;
        /**
         * -1 means no result yet; callbacks with no code of their own record success as 0,
         * matching the code the register, start and stop results pass.
         */
        int code = -1;
        Object value;

        private void set(int c, Object v) {
            done = true;
            code = c;
            value = v;
        }

        public void onRegisterForCampaignMonitoringResult(int c, PendingIntent p) { set(c, p); }
        public void onStartCampaignMonitoringResult(int c, String name) { set(c, name); }
        public void onStopCampaignMonitoringResult(int c, String name) { set(c, name); }
        public void onPersonaDetermined(Persona p) { set(0, p); }
        public void onPersonaError(int c) { set(c, null); }
        public void onIPLocationDetermined(Location l) { set(0, l); }
        public void onIPLocationError(int c) { set(c, null); }
        public void onNearbyMonitoredVenuesFetched(List<NearbyCampaignVenue> v) { set(0, v); }
        public void onNearbyMonitoredVenuesError(int c) { set(c, null); }
        public void onVenueInfoFetched(List<VenueInfo> v) { set(0, v); }
        public void onVenueInfoError(int c) { set(c, null); }
        public void onCampaignVisitsFetched(List<CampaignVisit> v) { set(0, v); }
        public void onCampaignVisitsError(int c) { set(c, null); }

        /**
         * Returns itself, so a caller can read code and value straight after the call.
         */
        Got await() throws Exception {
            until(() -> done);
            return this;
        }
    }
}
