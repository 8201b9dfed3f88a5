package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedAccessPoint;
import com.fenbetia.wps.local.LocatedCellTower;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The choice between the local Wi-Fi fix and the latest GPS fix, as LocationDeterminationLocal drives it. */
@RunWith(RobolectricTestRunner.class)
public class XPSSwitchingAlgorithmTest {
    private final Timer now = Timer.getInstance();
    private final TrackingPowerManager tracking = new TrackingPowerManager();
    private final PowerManager power = new PowerManager(tracking, new BackgroundPowerManager());
    private final XPSSwitchingAlgorithm xps = new XPSSwitchingAlgorithm(tracking, power);

    @Before
    public void defaultTunables() { // not those an earlier test's app left in the static Tunables
        Tunables.init(new AndroidEnvironment(RuntimeEnvironment.getApplication()));
    }

    /** Three Boston APs (not virtual APs of one device) heard apAge ms ago, and a GPS fix 1 km north (or none). */
    private Pair<WPSReturnCode, HybridLocation> run(boolean wifi, long apAge, HybridLocation gps) {
        final List<ScannedAccessPoint> aps = new ArrayList<ScannedAccessPoint>();
        final LocatedAPCollection located = new LocatedAPCollection();
        if (wifi) {
            for (int i = 1; i <= 3; i++) {
                final MAC mac = new MAC(String.format("02aa%08x", i * 0x01010101));
                aps.add(new ScannedAccessPoint(mac, -50 - i, 0, Timer.getInstance(apAge, now)));
                located.mergeAP(new LocatedAccessPoint(mac, 42.35 + i * 1e-4, -71.05, 10, 0.5));
            }
        }
        xps.clear(true);
        return xps.calculateLocation(aps, located, Collections.<ScannedCellTower>emptyList(), Collections.<LocatedCellTower>emptyList(),
                                     gps, Collections.<AccelerometerAdapter.Acceleration>emptyList(), power.isTrackingMode(), now);
    }

    private HybridLocation gps(long age, int satellites, Integer hpe) {
        final HybridLocation l = new HybridLocation();
        l.setLatitude(42.36);
        l.setLongitude(-71.05);
        l.setSatellites(satellites);
        l.setAge(Timer.getInstance(age, now));
        if (hpe != null) l.setHPE(hpe);
        return l;
    }

    private static void assertGps(Pair<WPSReturnCode, HybridLocation> r) {
        assertEquals(WPSReturnCode.WPS_OK, r.first);
        assertEquals(42.36, r.second.getLatitude(), 1e-9);
        assertEquals(0, r.second.getNAP());
    }

    private static void assertWifi(Pair<WPSReturnCode, HybridLocation> r) {
        assertEquals(WPSReturnCode.WPS_OK, r.first);
        assertEquals(3, r.second.getNAP());
        assertEquals(42.35, r.second.getLatitude(), 0.001);
    }

    @Test
    public void gpsRescuesAMissingWifiFixWhileItMayBeCarriedOver() {
        // tracking mode (user period 1 s): carry-over 2 s
        Pair<WPSReturnCode, HybridLocation> r = run(false, 0, null);
        assertEquals(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, r.first);
        assertNull(r.second);

        final HybridLocation fix = gps(1000, 0, null);
        r = run(false, 0, fix);
        assertGps(r);                                 // even with no satellites (WpsOverZeroSatGps)
        assertEquals(85, r.second.getHPE());          // no HPE reported: the untrustworthy floor
        assertNotSame(fix, r.second);
        assertFalse(fix.hasHPE());

        assertNull(run(false, 0, gps(2000, 5, 50)).second);
        power.updateUserPeriod(60000);                // not tracking: carry-over 5 s
        assertGps(run(false, 0, gps(4000, 5, 50)));
        assertNull(run(false, 0, gps(5000, 5, 50)).second);
    }

    @Test
    public void gpsAgainstAWifiFix() {
        power.updateUserPeriod(60000);
        assertWifi(run(true, 0, null));
        assertWifi(run(true, 0, gps(1000, 0, 5)));    // a GPS seeing no satellites never beats Wi-Fi
        assertGps(run(true, 0, gps(1000, 5, 1000)));  // younger than the reuse threshold (2 s)
        assertWifi(run(true, 0, gps(3000, 5, 1000))); // older, and a larger HPE than Wi-Fi's
        assertGps(run(true, 0, gps(3000, 5, 5)));     // older, but a smaller HPE
        assertGps(run(true, 6000, gps(3000, 5, 1000))); // the Wi-Fi fix is older than the relevance threshold (5 s)
    }
}
