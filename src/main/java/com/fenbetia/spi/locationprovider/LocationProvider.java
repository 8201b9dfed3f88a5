/*
 * Abstract location source with a factory that picks the implementation by provider name. CDMA and
 * INFLIGHT always get their own implementations. Any other name goes to the prototype's clone when
 * one is set, or else to LocationProviderImpl, which accepts only GPS and NETWORK and throws
 * LocationProviderNotAvailableException for the rest. Subclasses start, stop and query tracking
 * and hand out the last location.
 */
package com.fenbetia.spi.locationprovider;

import com.fenbetia.spi.Environment;
import com.fenbetia.spi.cdma.CDMALocationProviderImpl;
import com.fenbetia.spi.inflight.InflightLocationProviderImpl;
import com.fenbetia.utils.AbstractEventSource;
import com.fenbetia.wps.HybridLocation;

public abstract class LocationProvider extends AbstractEventSource {
  protected abstract LocationProvider clone(Environment environment, String provider)
      throws LocationProviderNotAvailableException;
  public abstract void startTracking(long period);
  public abstract boolean powerSaving();
  public abstract boolean isTracking();
  public abstract void stopTracking();
  public abstract HybridLocation getLastLocation();

  /**
   * The name comparisons are exact and case-sensitive, so "gps" is not treated as GPS and falls
   * through to the default path.
   */
  public static LocationProvider getInstance(Environment environment, String provider)
      throws LocationProviderNotAvailableException {
    if (CDMA.equals(provider)) {
      return new CDMALocationProviderImpl(environment);
    }

    if (INFLIGHT.equals(provider)) {
      return new InflightLocationProviderImpl(environment);
    }

    if (_prototype == null) {
      // instantiate this guy and have it exercise appropriate arg checks

      return new LocationProviderImpl(environment, provider);
    }

    return _prototype.clone(environment, provider);
  }

  /**
   * Affects every later getInstance call except for CDMA and INFLIGHT; passing null restores
   * LocationProviderImpl as the default.
   */
  public static void setPrototype(LocationProvider prototype) {
    _prototype = prototype;
  }

  private static LocationProvider _prototype = null;

  public static final String GPS = "GPS";
  public static final String NETWORK = "NETWORK";
  public static final String CDMA = "CDMA";
  public static final String INFLIGHT = "INFLIGHT";
  /**
   * Inert provider: never tracks, never has a location, refuses power saving, and its clone
   * returns this same instance.
   */
  public static final LocationProvider NULL_LOCATION_PROVIDER = new LocationProvider() {
    @Override
    public LocationProvider clone(Environment environment, String provider) {
      return this;
    }

    @Override
    public HybridLocation getLastLocation() {
      return null;
    }

    @Override
    public void startTracking(final long period) {}

    @Override
    public boolean powerSaving() {
      return false;
    }

    @Override
    public void stopTracking() {}

    @Override
    public boolean isTracking() {
      return false;
    }
  };
}
