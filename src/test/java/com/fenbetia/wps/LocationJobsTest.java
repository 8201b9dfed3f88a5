package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationJobsTest extends WpsTestBase {
    static final WPSAuthentication AUTH = new WPSAuthentication("user", "realm");

    @Test
    public void getLocationWithStreetAddress() throws Exception {
        scan("02:aa:00:00:00:01", -50, "02:aa:00:00:00:02", -60, "02:aa:00:00:00:03", -70);
        final Recorder r = new Recorder();
        new WPS(app).getLocation(AUTH, WPSStreetAddressLookup.WPS_FULL_STREET_ADDRESS_LOOKUP, r);
        r.await();
        assertEquals(r.errors.toString(), 1, r.locations.size());
        final WPSLocation l = r.last();
        assertEquals(42.3502, l.getLatitude(), 0.001);
        assertEquals(-71.047, l.getLongitude(), 0.001);
        assertEquals(3, l.getNAP());
        assertEquals("Boston", l.getStreetAddress().getCity());
    }
}
