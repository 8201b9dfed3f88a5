package com.fenbetia.wps;

import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_ENTER;
import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_INSIDE;
import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_LEAVE;
import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.fenbetia.spi.Timer;
import com.fenbetia.wps.geofencing.GeoFencing;
import java.time.Duration;
import org.junit.Test;

public class GeoFenceTest extends WpsTestBase {
    static final String BOSTON = "POLYGON((-71.06 42.34, -71.03 42.34, -71.03 42.36, -71.06 42.36, -71.06 42.34))";
    static final Object[] BOS = {"02:aa:00:00:00:01", -50, "02:aa:00:00:00:02", -60, "02:aa:00:00:00:03", -70};
    static final Object[] NYC = {"02:aa:00:00:00:11", -50, "02:aa:00:00:00:12", -60};

    /** Records each trigger as B (fix in Boston) or x (elsewhere); stops after stopAfter triggers. */
    static class Fence implements GeoFenceCallback {
        final StringBuilder hits = new StringBuilder();
        int n, stopAfter = Integer.MAX_VALUE;

        public synchronized WPSContinuation handleGeoFence(WPSGeoFence fence, WPSLocation location) {
            hits.append(location.getLatitude() > 42.3 ? "B " : "x ");
            return ++n >= stopAfter ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
        }
    }

    /** A periodic job that keeps going through fixes it can't make yet; its alarms fire as the clock runs (WpsTestBase). */
    private Recorder track(WPS wps) {
        final Recorder r = new Recorder() {
            public synchronized WPSContinuation handleError(WPSReturnCode error) {
                return WPSContinuation.WPS_CONTINUE;
            }
        };
        wps.getPeriodicLocation(LocationJobsTest.AUTH, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 500, 0, r);
        return r;
    }

