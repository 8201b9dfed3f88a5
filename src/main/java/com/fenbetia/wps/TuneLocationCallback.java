package com.fenbetia.wps;

/**
 * Told when a location has been tuned.
 */
public interface TuneLocationCallback extends WPSErrorHandlerCallback {

    void handleSuccess();
}
