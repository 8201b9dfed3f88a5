/*
 * Lists the requests of the location API: one-shot, periodic and IP-based locations, user
 * registration, location tuning, local data files and tiling, geofences and offline lookups.
 * Results and errors reach the caller through callbacks; only the geofence calls and the offline
 * token return a value directly.
 */
package com.fenbetia.wps;

import java.util.List;

/**
 * Operations of the WPS location API.
 */
interface IWPS
{
    public void getLocation(WPSAuthentication authentication,
        WPSStreetAddressLookup streetAddressLookup,
        WPSLocationCallback locationCallback);

    /**
     * Returning WPS_STOP from the callback ends the periodic request.
     */
    public void getPeriodicLocation(WPSAuthentication authentication,
        WPSStreetAddressLookup streetAddressLookup,
        long updateFrequency,
        int howOften,
        WPSPeriodicLocationCallback locationCallback);

    public void getIPLocation(WPSAuthentication authentication,
        WPSStreetAddressLookup streetAddressLookup, IPLocationCallback notifiee);

    public void registerUser(WPSAuthentication authentication,
        WPSAuthentication newCreds,
        RegistrationCallback registrationCallback);


    public void tuneLocation(WPSAuthentication creds,
        WPSLocation hist,
        TuneLocationCallback callback);



    public void setLocalFilePaths(List<String> paths);

    /**
     * The listener hears of each downloaded tile and can end tiling by returning WPS_STOP.
     */
    public void setTiling(final String dataFilename,
        final long byteOffset,
        final long byteLength,
        TilingListener tilingListener);



    /**
     * cancelGeoFence takes the returned handle; returning WPS_STOP from the callback also cancels
     * the fence.
     */
    public WPSGeoFence.Handle setGeoFence(WPSGeoFence fence, GeoFenceCallback callback);

    public WPSReturnCode cancelGeoFence(WPSGeoFence.Handle fenceHandle);

    public WPSReturnCode cancelAllGeoFences();

    public byte[] getOfflineToken(WPSAuthentication creds,
        byte[] encSubscriberData);

    public void getOfflineLocation(WPSAuthentication creds,
        byte[] encSubscriberData,
        byte[] encOfflineData,
        WPSLocationCallback locationCallback);

    public void abort();

}
