package com.fenbetia.wps;

/**
 * Receives the location of the device's IP address.
 */
public interface IPLocationCallback extends WPSErrorHandlerCallback {

    void handleIPLocation(IPLocation location);
}
