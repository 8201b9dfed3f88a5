package com.fenbetia.wps;

/**
 * Defines a set of return codes that can be returned by the WPS engine.
 * <dl>
 * <dt><code>WPS_OK</code></dt>
 * <dd>WPS is configured properly and WiFi access points are in range.</dd>
 * <dt><code>WPS_ERROR_WIFI_NOT_AVAILABLE</code></dt>
 * <dd>WiFi is not enabled on the device.</dd>
 * <dt><code>WPS_ERROR_NO_WIFI_IN_RANGE</code></dt>
 * <dd>WPS does not detect WiFi access points.</dd>
 * <dt><code>WPS_ERROR_UNAUTHORIZED</code></dt>
 * <dd>Invalid or missing authentication parameters.</dd>
 * <dt><code>WPS_ERROR_SERVER_UNAVAILABLE</code></dt>
 * <dd>Unable to contact Skyhook servers.</dd>
 * <dt><code>WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED</code></dt>
 * <dd>Location cannot be determined for the device's WiFi access points.</dd>
 * <dt><code>WPS_GEOFENCE_ERROR</code></dt>
 * <dd>Misconfigured geofence shape and/or center/radius.</dd>
 * <dt><code>WPS_ERROR_NOT_TUNED</code></dt>
 * <dd>The database for this device has not been tuned.</dd>
 * <dt><code>WPS_ERROR_LOCATION_SETTING_DISABLED</code></dt>
 * <dd>
 * The location setting is disabled on the device and only E911 calls are allowed.<br>
 * <b>NOTE:</b> This error will only be generated from Android platform.</dd>
 * <dt><code>WPS_ERROR</code></dt>
 * <dd>An unknown failure occurred.</dd>
 * </dl>
 */
public enum WPSReturnCode {
    /**
     * Declaration order fixes each constant's ordinal() and compareTo order. Inserting or
     * reordering constants changes both.
     */
    WPS_OK,
    WPS_ERROR_WIFI_NOT_AVAILABLE,
    WPS_ERROR_NO_WIFI_IN_RANGE,
    WPS_ERROR_UNAUTHORIZED,
    WPS_ERROR_SERVER_UNAVAILABLE,
    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
    WPS_GEOFENCE_ERROR,
    WPS_ERROR_NOT_TUNED,
    WPS_ERROR_LOCATION_SETTING_DISABLED,
    /**
     * The catch-all code for failures that no more specific code covers.
     */
    WPS_ERROR
}
