/*
 * Looks up the advertising id by reflection so that the advertising id client library is needed
 * only at run time, if at all. getAdId returns null at once when usage collection is disabled; on
 * its first call it resolves the three needed methods once, and it invokes them only if all three
 * were found. Limited ad tracking, an empty id or any failure also yields null. load and
 * retrieveAdId are called only from the synchronized getAdId, so they run under the class lock.
 */
package com.fenbetia.accelerator;

import android.content.Context;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class for retrieving advertising ids
 */
abstract class AdIdManager {
    private static final Logger _logger = Logger.getLogger(AdIdManager.class);
    private static final String AD_ID_CLIENT_PACKAGE = "com.google.android.gms.ads.identifier.";

    /**
     * Marks that loading was attempted; it is set even when loading fails, so a missing library is
     * looked up only once per process.
     */
    private static boolean _initialized = false;
    private static Method _getAdInfo;
    private static Method _isLimitAdTrackingEnabled;
    private static Method _getId;

    /**
     * Usage collection is checked before loading, so nothing is loaded while it is disabled.
     */
    static synchronized String getAdId(AndroidEnvironment environment, Settings settings) {
        if (!settings.isUsageCollectionEnabled()) {
            _logger.debug("usage collection is disabled");
            return null;
        }

        if (!_initialized) {
            load();
            _initialized = true;
        }

        if (isLoaded()) {
            return retrieveAdId(environment);
        } else {
            return null;
        }
    }

    /**
     * Loads the methods from the Google API advertising id client
     */
    private static void load() {
        try {
            // required reflection methods for:
            // com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(Context)
            // com.google.android.gms.ads.identifier.AdvertisingIdClient.Info.isLimitAdTrackingEnabled()
            // com.google.android.gms.ads.identifier.AdvertisingIdClient.Info.getId()
            _logger.debug("loading Google Ad Id client");

            // reflection classes and methods
            Class adIdClientClass = Class.forName(AD_ID_CLIENT_PACKAGE + "AdvertisingIdClient");
            Class adIdInfoClass = Class.forName(AD_ID_CLIENT_PACKAGE + "AdvertisingIdClient$Info");
            _getAdInfo = adIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // A null parameter-type array selects the method that takes no arguments.
            _isLimitAdTrackingEnabled = adIdInfoClass.getMethod("isLimitAdTrackingEnabled", (Class<?>[]) null);
            _getId = adIdInfoClass.getMethod("getId", (Class<?>[]) null);

        } catch (Throwable t) {
            _logger.error("error loading Google Ad Id client", t);
        }
    }

    private static boolean isLoaded() {
        // All three methods must resolve; if one lookup throws, later ones are skipped and the
        // client counts as unavailable.
        return _getAdInfo != null &&
                _isLimitAdTrackingEnabled != null &&
                _getId != null;
    }

    /**
     * Uses the Google API advertising id client to retrieve the advertising id.
     * Returns null if the user has limited ad tracking or no id is available.
     */
    private static String retrieveAdId(AndroidEnvironment environment) {
        assert isLoaded();

        try {
            _logger.debug("retrieving advertising id info");

            // Invoked with a null target because getAdvertisingIdInfo is static; it takes the
            // environment's Context.
            Object advertisingIdInfo = _getAdInfo.invoke(null, environment.getContext());

            // The Boolean result is unboxed; a true value means the user limited ad tracking and
            // no id is returned.
            if ((boolean) _isLimitAdTrackingEnabled.invoke(advertisingIdInfo, (Object[]) null)) {
                // the user has limited ad tracking
                _logger.debug("ad tracking is limited");
                return null;
            }

            // retrieve the ad id
            String adId = (String) _getId.invoke(advertisingIdInfo, (Object[]) null);

            if (_logger.isDebugEnabled()) {
                _logger.debug("retrieved ad id: " + adId);
            }

            // An empty id is treated like a missing one and returned as null.
            return (adId != null && adId.length() != 0) ? adId : null;

        } catch (InvocationTargetException e) {
            // The wrapper is unwrapped so the log shows the exception thrown by the client method
            // itself.
            Throwable cause = e.getCause();
            _logger.error("error calling Google Ad Id client", cause);
            return null;

        } catch (Throwable t) {
            _logger.error("error calling Google Ad Id client", t);
            return null;
        }
    }
}
