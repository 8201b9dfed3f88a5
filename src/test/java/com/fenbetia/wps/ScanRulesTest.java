/*
 * Checks, with no server, the rules of Scan, ScanHistory, MeasurementCache and HybridLocation that
 * the caching and local positioning code depends on. Beacons and fixes get ages relative to one
 * Timer taken when the test instance is created, so old(n) means n ms before that instant and
 * equal ages compare equal. Before each test, Tunables is reset from the application's
 * environment, because it is static and holds values between tests.
 */
package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Pair;
import com.fenbetia.wps.tiling.ScanHistory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of Scan and HybridLocation that the caches and the local algorithm rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    /**
     * One instant shared by every helper in a test, so ages built at different moments still line
     * up exactly.
     */
    private final Timer now = Timer.getInstance();

    @Before
    public void defaultTunables() { // not those an earlier test's app left in the static Tunables
        Tunables.init(new AndroidEnvironment(RuntimeEnvironment.getApplication()));
    }

    private Timer old(long ms) {
        // Returns a Timer ms milliseconds before now. A later call with the same ms equals it, and
        // the age assertions rely on that.
        return Timer.getInstance(ms, now);
    }

    private ScannedAccessPoint ap(int n, long age, int level) {
        // The MAC is 02aa followed by n as eight hex digits, so APs differ only in the low 32 bits
        // that macs() extracts.
        return new ScannedAccessPoint(new MAC(String.format("02aa%08x", n)), level, 0, old(age));
    }

    private ScannedCellTower cell(int ci, long age) {
        // Every tower shares 310, 410 and LAC 1000 and differs only in its cell id.
        return new ScannedCellTower(new GSMTower(310, 410, ci, 1000), 0, -80, 0, old(age));
    }

    private HybridLocation fix(long age, double lat) {
        final HybridLocation l = new HybridLocation();
        l.setAge(old(age));
        l.setLatitude(lat);
        l.setLongitude(-71);
        l.setSatellites(5);
        return l;
    }

    private static List<Long> macs(Scan s) {
        final List<Long> r = new ArrayList<Long>();
        // Keeps the low 32 bits of each MAC, which is the n passed to ap(n, ...), in the order the
        // scan holds its APs.
        for (ScannedAccessPoint ap : s.getAPs()) r.add(ap.getMAC().toLong() & 0xffffffffL);
        return r;
    }

    @Test
    public void scanKeepsYoungestUniqueBeaconsAndEqualsByIdentity() {
        // AP 2 appears twice, 3000 ms and 500 ms old, and the cell appears twice, 2000 ms and 100
        // ms old. The scan keeps one of each, the younger reading.
        final List<ScannedAccessPoint> aps = new ArrayList<ScannedAccessPoint>(Arrays.asList(ap(2, 3000, -70), ap(1, 1000, -60), ap(2, 500, -50)));
        final List<ScannedCellTower> cells = new ArrayList<ScannedCellTower>(Arrays.asList(cell(20001, 2000), cell(20001, 100)));
        final Scan s = new Scan(aps, cells);
        // Clearing the source lists after construction checks that the scan's contents do not
        // depend on them.
        aps.clear();
        cells.clear();
        // AP 1 comes out before AP 2, although AP 2 came first in the input.
        assertEquals(Arrays.asList(1L, 2L), macs(s));
        assertEquals(old(500), s.getAPs().get(1).getAge());
        assertEquals(old(100), s.getCells().get(0).getAge());
        // The size counts beacons after duplicates are removed: two APs and one cell make 3.
        assertEquals(3, s.size());
        assertTrue(s.hasBeacons());
        // A scan that holds only a GPS fix has no beacons.
        assertFalse(new Scan(Collections.<ScannedAccessPoint>emptyList(), Collections.<ScannedCellTower>emptyList(), fix(0, 42)).hasBeacons());

        // the same beacons seen again with other readings find the same map entry; other beacons don't
        final Scan again = new Scan(Arrays.asList(ap(1, 0, -90), ap(2, 0, -90)), Arrays.asList(cell(20001, 0)), fix(0, 42));
        final Map<Scan, String> cache = new HashMap<Scan, String>();
        cache.put(s, "hit");
        // The lookup hits even though again also has a GPS fix that s lacks, so the fix does not
        // take part in equality or hashing either.
        assertEquals("hit", cache.get(again));
        assertNotEquals(s, new Scan(Arrays.asList(ap(1, 0, -90), ap(3, 0, -90)), Arrays.asList(cell(20001, 0))));
        // Dropping the cell also makes the scans unequal.
        assertNotEquals(s, new Scan(Arrays.asList(ap(1, 0, -90), ap(2, 0, -90))));
        final ScanHistory history = new ScanHistory(10); // an AP seen again with another timestamp counts once
        history.add(new Scan(Arrays.asList(ap(1, 0, -90), ap(3, 0, -90))));
        // AP 1 comes back with another timestamp. Together with AP 3 and AP 2 it makes three
        // distinct APs in the history.
        history.add(new Scan(Arrays.asList(new ScannedAccessPoint(ap(1, 0, -80).getMAC(), -80, 1000, now), ap(2, 0, -90))));
        assertEquals(3, history.numAPs());

        // merging makes a new union, keeping the youngest reading of each beacon and every fix youngest first
        final Scan merged = s.merge(again).merge(new Scan(Arrays.asList(ap(3, 4000, -80)), Collections.<ScannedCellTower>emptyList(), fix(2000, 43)));
        assertEquals(Arrays.asList(1L, 2L, 3L), macs(merged));
        // APs 1 and 2 take again's age of now, not the older readings from s.
        assertEquals(now, merged.getAPs().get(0).getAge());
        assertEquals(now, merged.getAPs().get(1).getAge());
        assertEquals(now, merged.getCells().get(0).getAge());
        // Both fixes, 0 ms and 2000 ms old, are kept. The latest GPS fix is the younger one, at
        // latitude 42.
        assertEquals(2, merged.getGpsLocations().size());
        assertEquals(42, merged.getLatestGps().getLatitude(), 0);
        // merge left s unchanged: it still has three beacons and no fix.
        assertEquals(3, s.size());
        assertNull(s.getLatestGps());

        // the same fix in two scans counts once
        assertTrue(again.merge(new Scan(Collections.<ScannedAccessPoint>emptyList(), Collections.<ScannedCellTower>emptyList(), fix(0, 42))).isGpsEqual(again));
        // merged holds a second fix that again lacks, so their GPS parts differ.
        assertFalse(merged.isGpsEqual(again));

        // subsets by MAC and tower only
        assertTrue(new Scan(Arrays.asList(ap(2, 9000, -99))).isSubsetOf(s));
        assertTrue(s.isSubsetOf(merged));
        assertFalse(merged.isSubsetOf(s));
        // AP 1 matches, but cell 20002 is not in s, so this scan is not a subset.
        assertFalse(new Scan(Arrays.asList(ap(1, 0, -1)), Arrays.asList(cell(20002, 0))).isSubsetOf(s));
        assertTrue(s.isSubsetOfAPs(merged.getAPs()));
        // s has a cell, so its cells are not a subset of an empty list.
        assertFalse(s.isSubsetOfCells(Collections.<ScannedCellTower>emptyList()));
    }

    @Test
    public void filterOldDropsBeaconsAndFixesBeyondTheirWindows() {
        // windows: Wi-Fi 5 s, cells 20 s, GPS 10 s
        final Scan s = new Scan(Arrays.asList(ap(1, 5000, -50), ap(2, 5001, -50)),
                                Arrays.asList(cell(20001, 19000), cell(20002, 21000)), fix(9000, 42))
            .merge(new Scan(Collections.<ScannedAccessPoint>emptyList(), Collections.<ScannedCellTower>emptyList(), fix(11000, 43)));
        // Worked through: AP 1 at 5000 ms sits on the 5 s edge and stays, while AP 2 at 5001 ms
        // goes. Cell 20001 at 19000 ms stays and 20002 at 21000 ms goes. The 9000 ms fix stays and
        // the 11000 ms fix goes.
        final Scan fresh = s.filterOld(now);
        assertEquals(Arrays.asList(1L), macs(fresh));
        assertEquals(1, fresh.getCells().size());
        assertEquals(20001, ((GSMTower) fresh.getCells().get(0).getCell()).getCi());
        assertEquals(1, fresh.getGpsLocations().size());
        assertEquals(42, fresh.getLatestGps().getLatitude(), 0);
        // filterOld returns a new scan; s still has both APs.
        assertEquals(2, s.getAPs().size());
    }

    @Test
    public void lacLookupKeepsNetworksApart() {
        final MeasurementCache cache = new MeasurementCache();
        final HybridLocation l = new HybridLocation();
        l.setLatitude(42);
        l.setLongitude(-71);
        l.setHPE(1000);
        l.setNCell(1);
        l.setAge(now);
        // The cached answer is a cell-only fix at latitude 42 with HPE 1000, stored for the tower
        // with cell id 1.
        cache.add(cells(new GSMTower(310, 410, 1, 1000)), Pair.create(WPSReturnCode.WPS_OK, l));
        // another cell of the LAC gives its location; the same MNC and LAC under an MCC 64 higher don't
        assertEquals(42, cache.search(cells(new GSMTower(310, 410, 2, 1000))).second.getLatitude(), 0);
        // A miss is reported as WPS_ERROR in the pair's first element.
        assertEquals(WPSReturnCode.WPS_ERROR, cache.search(cells(new GSMTower(374, 410, 2, 1000))).first);
    }

    private Scan cells(GSMTower tower) {
        // A scan of just this tower, seen now.
        return new Scan(Collections.<ScannedAccessPoint>emptyList(), Arrays.asList(new ScannedCellTower(tower, 0, -80, 0, now)));
    }

    @Test
    public void hybridLocationFlagsCloneAndKinds() {
        final HybridLocation l = new HybridLocation();
        // A new HybridLocation has no field set and counts as null.
        assertTrue(l.isNull());
        assertFalse(l.hasLatitude() || l.hasLongitude() || l.hasTime() || l.hasSpeed() || l.hasBearing() || l.hasStationary() || l.hasHPE());
        l.setLatitude(42);
        // Setting the latitude alone ends isNull but leaves hasLongitude false, because each field
        // keeps its own flag.
        assertFalse(l.isNull());
        assertFalse(l.hasLongitude());
        l.setLongitude(-71);
        l.setTime(1);
        l.setSpeed(1);
        l.setBearing(90);
        l.setHPE(40);
        l.setAge(old(10000));
        // hasStationary is true here even though no setter of its own was called.
        assertTrue(l.hasLatitude() && l.hasLongitude() && l.hasTime() && l.hasSpeed() && l.hasBearing() && l.hasStationary() && l.hasHPE());
        assertTrue(l.isLowSpeed());

        final HybridLocation c = l.clone();
        assertTrue(c.hasLatitude() && c.hasLongitude() && c.hasTime() && c.hasSpeed() && c.hasBearing() && c.hasHPE());
        // clone shares the same Timer object for its age.
        assertSame(l.getAge(), c.getAge());
        c.setSpeed(5);
        // Speed 1 counts as low speed and 5 does not. Changing the clone leaves the original's
        // speed alone.
        assertFalse(c.isLowSpeed());
        assertTrue(l.isLowSpeed());

        // kinds: no AP = cell based; Wi-Fi within MaxHPE (450) is good; GPS is adequate, not good
        assertTrue(l.isCellBased());
        assertFalse(l.isGood() || l.isAdequate() || l.isGPS() || l.isLac());
        l.setSatellites(6);
        // Six satellites make the fix GPS and adequate, but still not good.
        assertTrue(l.isGPS() && l.isAdequate() && !l.isGood());
        l.setNAP(3);
        // Three APs at HPE 40 stop it being cell-based, make it good, and end its GPS status.
        assertTrue(!l.isCellBased() && l.isGood() && !l.isGPS());
        l.setHPE(451);
        // HPE 451 is just over the 450 limit, so the fix is neither good nor adequate.
        assertFalse(l.isGood() || l.isAdequate());
        c.setNLac(1);
        assertTrue(c.isLac());
        c.setNCell(1);
        // One LAC with no cell marks a LAC fix; adding a cell ends that.
        assertFalse(c.isLac());

        // re-aging to the youngest beacon, HPE grown by 10 m per second of AP age gap
        final Scan s = new Scan(Arrays.asList(ap(1, 4000, -50), ap(2, 1000, -50)), Arrays.asList(cell(20001, 3000)));
        l.setHPE(40);
        l.updateHpeBasedOnApAge(s);
        // Worked through: the fix is 10000 ms old and the youngest AP is 1000 ms old, a 9 s gap.
        // HPE 40 therefore grows by 9 × 10 = 90 to 130, and the cell at 3000 ms plays no part.
        assertEquals(130, l.getHPE());
        l.updateAgeBasedOn(s);
        // The age moves to the youngest beacon's 1000 ms.
        assertEquals(old(1000), l.getAge());
        l.updateAgeBasedOn(new Scan());
        // An empty scan leaves the age as it was.
        assertEquals(old(1000), l.getAge());
    }
}
