/*
 * Runs one full location request inside a Robolectric device. A local server is started, the app
 * gets fine-location permission, GPS and network providers are switched on, and three Wi-Fi access
 * points are put into the scan results. The SDK is pointed at the server and asked for a location
 * with a full street address. The test thread then pumps the main looper until the callback's
 * done() releases the latch, and finally stops the server.
 */
package example;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import com.fenbetia.wps.WPS;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSLocationCallback;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WPSStreetAddressLookup;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowScanResult;
import stubs.LocationServer;

/**
 * An app's part: ask the SDK for this device's location and street address. Robolectric is the
 * Android device; the stand-in location server answers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        final LocationServer server = new LocationServer().start(false);
        final Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        // Three 2.4 GHz access points on channels 1, 6 and 11, strongest first, from -48 dBm down
        // to -71 dBm.
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance("office", "02:aa:00:00:00:01", "", -48, 2412),
            ShadowScanResult.newInstance("lobby", "02:aa:00:00:00:02", "", -63, 2437),
            ShadowScanResult.newInstance("cafe", "02:aa:00:00:00:03", "", -71, 2462)));

        // Set before the request is made, so that the request goes to the local server's URL.
        WPS.setServerUrl(server.url());
        // Counted down once by done(); the wait loop below ends only after that.
        final CountDownLatch done = new CountDownLatch(1);
        new WPS(app).getLocation(new WPSAuthentication("example", "example-realm"),
                                 WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP, new WPSLocationCallback() {
            public void handleWPSLocation(WPSLocation location) {
                System.out.println("location: " + location);
            }

            public WPSContinuation handleError(WPSReturnCode error) {
                System.out.println("error: " + error);
                return WPSContinuation.WPS_STOP;
            }

            public void done() {
                done.countDown();
            }
        });
        // Broadcasts such as Wi-Fi scan results arrive on the main looper.
        while (!done.await(20, TimeUnit.MILLISECONDS))
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Stopped only after done(), so the server stays up for the whole request.
        server.stop();
    }
}
