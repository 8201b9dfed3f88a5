/*
 * Build-time settings: a version string in MAJOR.MINOR.PATCH.BUILD_NUMBER form, a
 * debug-notification switch and two server addresses.
 */
package com.fenbetia.accelerator;

class BuildProperties {

    // build version: MAJOR.MINOR.PATCH.BUILD_NUMBER
    static final String VERSION = "1.2.0.08";

    /**
     * Enable debug notifications.
     */
    static final boolean ENABLE_DEBUG_NOTIFICATIONS = true;

    static final String LOCATION_SERVER_URL = "https://api.location-service.example/wps2";
    static final String ACCELERATOR_SERVER_URL = "context.location-service.example/accelerator/";
}
