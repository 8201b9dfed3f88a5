/*
 * Drives the location jobs of WPS and XPS end to end on the simulated device. Each test puts Wi-Fi
 * scan results, cell data or GPS fixes into Robolectric shadows, then starts a job with a Recorder
 * callback. It pumps the main looper until the job calls done(), while the base class's local
 * server answers the requests for the scanned MACs. Periodic keeps jobs going through errors, so
 * only WPS_STOP, abort() or the iteration count ends them. Some tests change static SDK state such
 * as the server URL and the proxy, and the proxy test clears the proxy in a finally block.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import org.junit.Test;
import org.robolectric.Shadows;
import stubs.LocationServer;

public class LocationJobsTest extends WpsTestBase {
    /**
     * Shared by the tests. The server accepts this user and realm, unlike the empty user or empty
     * realm tried in errorPaths.
     */
    static final WPSAuthentication AUTH = new WPSAuthentication("user", "realm");
    static final WPSStreetAddressLookup NONE = WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;

    /** A periodic callback that goes on after errors, as an app's would. */
    static class Periodic extends Recorder {
        @Override
        public synchronized WPSContinuation handleError(WPSReturnCode error) {
            // Records the error as Recorder does but returns WPS_CONTINUE instead of Recorder's
            // WPS_STOP, so a periodic job keeps running and only done() ends the wait.
            super.handleError(error);
            return WPSContinuation.WPS_CONTINUE;
        }
    }

    /** Runs the main looper and tick until done() or s seconds. */
    static boolean pump(Recorder r, double s, Runnable tick) throws InterruptedException {
        // Delegates to WpsTestBase.await on the recorder's done latch and returns false if s
        // seconds pass without done(). With a fresh Recorder, whose latch never opens, it just
        // lets the device run for s seconds.
        return await(r.done, s, tick);
    }

    static Recorder run(Recorder r) throws InterruptedException {
        // Waits up to 20 s of wall time with an empty tick and fails the test if the job never
        // called done(). It returns the same recorder so calls can chain into last() or errors.
        assertTrue("done() not called", pump(r, 20, () -> { }));
        return r;
    }

    void wifiOff() {
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Both switches are turned off. errorPaths expects that with Wi-Fi disabled and no
        // scan-always, the last scan results are ignored and nothing is sent.
        Shadows.shadowOf(wifi).setIsScanAlwaysAvailable(false);
        wifi.setWifiEnabled(false);
    }

    @Test
    public void getLocationWithStreetAddress() throws Exception {
        // Three APs at -50, -60 and -70 dBm. The server places them near 42.3502, -71.047, and all
        // three count toward the fix, so getNAP() is 3.
        scan("02:aa:00:00:00:01", -50, "02:aa:00:00:00:02", -60, "02:aa:00:00:00:03", -70);
        final Recorder r = new Recorder();
        final WPS wps = new WPS(app);
        wps.getLocation(AUTH, WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP, r);
        r.await();
        // The error list is the failure message, so a failing job shows the codes it reported
        // instead of only a size mismatch.
        assertEquals(r.errors.toString(), 1, r.locations.size());
        WPSLocation l = r.last();
        assertEquals(42.3502, l.getLatitude(), 0.001);
        assertEquals(-71.047, l.getLongitude(), 0.001);
        assertEquals(3, l.getNAP());
        assertEquals("Boston", l.getStreetAddress().getCity());
        // other APs: another position; no lookup: no address; limited lookup: no street part
        scan("02:aa:00:00:00:11", -50, "02:aa:00:00:00:12", -50);
        // The double-brace subclass starts the job in its instance initializer, so run() receives
        // a recorder whose job is already under way.
        l = run(new Recorder() {{ wps.getLocation(AUTH, NONE, this); }}).last();
        assertEquals(40.7582, l.getLatitude(), 0.0002);
        assertEquals(-73.9852, l.getLongitude(), 0.0002);
        assertEquals(2, l.getNAP());
        // With WPS_NO_STREET_ADDRESS_LOOKUP the fix carries no address object at all.
        assertNull(l.getStreetAddress());
        l = run(new Recorder() {{ wps.getLocation(AUTH, WPSStreetAddressLookup.WPS_LIMITED_STREET_ADDRESS_LOOKUP, this); }}).last();
        assertEquals("New York", l.getStreetAddress().getCity());
        assertEquals("10036", l.getStreetAddress().getPostalCode());
        // Limited lookup fills in the city and postal code but leaves the street number null.
        assertNull(l.getStreetAddress().getStreetNumber());
    }

    @Test
    public void periodicLocationFollowsScansUntilStopOrIterations() throws Exception {
        tunable("WifiSlidingWindow", 1000); // older scans drop out of the request after 1 s
        scan("02:aa:00:00:00:01", -50);
        final Periodic r = new Periodic() {
            @Override
            public synchronized WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
                locations.add(location);
                scan("02:aa:00:00:00:11", -50); // the device moves to New York
                // Boston fixes have a latitude near 42.35, so the job continues. The first fix
                // below 41, New York at about 40.758, returns WPS_STOP, which also makes it the
                // last recorded location.
                return location.getLatitude() < 41 ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
            }
        };
        // Period 500 ms with 0 iterations sets no count limit here; the test relies on WPS_STOP
        // alone to end the job.
        new WPS(app).getPeriodicLocation(AUTH, NONE, 500, 0, r);
        run(r);
        assertEquals(42.3502, r.locations.get(0).getLatitude(), 0.0001);
        assertEquals(40.758, r.last().getLatitude(), 0.0001);
        final int fixes = r.locations.size();
        // This Recorder's latch never opens, so the call only runs the looper for one second to
        // give a stray fix time to arrive.
        pump(new Recorder(), 1, () -> { });
        assertEquals("no fix after WPS_STOP and done()", fixes, r.locations.size());
        // without WPS_STOP the job ends after period x iterations
        final Periodic n = new Periodic();
        final long start = System.currentTimeMillis();
        // Period 1000 ms and 2 iterations. Periodic never returns WPS_STOP, so only the count ends
        // the job, and that takes at least 2000 ms, as the elapsed-time check below requires.
        new WPS(app).getPeriodicLocation(AUTH, NONE, 1000, 2, n);
        run(n);
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // The check asks for at least one fix, not exactly two, because an iteration may end in an
        // error that Periodic records and continues past.
        assertTrue(n.locations.size() >= 1);
    }

    @Test
    public void abortEndsPeriodicJob() throws Exception {
        scan("02:aa:00:00:00:01", -50);
        final Periodic r = new Periodic();
        final WPS wps = new WPS(app);
        wps.getPeriodicLocation(AUTH, NONE, 500, 0, r);
        // The tick calls abort() on the first turn after a fix has been recorded. The pump
        // succeeds only if the abort leads to done().
        assertTrue(pump(r, 20, () -> { if (!r.locations.isEmpty()) wps.abort(); }));
        final int fixes = r.locations.size();
        // 1.5 s covers three 500 ms periods, and no fix may arrive during them.
        pump(new Recorder(), 1.5, () -> { });
        assertEquals(fixes, r.locations.size());
    }

    @Test
    public void cellOnlyLocation() throws Exception {
        // With Wi-Fi off, the only beacon is the GSM cell set up below. The fix must therefore
        // come from the server's cell data, with no AP and one cell.
        wifiOff();
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Shadows.shadowOf(tm).setNetworkOperator("310410");
        Shadows.shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        final GsmCellLocation cell = new GsmCellLocation();
        // LAC 1000 and cell id 20001 are the cell the server is asked about.
        cell.setLacAndCid(1000, 20001);
        final Recorder r = new Recorder();
        new WPS(app).getLocation(AUTH, NONE, r);
        // the GSM adapter reads the serving cell from onCellLocationChanged (its first call is skipped)
        assertTrue(pump(r, 20, () -> Shadows.shadowOf(tm).setCellLocation(cell)));
        final WPSLocation l = r.last();
        assertEquals(42.351, l.getLatitude(), 0.0001);
        assertEquals(0, l.getNAP());
        assertEquals(1, l.getNCell());
    }

    @Test
    public void xpsUsesGpsFixWhileFresh() throws Exception {
        scan("02:aa:00:00:00:01", -50, "02:aa:00:00:00:02", -60);
        final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A new fix is built on each tick with the current time, so it stays young for as long as
        // the pump runs. simulateLocation hands it to any GPS listener the job has registered.
        final Runnable gps = () -> {
            final Location g = new Location(LocationManager.GPS_PROVIDER);
            g.setLatitude(42.3601);
            g.setLongitude(-71.0589);
            g.setAccuracy(8);
            g.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).simulateLocation(g);
        };
        // no local Wi-Fi fix (no tiles): XPSSwitchingAlgorithm takes the GPS fix over the server's Wi-Fi fix
        Recorder r = new Recorder();
        // Recorder returns WPS_STOP at the second periodic fix, so last() is that second fix.
        r.stopAfter = 2;
        new XPS(app).getXPSLocation(AUTH, 1, 0, r);
        assertTrue(pump(r, 20, gps));
        assertEquals(42.3601, r.last().getLatitude(), 0.0001);
        // The GPS accuracy of 8 m appears as the fix's HPE.
        assertEquals(8, r.last().getHPE());
        // a GPS fix older than the carry-over threshold is dropped: the Wi-Fi fix comes instead
        tunable("TrackingGpsCarryOverThreshold", 0);
        tunable("GpsCarryOverThreshold", 0);
        r = new Recorder();
        r.stopAfter = 2;
        new XPS(app).getXPSLocation(AUTH, 1, 0, r);
        assertTrue(pump(r, 20, gps));
        // 42.3503 with two APs, rather than the GPS latitude 42.3601, shows that the Wi-Fi fix
        // won.
        assertEquals(42.3503, r.last().getLatitude(), 0.0001);
        assertEquals(2, r.last().getNAP());
    }

    @Test
    public void setProxyReachesHttpClient() throws Exception {
        scan("02:aa:00:00:00:01", -50);
        WPS.setServerUrl("http://wps.invalid"); // resolvable only by the proxy: the stand-in
        WPS.setProxy("127.0.0.1", Integer.parseInt(server.url().replaceAll(".*:", "")), null, null);
        try {
            assertEquals(42.3502, run(new Recorder() {{ new WPS(app).getLocation(AUTH, NONE, this); }}).last().getLatitude(), 0.0001);
        } finally {
            // setProxy is static, so the proxy is cleared even when the assertion fails, and later
            // tests do not go through it.
            WPS.setProxy(null, 0, null, null);
        }
    }

    /** The one error that reaches a getLocation callback. */
    WPSReturnCode error(WPS wps, WPSAuthentication auth) throws Exception {
        // Fails unless the job reports no fix and exactly one error, then returns that error's
        // code.
        final Recorder r = run(new Recorder() {{ wps.getLocation(auth, NONE, this); }});
        assertEquals(0, r.locations.size());
        assertEquals(1, r.errors.size());
        return r.errors.get(0);
    }

    @Test
    public void errorPaths() throws Exception {
        tunable("OneShotIterations", 2);
        // a malformed URL replaced before its check runs: the check leaves the new URL in place
        synchronized (com.fenbetia.spi.remote.RESTClient.class) {
            WPS.setServerUrl("not a url");
            WPS.setServerUrl(server.url());
        }
        final WPS wps = new WPS(app);
        try {
            // setKey rejects a value it cannot parse by throwing IllegalArgumentException; fail()
            // runs only if it returns normally.
            wps.setKey("not a key");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // An empty user name and an empty realm each lead to WPS_ERROR_UNAUTHORIZED as the single
        // error.
        assertEquals(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, error(wps, new WPSAuthentication("", "realm")));
        assertEquals(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, error(wps, new WPSAuthentication("user", "")));
        // Wi-Fi off (no scan-always): the known AP in the last results is not used, nothing is sent
        scan("02:aa:00:00:00:01", -50);
        wifiOff();
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, error(wps, AUTH));
        // No /location request reached the server at all.
        assertNull(server.lastRequest("/location"));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        scan("02:aa:00:00:00:99", -50);
        // The server does not know this AP. The request is sent, as the MAC in it shows, but no
        // location comes back.
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, error(wps, AUTH));
        // The request carries the MAC as twelve upper-case hex digits without colons.
        assertTrue(server.lastRequest("/location").contains("02AA00000099"));
        // stand-in stopped: the remote's WPS_ERROR_SERVER_UNAVAILABLE is held back behind the scan
        // loop's own error (one error a period), so the job ends with the generic one
        server.stop();
        scan("02:aa:00:00:00:01", -50);
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, error(wps, AUTH));
        // With both location permissions revoked, getLocation throws SecurityException from the
        // call itself instead of reporting an error to the callback.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            wps.getLocation(AUTH, NONE, new Recorder());
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void unauthorizedAnswerWithRegistrationUser() throws Exception {
        final LocationServer tls = new LocationServer().start(true); // registration needs https
        tunable("OneShotIterations", 4);
        try {
            WPS.setServerUrl(tls.url());
            scan("02:aa:00:00:00:01", -50);
            final WPS wps = new WPS(app);
            // With a registration user set, the null authentication passed below is accepted and
            // the first job returns the Boston position.
            wps.setRegistrationUser(AUTH);
            assertEquals(42.3502, run(new Recorder() {{ wps.getLocation(null, NONE, this); }}).last().getLatitude(), 0.0001);
            // From here the server answers 401. A different AP is scanned so that the request
            // differs from the one already answered.
            tls.failWith(401);
            scan("02:aa:00:00:00:02", -50);
            assertEquals(WPSReturnCode.WPS_ERROR_UNAUTHORIZED, error(wps, null));
        } finally {
            tls.stop();
        }
    }
}
