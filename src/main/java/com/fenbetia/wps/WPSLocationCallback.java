package com.fenbetia.wps;

/**
 * Receives the location of a one-shot request.
 */
public interface WPSLocationCallback extends WPSErrorHandlerCallback {

    void handleWPSLocation(WPSLocation location);
}
