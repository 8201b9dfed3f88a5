/*
 * Sets up each test's simulated Android device: location permissions, allowed providers, alarms
 * that fire on their own, and a local plain-HTTP LocationServer that the SDK is pointed at and
 * that is stopped after the test. Helpers put Wi-Fi scan results into the shadow WifiManager,
 * write tunables into the SDK's preferences, and wait on a latch while moving Robolectric's main
 * looper forward by the real time that has passed. Recorder implements each callback interface the
 * tests use, stores what arrives under its own lock, and signals done() through a one-count latch
 * that those waits watch.
 */
package com.fenbetia.wps;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.preferences.Preferences;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import stubs.LocationServer;
import stubs.StubTls;

/**
 * Runs the SDK as an app does, on Robolectric, against the stand-in location server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WpsTestBase {
    protected Application app;
    /**
     * A new server is started for each test; subclasses read its requests and tables.
     */
    protected LocationServer server;

    static {
        try {
            StubTls.serverContext(); // before the SDK's HTTP client takes the JVM's trust store
        } catch (Exception e) {
            // A failure in the TLS setup fails class loading, so no test of the class runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setAutoSchedule(true); // the scan loop sleeps until an AlarmManager alarm
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                               Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both gps and network are listed as allowed providers, which the GPS and network-provider
        // tests use.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                                                   android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        server = new LocationServer().start(false);
        // The URL is static, so each test points the SDK back at its own new server, replacing any
        // URL an earlier test set.
        WPS.setServerUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts scan results with these MACs (aa:bb:..) and signal levels into the shadow WifiManager. */
    protected void scan(Object... macAndLevel) {
        final List<ScanResult> results = new ArrayList<ScanResult>();
        // Arguments come as MAC and level pairs. SSIDs are ap0, ap2 and so on, taken from the even
        // index, and every result is on 2412 MHz. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < macAndLevel.length; i += 2)
            results.add(ShadowScanResult.newInstance("ap" + i, (String) macAndLevel[i], "", (Integer) macAndLevel[i + 1], 2412));
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setScanResults(results);
    }

    /** Sets a tunable through the SDK's own preferences, as tuned data would. */
    protected void tunable(String name, Object value) {
        final Preferences p = Preferences.getPreferences(new AndroidEnvironment(app));
        p.open("tunables");
        // The value is stored in its string form, so numbers and strings are written the same way.
        p.write(name, "" + value);
    }

    /**
     * Waits for the latch while the main looper delivers broadcasts, Robolectric's clock keeping pace;
     * tick runs on each turn.
     */
    protected static boolean await(CountDownLatch latch, double seconds, Runnable tick) throws InterruptedException {
        final long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // Each turn advances the looper by exactly the wall time since the last turn, so alarms
        // and delayed messages fire on schedule.
        for (long last = System.currentTimeMillis(), t; (t = System.currentTimeMillis()) < end; last = t) {
            ShadowLooper.idleMainLooper(t - last, TimeUnit.MILLISECONDS);
            tick.run();
            // Waits up to 20 ms of real time each turn and returns as soon as the latch is open.
            if (latch.await(20, TimeUnit.MILLISECONDS))
                return true;
        }
        // Timed out with the latch still closed.
        return false;
    }

    /** Records what reaches a callback. */
    protected static class Recorder implements WPSLocationCallback, WPSPeriodicLocationCallback, IPLocationCallback,
                                               RegistrationCallback, TuneLocationCallback, WPSCertifiedLocationCallback {
        final List<WPSLocation> locations = new ArrayList<WPSLocation>();
        final List<WPSReturnCode> errors = new ArrayList<WPSReturnCode>();
        final CountDownLatch done = new CountDownLatch(1);
        WPSLocation[] certified;
        IPLocation ip;
        boolean success;
        /**
         * Periodic jobs stop once this many fixes are recorded; the default value never stops
         * them.
         */
        int stopAfter = Integer.MAX_VALUE;

        public synchronized void handleWPSLocation(WPSLocation location) {
            locations.add(location);
        }

        public synchronized WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
            locations.add(location);
            return locations.size() >= stopAfter ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
        }

        public synchronized WPSContinuation handleWPSCertifiedLocation(WPSLocation[] locations) {
            certified = locations;
            // Stops a certified job after its first answer.
            return WPSContinuation.WPS_STOP;
        }

        public synchronized void handleIPLocation(IPLocation location) {
            ip = location;
        }

        public synchronized void handleSuccess() {
            success = true;
        }

        public synchronized WPSContinuation handleError(WPSReturnCode error) {
            errors.add(error);
            // Stops on the first error, so for a one-shot job errors usually holds one code.
            return WPSContinuation.WPS_STOP;
        }

        public void done() {
            // Opens the latch that run, pump and await wait on.
            done.countDown();
        }

        WPSLocation last() {
            // Throws if no location was recorded.
            return locations.get(locations.size() - 1);
        }

        Recorder await() throws InterruptedException {
            // 60 s, longer than the 20 s used by LocationJobsTest's run().
            if (!WpsTestBase.await(done, 60, () -> { }))
                throw new AssertionError("done() not called");
            return this;
        }
    }
}
