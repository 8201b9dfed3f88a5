/*
 * Abstract view of which location providers the user allows. Its factory returns
 * LocationProviderSettingsImpl unless a prototype has been set, in which case the prototype's
 * clone is used; destroy releases what the implementation holds.
 */
package com.fenbetia.spi.locationprovider;

import com.fenbetia.spi.Environment;
import com.fenbetia.utils.AbstractEventSource;

public abstract class LocationProviderSettings extends AbstractEventSource {
  protected abstract LocationProviderSettings clone(Environment environment);

  public abstract boolean isAllowed(String providerName);
  public abstract void destroy();

  public static LocationProviderSettings getInstance(Environment environment) {
    if (_prototype == null) {
      return new LocationProviderSettingsImpl(environment);
    }

    return _prototype.clone(environment);
  }

  public static void setPrototype(LocationProviderSettings prototype) {
    _prototype = prototype;
  }

  private static LocationProviderSettings _prototype = null;
}