    /** Shows these APs and runs the clock along real time until two fixes in a row are at lat. */
    private void moveTo(Recorder r, double lat, Object[] aps) throws InterruptedException {
        scan(aps);
        for (int t = 0; t < 1500; t++) {
            synchronized (r) {
                final int n = r.locations.size();
                if (n >= 2 && Math.abs(r.locations.get(n - 1).getLatitude() - lat) < 0.01
                    && Math.abs(r.locations.get(n - 2).getLatitude() - lat) < 0.01)
                    return;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("no fix at " + lat);
    }

    private WPS wps() {
        // fences are always due for a check, and old scans leave the sliding window soon
        tunable("GeofenceMaxTravelTime", 1);
        tunable("WifiSlidingWindow", 1000);
        return new WPS(app);
    }

    @Test
    public void fencesFireAsTheLocationCrossesThem() throws Exception {
        final WPS wps = wps();
        final Fence in = new Fence(), out = new Fence(), wktIn = new Fence(), wktOut = new Fence(), once = new Fence();
        once.stopAfter = 1;
        wps.setGeoFence(new WPSGeoFence(42.3502, -71.047, 1000, WPS_GEOFENCE_INSIDE, 0), in);
        wps.setGeoFence(new WPSGeoFence(42.3502, -71.047, 1000, WPS_GEOFENCE_OUTSIDE, 0), out);
        wps.setGeoFence(new WKTGeoFence(BOSTON, WPS_GEOFENCE_INSIDE, 0), wktIn);
        wps.setGeoFence(new WKTGeoFence(BOSTON, WPS_GEOFENCE_OUTSIDE, 0), wktOut);
        wps.setGeoFence(new WPSGeoFence(42.3502, -71.047, 1000, WPS_GEOFENCE_INSIDE, 0), once);
        final Recorder r = track(wps);
        moveTo(r, 40.758, NYC);
        moveTo(r, 42.350, BOS);
        moveTo(r, 40.758, NYC);
        moveTo(r, 42.350, BOS);
        wps.abort();
        // INSIDE fires on each entry, OUTSIDE on the first fix outside and on each exit; WPS_STOP ends a fence
        assertEquals("B B ", in.hits.toString());
        assertEquals("B B ", wktIn.hits.toString());
        assertEquals("B ", once.hits.toString());
        assertEquals("x x ", out.hits.toString());
        assertEquals("x x ", wktOut.hits.toString());
    }

    @Test
    public void cancelStopsOneFenceOrAll() throws Exception {
        final WPS wps = wps();
        final Fence a = new Fence(), b = new Fence(), c = new Fence();
        final WPSGeoFence.Handle h = wps.setGeoFence(new WPSGeoFence(42.3502, -71.047, 1000, WPS_GEOFENCE_INSIDE, 0), a);
        wps.setGeoFence(new WKTGeoFence(BOSTON, WPS_GEOFENCE_INSIDE, 0), b);
        wps.setGeoFence(new WPSGeoFence(42.3502, -71.047, 1000, WPS_GEOFENCE_OUTSIDE, 0), c);
        final Recorder r = track(wps);
        moveTo(r, 40.758, NYC);
        assertEquals(WPSReturnCode.WPS_OK, wps.cancelGeoFence(h));
        assertEquals(WPSReturnCode.WPS_GEOFENCE_ERROR, wps.cancelGeoFence(h));
        assertEquals(WPSReturnCode.WPS_GEOFENCE_ERROR, wps.cancelGeoFence(null));
        assertNull(wps.setGeoFence(new WKTGeoFence("POLYGON((-71 42, -70 42, -71 42))", WPS_GEOFENCE_INSIDE, 0), a));
        moveTo(r, 42.350, BOS);
        assertEquals(WPSReturnCode.WPS_OK, wps.cancelAllGeoFences());
        moveTo(r, 40.758, NYC);
        wps.abort();
        assertEquals("", a.hits.toString());
        assertEquals("B ", b.hits.toString());
        assertEquals("x ", c.hits.toString());
    }

    private static HybridLocation fix(double lat, double lon, int hpe, int nap) {
        final HybridLocation l = new HybridLocation();
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setHPE(hpe);
        l.setNAP(nap);
        l.setAge(Timer.getInstance());
        return l;
    }

    /** Fix m metres north of the circle's centre (42.35, -71.05). */
    private static HybridLocation north(double m, int hpe, int nap) {
        return fix(42.35 + m / 111226.0, -71.05, hpe, nap);
    }

    /** A callback that appends the type of each fence it is told of. */
    private static GeoFenceCallback log(StringBuilder fired) {
        return (f, l) -> {
            fired.append(f.getType());
            return WPSContinuation.WPS_CONTINUE;
        };
    }

    /** Which of an INSIDE and an OUTSIDE fence (the 1 km circle, or wkt) fire on a first fix; "" when unknown. */
    private static String place(String wkt, HybridLocation fix) {
        final GeoFencing g = GeoFencing.newInstance();
        final StringBuilder fired = new StringBuilder();
        for (WPSGeoFence.Type t : new WPSGeoFence.Type[] {WPS_GEOFENCE_INSIDE, WPS_GEOFENCE_OUTSIDE})
            g.set(wkt == null ? new WPSGeoFence(42.35, -71.05, 1000, t, 0) : new WKTGeoFence(wkt, t, 0), log(fired));
        g.updateLocation(fix);
        return fired.toString();
    }

    @Test
    public void circlePlacement() {
        new WPS(app); // fresh tunables
        // a Wi-Fi fix is inside within the radius, outside once its HPE circle misses, unknown in between
        assertEquals("[INSIDE]", place(null, north(990, 50, 3)));
        assertEquals("", place(null, north(1020, 50, 3)));
        assertEquals("[OUTSIDE]", place(null, north(1100, 50, 3)));
        // a cell fix is inside only when its HPE square overlaps the fence by 90%
        assertEquals("[INSIDE]", place(null, north(550, 500, 0)));
        assertEquals("", place(null, north(650, 500, 0)));
        assertEquals("[OUTSIDE]", place(null, north(1600, 500, 0)));
        // ENTER and LEAVE take the first fix as a start and fire on the next crossing
        final GeoFencing g = GeoFencing.newInstance();
        final StringBuilder fired = new StringBuilder();
        for (WPSGeoFence.Type t : new WPSGeoFence.Type[] {WPS_GEOFENCE_ENTER, WPS_GEOFENCE_LEAVE})
            g.set(new WPSGeoFence(42.35, -71.05, 1000, t, 0), log(fired));
        g.updateLocation(north(0, 50, 3));
        assertEquals("", fired.toString());
        g.updateLocation(north(2000, 50, 3));
        g.updateLocation(north(0, 50, 3));
        assertEquals("[LEAVE][ENTER]", fired.toString());
    }

    @Test
    public void polygonPlacement() {
        new WPS(app); // fresh tunables
        assertEquals("[INSIDE]", place(BOSTON, fix(42.35, -71.045, 50, 3)));
        assertEquals("[OUTSIDE]", place(BOSTON, fix(40.758, -73.985, 50, 3)));
        // within HPE of the border: inside when the HPE box overlaps by 25% (Wi-Fi) or 90% (cell), else unknown
        assertEquals("[INSIDE]", place(BOSTON, fix(42.35, -71.06, 100, 3)));
        assertEquals("", place(BOSTON, fix(42.35, -71.06, 100, 0)));
        assertEquals("", place(BOSTON, fix(42.35, -71.06085, 100, 3)));
    }

    @Test
    public void searchPeriodFollowsTheFences() {
        new WPS(app); // fresh tunables
        final GeoFencing g = GeoFencing.newInstance();
        final GeoFenceCallback cb = log(new StringBuilder());
        final Timer now = Timer.getInstance();
        assertEquals(Long.MAX_VALUE, g.getTimeBetweenSearches(now));
        g.updateUserPeriod(3000);
        g.set(new WPSGeoFence(42.35, -71.05, 1000, WPS_GEOFENCE_INSIDE, 0), cb);
        // before a fix: the smallest period of all fences; period 0 means the user's period
        assertEquals(3000, g.getTimeBetweenSearches(now));
        g.set(new WPSGeoFence(40.758, -73.985, 1000, WPS_GEOFENCE_INSIDE, 100), cb);
        assertEquals(500, g.getTimeBetweenSearches(now)); // 100 ms is raised to the floor
        // 5.56 km south of Boston: the nearest fence's edge, less the HPE, is 4.51 km, 324.6 s at 50 km/h
        g.updateLocation(fix(42.30, -71.05, 50, 3));
        assertEquals(324_600, g.getTimeUntilLocationNeeded(now), 1000);
        assertEquals(3000, g.getTimeBetweenSearches(now)); // the nearest fence's period
        // an hour on, both fences may have been reached: the smallest period
        assertEquals(500, g.getTimeBetweenSearches(Timer.getInstance(-3_700_000)));
    }
}
