package com.fenbetia.wps;

/**
 * Told when a user has been registered.
 */
public interface RegistrationCallback extends WPSErrorHandlerCallback {

    void handleSuccess();
}
