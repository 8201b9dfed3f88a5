package com.fenbetia.wps;

/**
 * Told when a geofence is triggered; WPS_STOP cancels the fence.
 */
public interface GeoFenceCallback {

    WPSContinuation handleGeoFence(WPSGeoFence geoFence, WPSLocation location);
}
