/*
 * Runs the server-backed WPS jobs (certified, IP, offline, registration and tuning) and the CDMA,
 * network-provider and in-flight cases against local servers. Waits go through this class's own
 * tick-based run(), which advances Robolectric's main looper and also sleeps in real time. useTls
 * replaces the base class's HTTP server with an HTTPS one, and stopTls shuts it down after the
 * test. Each job reports to a Recorder until done().
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;
import stubs.FlightServer;
import stubs.LocationServer;

public class ServerJobsTest extends WpsTestBase {
    static final WPSAuthentication AUTH = new WPSAuthentication("user", "realm");
    static final WPSStreetAddressLookup NONE = WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;
    /**
     * Set only by useTls; it stays null in tests that use only the base class's plain HTTP server.
     */
    private LocationServer tls;

    @After
    public void stopTls() {
        // Guarded because most tests never call useTls.
        if (tls != null)
            tls.stop();
    }

    /** Serves HTTPS, every request but registration from registered users only, and points the SDK at it. */
    private void useTls() throws Exception {
        tls = new LocationServer().start(true);
        tls.requireRegisteredUsers(true);
        // From here, WPS jobs go to the HTTPS server instead of the URL set by the base class.
        WPS.setServerUrl(tls.url());
    }

    private void scanBoston() {
        scan("02:aa:00:00:00:01", -50, "02:aa:00:00:00:02", -60, "02:aa:00:00:00:03", -70);
    }

    /** Lets the device run a moment, its clock five times as fast as real time (tuning waits 15 s of it). */
    private static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The real sleep gives the SDK's worker threads time too, since idleFor only moves the
        // device clock and runs main-looper work.
        Thread.sleep(20);
    }

    /** Waits for done() while the device runs fast. */
    private static Recorder run(Recorder r) throws InterruptedException {
        // At most 3000 ticks, about a minute of real sleep, ending early once done() opens the
        // latch.
        for (int i = 0; i < 3000 && r.done.getCount() > 0; i++)
            tick();
        assertEquals("done() not called", 0, r.done.getCount());
        return r;
    }

    private static WPSLocation position(double lat, double lon, int nsat) {
        // Only the latitude, longitude, current time and nsat vary; the other arguments are fixed.
        return new WPSLocation(lat, lon, System.currentTimeMillis(), 20, 0, nsat, 0, 0, 0, 0, null, null);
    }

    @Test
    public void certifiedLocationHasScoreIpAndServerTime() throws Exception {
        scanBoston();
        final long start = System.currentTimeMillis();
        final Recorder r = new Recorder();
        new WPS(app).getCertifiedLocation(AUTH, NONE, r);
        // The certified callback receives an array, and the test reads its first entry.
        final WPSLocation l = run(r).certified[0];
        assertEquals(42.3502, l.getLatitude(), 0.001);
        assertEquals(7.5f, l.getScore(), 0); // 2.5 a known AP
        assertEquals("127.0.0.1", l.getIp());
        // The server timestamp is in seconds. It must lie between the start and one second past
        // now, both divided by 1000.
        assertTrue(l.getServerTimestamp() >= start / 1000 && l.getServerTimestamp() <= System.currentTimeMillis() / 1000 + 1);
    }

    @Test
    public void ipLocationFromTheRangeTable() throws Exception {
        Recorder r = new Recorder();
        new WPS(app).getIPLocation(AUTH, WPSStreetAddressLookup.WPS_LIMITED_STREET_ADDRESS_LOOKUP, r);
        final IPLocation l = run(r).ip;
        // The position comes from the server's IP range table. Clearing that table below turns the
        // same request into WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED.
        assertEquals(42.3601, l.getLatitude(), 1e-6);
        assertEquals("127.0.0.1", l.getIP());
        assertEquals("Boston", l.getStreetAddress().getCity());
        server.ipRanges().clear();
        r = new Recorder();
        new WPS(app).getIPLocation(AUTH, NONE, r);
        assertEquals(Arrays.asList(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED), run(r).errors);
        // No IP location reaches the callback when the job fails.
        assertNull(r.ip);
    }

    @Test
    public void offlineLocationFromTheSavedScan() throws Exception {
        scanBoston();
        final WPS wps = new WPS(app);
        // The token is made with this key, and a different key below makes the offline request
        // fail.
        final byte[] key = {1, 2, 3};
        Recorder r = new Recorder();
        wps.getLocation(AUTH, NONE, r);
        run(r);
        // The token is requested only after a completed location job for the Boston scan.
        final byte[] token = wps.getOfflineToken(AUTH, key);
        scan("02:aa:00:00:00:11", -50, "02:aa:00:00:00:12", -60); // the device moves on
        r = new Recorder();
        wps.getOfflineLocation(AUTH, key, token, r);
        // The fix matches the Boston scan from the token, not the APs scanned now.
        assertEquals(42.3502, run(r).last().getLatitude(), 0.001);
        assertEquals(3, r.last().getNAP());
        // The offline request goes to /location and carries an rqtime parameter.
        assertTrue(server.lastRequest("/location").contains("rqtime="));
        r = new Recorder();
        wps.getOfflineLocation(AUTH, new byte[] {3, 2, 1}, token, r);
        // A token read with the wrong key ends in plain WPS_ERROR.
        assertEquals(Arrays.asList(WPSReturnCode.WPS_ERROR), run(r).errors);
    }

    @Test
    public void registerUserOverHttpsOnly() throws Exception {
        final WPSAuthentication newUser = new WPSAuthentication("newuser", "realm");
        Recorder r = new Recorder();
        new WPS(app).registerUser(AUTH, newUser, r);
        // The plain HTTP server refuses registration as unauthorized.
        assertEquals(Arrays.asList(WPSReturnCode.WPS_ERROR_UNAUTHORIZED), run(r).errors);
        useTls();
        final WPS wps = new WPS(app);
        r = new Recorder();
        wps.registerUser(AUTH, newUser, r);
        assertTrue(run(r).errors.toString(), r.success);
        // The server stores the user as name@realm.
        assertEquals(Collections.singleton("newuser@realm"), tls.users());
        scanBoston();
        r = new Recorder();
        wps.getLocation(newUser, NONE, r);
        // The newly registered user can locate at once.
        assertEquals(42.3502, run(r).last().getLatitude(), 0.001);
    }

    @Test
    public void registrationUserIsRegisteredBeforeTheLocationJob() throws Exception {
        useTls();
        scanBoston();
        final WPS wps = new WPS(app);
        wps.setRegistrationUser(AUTH);
        final Recorder r = new Recorder();
        // Null authentication, so the registration user takes its place.
        wps.getLocation(null, NONE, r);
        assertEquals(42.3502, run(r).last().getLatitude(), 0.001);
        assertEquals(1, tls.users().size());
        // The stored name is 32 hex digits, a hyphen and four more, under AUTH's realm; it is not
        // AUTH's own user name.
        assertTrue(tls.users().toString(), tls.users().iterator().next().matches("[0-9a-f]{32}-[0-9a-f]{4}@realm"));
    }

    @Test
    public void tuneLocationPlacesTheScannedAps() throws Exception {
        scan("02:bb:00:00:00:01", -50, "02:bb:00:00:00:02", -60);
        final WPS wps = new WPS(app);
        Recorder r = new Recorder();
        // Tuning reports 41.5, -72.5 for the scanned APs, and the getLocation that follows returns
        // that position.
        wps.tuneLocation(AUTH, position(41.5, -72.5, 0), r);
        assertTrue(run(r).errors.toString(), r.success);
        r = new Recorder();
        wps.getLocation(AUTH, NONE, r);
        assertEquals(41.5, run(r).last().getLatitude(), 0.001);
        assertEquals(-72.5, r.last().getLongitude(), 0.001);
    }

    @Test
    public void tuneLocationErrors() throws Exception {
        scan("02:bb:00:00:00:01", -50);
        final WPS wps = new WPS(app);
        Recorder r = new Recorder();
        // A position with six satellites is refused with WPS_ERROR_NOT_TUNED, while the same
        // position with nsat 0 was accepted in the test above.
        wps.tuneLocation(AUTH, position(41.5, -72.5, 6), r);
        assertEquals(Arrays.asList(WPSReturnCode.WPS_ERROR_NOT_TUNED), run(r).errors);
        // An empty scan leaves nothing to tune, which gives WPS_ERROR_NO_WIFI_IN_RANGE.
        scan();
        r = new Recorder();
        wps.tuneLocation(AUTH, position(41.5, -72.5, 0), r);
        assertEquals(Arrays.asList(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE), run(r).errors);
    }

    @Test
    public void cdmaCellLocationIsTheFallback() throws Exception {
        scan("02:cc:00:00:00:01", -50); // unknown to the server
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        final CdmaCellLocation cell = new CdmaCellLocation();
        cell.setCellLocationData(1, 609984, -1023264, 2, 3); // quarter seconds: 42.36, -71.06
        // The cell location is in place before the job starts.
        shadowOf(tm).setCellLocation(cell);
        final Recorder r = new Recorder();
        new WPS(app).getLocation(AUTH, NONE, r);
        // The 1e-9 tolerance means the fix is exactly the position the tower reports.
        assertEquals(42.36, run(r).last().getLatitude(), 1e-9);
        assertEquals(-71.06, r.last().getLongitude(), 1e-9);
        // One cell shows that the fix came from the tower.
        assertEquals(1, r.last().getNCell());
    }

    /** Starts the job with the NETWORK provider on, and gives that provider a fix once the job listens. */
    private void networkFixFor(Runnable job) throws InterruptedException {
        final ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The job starts first. The loop then ticks up to 500 times until a NETWORK listener is
        // registered, so the simulated fix has a receiver.
        job.run();
        for (int i = 0; i < 500 && lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty(); i++)
            tick();
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(42.3111);
        fix.setLongitude(-71.1222);
        fix.setAccuracy(800);
        fix.setTime(System.currentTimeMillis());
        lm.simulateLocation(fix);
    }

    @Test
    public void networkFixGoesWithTheCertifiedRequests() throws Exception {
        scanBoston();
        final Recorder r = new Recorder() { // goes on until a request with the network fix is answered
            // Returns WPS_CONTINUE without recording until the last certified request carried a
            // previous location with source='network'. Only then does Recorder's handler store the
            // fixes and stop the job.
            public synchronized WPSContinuation handleWPSCertifiedLocation(WPSLocation[] l) {
                return server.lastRequest("/location-with-score").contains("source='network'")
                    ? super.handleWPSCertifiedLocation(l) : WPSContinuation.WPS_CONTINUE;
            }
        };
        networkFixFor(() -> new WPS(app).getCertifiedLocation(AUTH, NONE, r));
        run(r);
        final String rq = server.lastRequest("/location-with-score");
        // The previous-location element carries the network fix's latitude, 42.3111.
        assertTrue(rq, rq.matches(".*<previous-location[^>]*source='network'.*<latitude>42.3111</latitude>.*"));
    }

    @Test
    public void inflightPositionIsTheFallback() throws Exception {
        final FlightServer flights = new FlightServer().start();
        try {
            // The tunables point the SDK at the flight server's portal and status paths and set
            // the token that the connected network's SSID contains.
            tunable("GoGoSsidToken", "onboard");
            tunable("FlightNumberUrl", flights.url() + "/portal");
            tunable("FlightLocationUrl", flights.url() + "/ws/FlightStatus");
            final WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("onboard-wifi");
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            scan("02:cc:00:00:00:01", -50);
            final Recorder r = new Recorder();
            new WPS(app).getLocation(AUTH, NONE, r);
            final WPSLocation l = run(r).last();
            // 1.852 is the number of km/h in one knot, so 450 becomes 833.4; the check expects
            // exactly that value.
            assertEquals(450 * 1.852, l.getSpeed(), 1e-9); // the first flight's ground speed
            // Latitude is checked only against a range, while speed is checked exactly.
            assertTrue(l.toString(), l.getLatitude() > 40.64 && l.getLatitude() < 42.37);
        } finally {
            flights.stop();
        }
    }
}
