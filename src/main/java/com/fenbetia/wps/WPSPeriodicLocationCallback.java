package com.fenbetia.wps;

/**
 * Receives each location of a periodic request; WPS_STOP ends it.
 */
public interface WPSPeriodicLocationCallback extends WPSErrorHandlerCallback {

    WPSContinuation handleWPSPeriodicLocation(WPSLocation location);
}
