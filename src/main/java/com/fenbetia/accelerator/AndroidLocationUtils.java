/*
 * Converts WPS location results into android.location.Location objects. It handles two sources: an
 * XPS hybrid fix and an IP-based fix. Each source gets its own provider name. Only the fields the
 * source reports are copied. Counts and metadata go into a Bundle, which is attached only when it
 * holds something. Both methods return null for null input.
 */
package com.fenbetia.accelerator;

import android.os.Bundle;
import android.os.SystemClock;

import com.fenbetia.wps.HybridLocation;

final class AndroidLocationUtils {

    // XPS provides speed in km/hr but android needs m/s
    private static final double KM_H_TO_M_S = 1000.0 / 3600.0;

    /**
     * Returns null when the input is null or reports itself as null. Otherwise each optional field
     * is copied only when its has-check or count allows it.
     */
    static android.location.Location xpsToAndroidLocation(HybridLocation xpsLocation) {
        if (xpsLocation == null || xpsLocation.isNull()) {
            return null;
        }

        // -1 marks a missing age timer. Then the time falls back to the fix's own time, and no
        // elapsedRealtimeMillis extra is written.
        long elapsed = xpsLocation.getAge() == null ? -1 : xpsLocation.getAge().getElapsed();

        android.location.Location location = new android.location.Location("skyhook_xps");

        if (xpsLocation.hasLatitude()) {
            location.setLatitude(xpsLocation.getLatitude());
        }

        if (xpsLocation.hasLongitude()) {
            location.setLongitude(xpsLocation.getLongitude());
        }

        // Back-dates the wall clock by the fix's age. For example, a current time of 10,000 ms
        // with an elapsed age of 2,500 ms gives a time of 7,500 ms.
        if (elapsed >= 0) {
            location.setTime(System.currentTimeMillis() - elapsed);
        } else if (xpsLocation.hasTime()) {
            location.setTime(xpsLocation.getTime());
        }

        if (xpsLocation.hasHPE()) {
            location.setAccuracy((float) xpsLocation.getHPE());
        }

        if (xpsLocation.hasAltitude()) {
            location.setAltitude(xpsLocation.getAltitude());
        }

        if (xpsLocation.hasBearing()) {
            // A bearing of exactly 0 is stored as 360, which names the same direction, so the
            // stored value stays nonzero.
            location.setBearing(xpsLocation.getBearing() == 0.0 ? 360F
                    : (float) xpsLocation.getBearing());
        }

        if (xpsLocation.hasSpeed()) {
            // For example, a speed of 36 km/h times 1000/3600 gives 10 m/s.
            location.setSpeed((float) (xpsLocation.getSpeed() * KM_H_TO_M_S));
        }

        Bundle extras = new Bundle();
        if (elapsed >= 0) {
            // Back-dates the same age on the monotonic elapsed-realtime clock, so the value stays
            // correct if the wall clock changes.
            extras.putLong("elapsedRealtimeMillis", SystemClock.elapsedRealtime() - elapsed);
        }
        // Counts of zero or less are left out of the extras rather than stored as zero.
        if (xpsLocation.getNSat() > 0) {
            extras.putInt("satellites", xpsLocation.getNSat());
        }

        if (xpsLocation.getNAP() > 0) {
            extras.putInt("aps", xpsLocation.getNAP());
        }

        if (xpsLocation.getNCell() > 0) {
            extras.putInt("cells", xpsLocation.getNCell());
        }

        if (xpsLocation.getNLac() > 0) {
            extras.putInt("lacs", xpsLocation.getNLac());
        }

        if (xpsLocation.hasScore()) {
            extras.putFloat("score", xpsLocation.getScore());
        }

        if (xpsLocation.getHistoricalLocationCount() > 0) {
            extras.putInt("historicalLocationCount", xpsLocation.getHistoricalLocationCount());
        }

        // The flag is written only when it is true, so a missing key means false.
        if (xpsLocation.withIP()) {
            extras.putBoolean("withIP", xpsLocation.withIP());
        }

        if (xpsLocation.getStreetAddress() != null) {
            extras.putParcelable("streetAddress",
                    new ParcelableStreetAddress(xpsLocation.getStreetAddress()));
        }

        // An empty bundle is never attached, and the location keeps its default extras.
        if (!extras.isEmpty()) {
            location.setExtras(extras);
        }

        return location;
    }

    /**
     * Latitude, longitude and time are always set. HPE goes in only when IPLocation.hasHPE sees a
     * positive value.
     */
    static android.location.Location ipToAndroidLocation(IPLocation ipLocation) {
        if (ipLocation == null) {
            return null;
        }

        android.location.Location location = new android.location.Location("skyhook_ip");

        location.setLatitude(ipLocation.getLatitude());
        location.setLongitude(ipLocation.getLongitude());
        // IPLocation.getTime works this out from its age timer, so the time reflects when the IP
        // fix was created.
        location.setTime(ipLocation.getTime());
        if (ipLocation.hasHPE()) {
            location.setAccuracy(ipLocation.getHPE());
        }

        if (ipLocation.hasAltitude()) {
            location.setAltitude(ipLocation.getAltitude());
        }

        Bundle extras = new Bundle();
        extras.putLong("elapsedRealtimeMillis", SystemClock.elapsedRealtime()
                - ipLocation.getAge().getElapsed());
        if (ipLocation.getStreetAddress() != null) {
            extras.putParcelable("streetAddress",
                    new ParcelableStreetAddress(ipLocation.getStreetAddress()));
        }

        // UNKNOWN type and accuracy values are left out. Known values are stored as serializable
        // enum constants.
        if (ipLocation.getType() != IPLocationType.UNKNOWN) {
            extras.putSerializable("type", ipLocation.getType());
        }

        if (ipLocation.getAccuracyIndicator() != AccuracyIndicator.UNKNOWN) {
            extras.putSerializable("accuracyIndicator", ipLocation.getAccuracyIndicator());
        }

        if (!extras.isEmpty()) {
            location.setExtras(extras);
        }

        return location;
    }
}
