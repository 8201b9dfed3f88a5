/*
 * Reaches TelephonyManager methods that are not public API and classifies network type codes. The
 * enable and disable methods check CONTROL_LOCATION_UPDATES for the caller or this process. They
 * then look up a no-argument method by name on the manager's runtime class and invoke it
 * reflectively, logging any failure instead of throwing. The is*Network checks map raw type ints
 * to radio families, holding two codes as local constants.
 */
package com.fenbetia.spi.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.fenbetia.spi.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelephonyUtils
{
    // The enable/disable methods are not public API, so they are invoked via reflection.
    @SuppressWarnings("all")
    public static void enableLocationUpdates(Context context, TelephonyManager telephonyManager) {
        // Without the permission nothing is attempted and only a debug line is logged.
        if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES")
            == PackageManager.PERMISSION_GRANTED) {
            try {
                // A missing method raises NoSuchMethodException, which falls to the Throwable
                // branch below.
                Method m = telephonyManager.getClass().getMethod("enableLocationUpdates");

                if (!m.isAccessible()) m.setAccessible(true);

                m.invoke(telephonyManager);
                _logger.debug("location updates enabled");
            } catch (InvocationTargetException e) {
                _logger.debug("couldn't enable location updates", e.getTargetException());
            } catch (Throwable t) {
                _logger.debug("couldn't enable location updates", t);
            }
        } else {
            _logger.debug("not allowed to enable/disable location updates");
        }
    }

    @SuppressWarnings("all")
    public static void disableLocationUpdates(Context context, TelephonyManager telephonyManager) {
        // Unlike enable, a missing permission here is not logged.
        if (context.checkCallingOrSelfPermission("android.permission.CONTROL_LOCATION_UPDATES")
            == PackageManager.PERMISSION_GRANTED) {
            try {
                Method m = telephonyManager.getClass().getMethod("disableLocationUpdates");

                if (!m.isAccessible()) m.setAccessible(true);

                // Unlike enable, success is not logged.
                m.invoke(telephonyManager);
            } catch (InvocationTargetException e) {
                _logger.debug("couldn't disable location updates", e.getTargetException());
            } catch (Throwable t) {
                _logger.debug("can't disable location updates", t);
            }
        }
    }

    public static void requestLocationUpdate() {
        CellLocation.requestLocationUpdate();
    }

    // value of TelephonyManager.NETWORK_TYPE_LTE
    private static final int NETWORK_TYPE_LTE = 13;

    // value of TelephonyManager.NETWORK_TYPE_HSPAP
    private static final int NETWORK_TYPE_HSPAP = 15;

    /**
     * Shared by both reflective methods for their debug output.
     */
    private static final Logger _logger = Logger.getLogger(TelephonyUtils.class);

    public static boolean isLteNetwork(int networkType) {
        // Only code 13 counts; 15, for example, is classed as UMTS below, not LTE.
        return NETWORK_TYPE_LTE == networkType;
    }

    public static boolean isGsmNetwork(int networkType) {
        switch(networkType) {
        // Only GPRS and EDGE count; any other code gives false.
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return true;
        default:
            return false;
        }
    }

    public static boolean isUmtsNetwork(int networkType) {
        switch(networkType) {
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        // The local constant 15 sits beside the framework constants; an unlisted code such as 13
        // gives false.
        case NETWORK_TYPE_HSPAP:
            return true;
        default:
            return false;
        }
    }
}
