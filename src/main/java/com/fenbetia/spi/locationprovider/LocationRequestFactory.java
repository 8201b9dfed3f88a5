/*
 * Builds android.location.LocationRequest objects through reflection so that location requests can
 * carry a WorkSource. newInstance returns null when the class or its required methods cannot be
 * found, which LocationProviderImpl treats as no WorkSource support. Each getLocationRequest
 * creates a request from a provider name and period, attaches the WorkSource and, when available,
 * hides the request from AppOps. An unrecoverable reflection failure disables creation for the
 * rest of the factory's life.
 */
package com.fenbetia.spi.locationprovider;

import android.os.WorkSource;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.utils.ReflectionUtils;

import java.lang.reflect.Method;

class LocationRequestFactory {
  /**
   * Catches every failure of the constructor, logs missing classes or methods briefly, and returns
   * null instead of throwing.
   */
  static LocationRequestFactory newInstance() {
    final Logger logger = Logger.getLogger(LocationRequestFactory.class);

    try {
      return new LocationRequestFactory(logger);
    } catch (final Throwable t) {
      if (logger.isDebugEnabled()) {
        if ((t instanceof ClassNotFoundException) || (t instanceof NoSuchMethodException)) {
          logger.debug(t.getMessage() + " not found");
        } else {
          logger.debug("exception in LocationRequestFactory", t);
        }
      }

      return null;
    }
  }

  /**
   * createFromDeprecatedProvider and setWorkSource are required, and their absence propagates to
   * newInstance; setHideFromAppOps is looked up separately and left null when missing.
   */
  private LocationRequestFactory(final Logger logger) throws ClassNotFoundException,
      NoSuchMethodException {
    _logger = logger;

    // find the class and all the object creation and manipulation functions

    _locationRequest = Class.forName("android.location.LocationRequest");
    _logger.debug("found android.location.LocationRequest");

    _createFromDeprecatedProvider = _locationRequest.getMethod("createFromDeprecatedProvider",
        String.class, long.class, float.class, boolean.class);
    ReflectionUtils.ensureAccessible(_setWorkSource =
        _locationRequest.getMethod("setWorkSource", WorkSource.class));

    Method setHideFromAppOps = null;

    try {
      ReflectionUtils.ensureAccessible(setHideFromAppOps =
          _locationRequest.getMethod("setHideFromAppOps", boolean.class));
    } catch (final Throwable t) {
      if (_logger.isDebugEnabled()) {
        // as long as setWorkSource is available, setHideFromAppOps is optional

        _logger.debug("setHideFromAppOps [boolean] not available", t);
      }
    }

    _setHideFromAppOps = setHideFromAppOps;
  }

  Object getLocationRequest(final String provider, final long period, final WorkSource workSource) {
    // Returns null when creation is disabled or any reflected call fails. Method.invoke unboxes
    // the Integer 0 and widens it to the float parameter. Without a WorkSource the request is
    // returned as created.
    if (_createFromDeprecatedProvider == null) {
      // an earlier unrecoverable reflection failure disabled request creation

      return null;
    }

    try {
      final Object ret =
          _createFromDeprecatedProvider.invoke(null, provider, Long.valueOf(period),
              Integer.valueOf(0), Boolean.FALSE);

      // set the worksource, if available

      if (workSource != null) {
        _setWorkSource.invoke(ret, workSource);

        if (_setHideFromAppOps != null) {
          // hide the request from AppOps
          _setHideFromAppOps.invoke(ret, Boolean.TRUE);
        }
      }

      return ret;
    } catch (final Throwable t) {
      // When handleInvokeException returns false, the creator is cleared, so every later call
      // returns null and LocationProviderImpl uses the plain request.
      if (!ReflectionUtils.handleInvokeException(_logger, "LocationRequest", t)) {
        // this implies an exception when calling the reflected methods that's not recoverable, so
        // we don't bother trying again

        _createFromDeprecatedProvider = null;
      }

      return null;
    }
  }

  Class<?> getLocationRequestClass() {
    return _locationRequest;
  }

  private final Logger _logger;
  private final Class<?> _locationRequest;
  /**
   * Not final because an unrecoverable failure clears it.
   */
  private Method _createFromDeprecatedProvider;
  private final Method _setWorkSource;
  private final Method _setHideFromAppOps;
}
