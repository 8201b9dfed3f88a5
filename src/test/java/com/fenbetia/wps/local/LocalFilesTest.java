/*
 * Tests WPS and XPS locating from positioning files on disk and from tiles downloaded into a
 * tiling directory, and tests PositioningFile's lookups on files the writer builds. Every file and
 * tile is tied to REALM, and a file written for any other realm is refused. Locations are
 * requested through getLocation or getXPSLocation with a Result callback. pump then drives
 * Robolectric's main looper until the job reports done. Tile tests poll the directory and the
 * server's recorded requests, because downloads finish after the fix does.
 */
package com.fenbetia.wps.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.wps.IXPS;
import com.fenbetia.wps.TilingListener;
import com.fenbetia.wps.WPS;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSLocationCallback;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WPSStreetAddressLookup;
import com.fenbetia.wps.WpsTestBase;
import com.fenbetia.wps.XPS;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Shadows;
import stubs.PositioningFileWriter;
import stubs.PositioningFileWriter.Ap;
import stubs.PositioningFileWriter.Cell;

/** setLocalFilePaths and setTiling, on files and tiles written for this run's realm, and the readers' rules. */
public class LocalFilesTest extends WpsTestBase {
    /**
     * The realm differs on each run. A file written for another realm fails to open with "bad
     * footer".
     */
    static final String REALM = "realm" + System.nanoTime();
    static final WPSAuthentication AUTH = new WPSAuthentication("user", REALM);
    /**
     * B1 to B3 lie within about 100 m of each other, and N1 and N2 lie far from them, so the fix
     * shows which file or tile answered.
     */
    static final Ap B1 = new Ap(0x02AA00000001L, 42.3502, -71.0476), B2 = new Ap(0x02AA00000002L, 42.3506, -71.0468),
        B3 = new Ap(0x02AA00000003L, 42.3498, -71.0470), N1 = new Ap(0x02AA00000011L, 40.758, -73.9855),
        N2 = new Ap(0x02AA00000012L, 40.7584, -73.9848);
    /**
     * Pairs of MAC and signal strength for scan; the MACs are B1 to B3 in colon form.
     */
    static final Object[] BOSTON = {"02:aa:00:00:00:01", -50, "02:aa:00:00:00:02", -60, "02:aa:00:00:00:03", -70};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localFilesLocateWithServerStopped() throws Exception {
        // With the server stopped, any fix must come from the two local files, one in each writer
        // format and each holding one group of APs.
        server.stop();
        final WPS wps = new WPS(app);
        wps.setLocalFilePaths(Arrays.asList(write("a.dat", PositioningFileWriter.wps2(Arrays.asList(B1, B2, B3), REALM)),
            write("b.dat", PositioningFileWriter.wps3(Arrays.asList(N1, N2), List.of(), List.of(), 0, List.of(),
                PositioningFileWriter.NEVER, REALM))));
        scan(BOSTON);
        // This is the mean of B1 to B3: latitude (42.3502 + 42.3506 + 42.3498) / 3 = 42.3502, and
        // longitude about -71.0471, which is within 0.001 of -71.0472.
        assertNear(42.3502, -71.0472, locate(wps).location);
        scan("02:aa:00:00:00:11", -50, "02:aa:00:00:00:12", -50);
        assertNear(40.7582, -73.9851, locate(wps).location);

        // XPS at one place: the stationary smoothing holds the first fix, and each fix is dated in this run
        final long start = System.currentTimeMillis();
        final XPS xps = new XPS(app);
        xps.setLocalFilePaths(Arrays.asList(write("d.dat", PositioningFileWriter.wps2(Arrays.asList(B1, B2, B3), REALM))));
        scan(BOSTON);
        final Result fixes = new Result();
        // Result stops the periodic job at its third fix, so exactly three fixes arrive.
        xps.getXPSLocation(AUTH, 1, IXPS.BLOCK_ACCURACY, fixes);
        pump(fixes);
        assertEquals(3, fixes.all.size());
        for (WPSLocation l : fixes.all)
            assertTrue(l.toString(), l.getTime() >= start - 60000 && l.getTime() <= System.currentTimeMillis());

        // The new list replaces the earlier files, and its only file was written for realm
        // "other", so the same Boston scan gets no fix.
        wps.setLocalFilePaths(Arrays.asList(write("c.dat", PositioningFileWriter.wps3(Arrays.asList(B1, B2, B3), List.of(),
            List.of(), 0, List.of(), PositioningFileWriter.NEVER, "other"))));
        scan(BOSTON);
        final Result r = locate(wps);
        assertNull(r.location);
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, r.error);
    }

    @Test
    public void tilingDownloadsTilesAndLocatesFromThem() throws Exception {
        final List<String> calls = new ArrayList<>();
        final WPS wps = new WPS(app);
        // Only the B1 and B2 tiles land in the directory, so B3's tile is one of these two. The
        // listener sees callbacks 0 and 1 out of 2.
        wps.setTiling(tmp.getRoot().getPath(), 100000, 100000, listener(calls, null));
        scan(BOSTON);
        assertNear(42.3502, -71.0472, locate(wps).location);
        assertEquals(Arrays.asList(tileOf(B1), tileOf(B2)), tileIds(tileOf(B1), tileOf(B2)));
        assertEquals("[0/2, 1/2]", calls.toString());

        server.stop();
        // A new WPS with the server stopped and no listener still locates, reading the tiles
        // already saved in the directory; the earlier scan is still in effect.
        final WPS later = new WPS(app);
        later.setTiling(tmp.getRoot().getPath(), 100000, 100000, null);
        assertNear(42.3502, -71.0472, locate(later).location);
    }

    @Test
    public void tilingKeepsSizeLimits() throws Exception {
        final List<String> calls = new ArrayList<>();
        final WPS wps = new WPS(app);
        // The first size limit is sent to the server as maxSize, and only B1's tile is downloaded.
        wps.setTiling(tmp.getRoot().getPath(), 80, 100, listener(calls, null));
        scan(BOSTON);
        locate(wps);
        assertEquals(Arrays.asList(tileOf(B1)), tileIds(tileOf(B1)));
        assertTrue(server.lastRequest("/tiling").contains("maxSize=\"80\""));
        scan("02:aa:00:00:00:11", -50, "02:aa:00:00:00:12", -50);
        locate(wps);
        // a request made while the first session still ends starts none; the app's next request does
        for (int i = 0; i < 100 && !server.lastRequest("/tiling").contains("02AA00000011"); i++) {
            Thread.sleep(50);
            locate(wps);
        }
        assertEquals(Arrays.asList(tileOf(N1)), tileIds(tileOf(N1)));
        // Each of the two sessions reports one tile.
        assertEquals("[0/1, 0/1]", calls.toString());
    }

    @Test
    public void tilingFailuresReachListenerAsReported() throws Exception {
        final List<String> calls = new ArrayList<>();
        final WPS wps = new WPS(app);
        // After the callback "1/2" the server answers 404, so at most one tile of that session can
        // be saved.
        wps.setTiling(tmp.getRoot().getPath(), 100000, 100000, listener(calls, "1/2"));
        // An AP that is in no file gives no fix, but its MAC still goes into a tiling request.
        scan("02:bb:00:00:00:01", -50);
        assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, locate(wps).error);
        for (int i = 0; i < 200 && server.lastRequest("/tiling") == null; i++)
            Thread.sleep(50);
        assertTrue(server.lastRequest("/tiling").contains("02BB00000001"));
        scan(BOSTON);
        locate(wps);
        assertEquals(Arrays.asList(tileOf(B1)), tileIds(tileOf(B1)));
        for (int i = 0; i < 200 && calls.size() < 2; i++)
            Thread.sleep(50);
        // Gives any late callback time to arrive before checking that exactly two were recorded.
        Thread.sleep(300);
        assertEquals("[0/2, 1/2]", calls.toString());
        assertEquals(Arrays.asList(tileOf(B1)), tileIds(tileOf(B1)));
    }

    @Test
    public void wps2Rules() throws Exception {
        final List<Ap> aps = new ArrayList<>();
        for (int i = 0; i < 40; i++)
            aps.add(new Ap(0x02AA00000100L + 2 * i, 42 + i / 100.0, -71 - i / 100.0));
        final PositioningFile f = open(PositioningFileWriter.wps2(aps, REALM), REALM);
        for (Ap ap : aps) {
            final LocatedAccessPoint l = f.getAp(mac(ap.mac));
            assertEquals(ap.lat, l.getLatitude(), 0.0005);
            assertEquals(ap.lon, l.getLongitude(), 0.0005);
            assertEquals(18, l.getCFn());
            assertEquals(0.5, l.getCFc(), 1e-9);
        }
        assertNull(f.getAp(mac(0x02AA00000101L)));
        assertEquals("bad footer", assertThrows(PositioningFileCorruptedException.class,
            () -> open(PositioningFileWriter.wps2(aps, REALM), "other")).getMessage());
    }

    @Test
    public void wps3Rules() throws Exception {
        final List<Ap> aps = new ArrayList<>();
        for (int i = 0; i < 20; i++)
            aps.add(new Ap(0x02AA00000100L + 2 * i, 42 + i / 100.0, -71 - i / 100.0));
        final List<Cell> cells = Arrays.asList(new Cell(PositioningFileWriter.GSM, 310, 410, 1000, 20001, 42.351, -71.048),
            new Cell(PositioningFileWriter.UMTS, 310, 260, 2000, 300001, 40.757, -73.986),
            new Cell(PositioningFileWriter.LTE, 310, 410, 0, 123456789, 42.35, -71.046));
        // N1 is written as a user AP and N2 as a venue AP with the value 77. Neither is found by
        // getAp.
        final PositioningFile f = open(PositioningFileWriter.wps3(aps, Arrays.asList(N1), Arrays.asList(N2), 77, cells,
            PositioningFileWriter.NEVER, REALM), REALM);
        for (Ap ap : aps)
            assertEquals(ap.lat, f.getAp(mac(ap.mac)).getLatitude(), 0.0005);
        assertNull(f.getAp(mac(0x02AA00000101L)));
        assertNull(f.getAp(mac(N1.mac)));
        assertEquals(N1.lon, f.getUserAp(mac(N1.mac)).getLongitude(), 0.0005);
        assertEquals(77, (int) f.getVenueAp(mac(N2.mac)).second);
        // The writer's Cell lists 1000 and 20001 in the reverse order of GSMTower's last two
        // arguments.
        assertEquals(42.351, f.getCell(new GSMTower(310, 410, 20001, 1000)).getLatitude(), 0.001);
        assertNull(f.getCell(new GSMTower(310, 410, 20003, 1000)));
        assertEquals(-71.046, f.getCell(new LTETower(310, 410, 123456789, 0)).getLongitude(), 0.001);
        // With the extra argument 1, cell id 300002 finds the stored 300001 and reports the delta
        // 300001 - 300002 = -1.
        final LocatedCellTower umts = f.getCell(new UMTSTower(310, 260, 300002, 2000), 1);
        assertEquals(40.757, umts.getLatitude(), 0.001);
        assertEquals(-1, umts.getAdjacentCellIdDelta());
        // An expiry day of days-since-epoch minus one is yesterday, so opening fails; NEVER
        // passes.
        assertEquals("tile is expired", assertThrows(PositioningFileCorruptedException.class,
            () -> open(PositioningFileWriter.wps3(aps, List.of(), List.of(), 0, List.of(),
                (int) (System.currentTimeMillis() / 86400000L) - 1, REALM), REALM)).getMessage());
        assertEquals("bad footer", assertThrows(PositioningFileCorruptedException.class,
            () -> open(PositioningFileWriter.wps3(aps, List.of(), List.of(), 0, List.of(), PositioningFileWriter.NEVER, "other"),
                REALM)).getMessage());
    }

    /**
     * Writes the bytes under a unique name and opens them for the given realm; footer and expiry
     * errors are thrown here.
     */
    private PositioningFile open(byte[] data, String realm) throws Exception {
        final PositioningFile f = PositioningFile.newInstance(realm, write("f" + System.nanoTime(), data));
        f.open();
        return f;
    }

    private static MAC mac(long mac) {
        // Twelve upper-case hex digits, zero-padded, with no separators.
        return new MAC(String.format("%012X", mac));
    }

    /** Runs getLocation, moving Robolectric's clock on so that the job's timers and alarms run. */
    private Result locate(WPS wps) throws InterruptedException {
        final Result r = new Result();
        wps.getLocation(AUTH, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, r);
        return pump(r);
    }

    private static Result pump(Result r) throws InterruptedException {
        // Each round waits up to 20 ms for done, then moves the looper's clock on 50 ms. The
        // assertion fails if 1500 rounds pass without done.
        for (int i = 0; i < 1500 && !r.done.await(20, TimeUnit.MILLISECONDS); i++)
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, r.done.getCount());
        return r;
    }

    private static void assertNear(double lat, double lon, WPSLocation l) {
        assertEquals(lat, l.getLatitude(), 0.001);
        assertEquals(lon, l.getLongitude(), 0.001);
    }

    private String write(String name, byte[] data) throws Exception {
        // Each file goes in its own new folder, so names such as "f" or reused names never
        // collide.
        return Files.write(tmp.newFolder().toPath().resolve(name), data).toString();
    }

    private static String tileOf(Ap ap) {
        // The tiling directory names tiles at level 4.
        return GeoMath.stringFromTileID(GeoMath.tileIdFromLocation(ap.lat, ap.lon, 4), 4);
    }

    /** The sorted ids of the tiles in the tiling directory, once they are the expected ones (or after 10 s). */
    private List<String> tileIds(String... expected) throws InterruptedException {
        // The first round lists at once, and each later round sleeps 50 ms first. A tile's id is
        // its file name up to the first '_'.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 200 && !ids.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            ids = Arrays.stream(tmp.getRoot().listFiles(File::isFile)).map(f -> f.getName().split("_")[0]).sorted()
                .collect(Collectors.toList());
        }
        return ids;
    }

    /** Records each tilingCallback as "n/total"; at failAt the stand-in starts answering 404. */
    private TilingListener listener(List<String> calls, String failAt) {
        // Appends under the list's lock and always lets the session continue. The 404 starts only
        // after the matching call is recorded.
        return (n, total) -> {
            synchronized (calls) {
                calls.add(n + "/" + total);
            }
            if ((n + "/" + total).equals(failAt))
                server.failWith(404);
            return WPSContinuation.WPS_CONTINUE;
        };
    }

    /** Records the last fix and error; a periodic job also keeps its fixes and stops at the third. */
    static final class Result implements WPSLocationCallback, WPSPeriodicLocationCallback {
        /**
         * Counted down by done, which pump waits on. The volatile fields are read by the test
         * thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final List<WPSLocation> all = new ArrayList<>();
        volatile WPSLocation location;
        volatile WPSReturnCode error;

        public void handleWPSLocation(WPSLocation l) {
            location = l;
        }

        public WPSContinuation handleWPSPeriodicLocation(WPSLocation l) {
            all.add(l);
            return all.size() < 3 ? WPSContinuation.WPS_CONTINUE : WPSContinuation.WPS_STOP;
        }

        public WPSContinuation handleError(WPSReturnCode e) {
            error = e;
            // Any error ends the job.
            return WPSContinuation.WPS_STOP;
        }

        public void done() {
            done.countDown();
        }
    }
}
