/*
 * Callback receiving certified locations; its return value decides continuation.
 */
package com.fenbetia.wps;

public interface WPSCertifiedLocationCallback extends WPSErrorHandlerCallback {

    WPSContinuation handleWPSCertifiedLocation(WPSLocation[] locations);
}
