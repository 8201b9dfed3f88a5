/*
 * Reads the secure LOCATION_PROVIDERS_ALLOWED setting into a set of provider names and keeps it
 * current through a ContentObserver registered at construction. Each change re-reads the setting
 * and then calls event(). isAllowed maps the GPS and NETWORK names to the Android names "gps" and
 * "network", and destroy unregisters the observer.
 */
package com.fenbetia.spi.locationprovider;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class LocationProviderSettingsImpl extends LocationProviderSettings {
  LocationProviderSettingsImpl(final Environment environment) {
    _context = ((AndroidEnvironment) environment).getContext();

    // status initialization

    updatePermissions();

    // set event listener for permissions changes

    _contentObserver = new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        // The set is rebuilt before event() so listeners that call isAllowed see the new values.
        updatePermissions();
        event();
      }
    };

    _context.getContentResolver().registerContentObserver(
        Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), true,
        _contentObserver);
  }

  @Override
  public LocationProviderSettings clone(final Environment environment) {
    return new LocationProviderSettingsImpl(environment);
  }

  @Override
  public synchronized boolean isAllowed(String providerName) {
    // Throws while the last read of the setting returned null. GPS and NETWORK are checked against
    // the set; any other name, such as CDMA, returns true.
    if (_allowed == null) {
      throw new IllegalStateException("location provider permissions are not initialized");
    }

    if (providerName.equals(LocationProvider.NETWORK)) {
      return _allowed.contains("network");
    } else if (providerName.equals(LocationProvider.GPS)) {
      return _allowed.contains("gps");
    }

    // providers unknown here are allowed

    return true;
  }

  @Override
  public void destroy() {
    _context.getContentResolver().unregisterContentObserver(_contentObserver);
  }

  private synchronized void updatePermissions() {
    final String allowedStr =
        Settings.Secure.getString(_context.getContentResolver(),
            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

    // A null setting clears the set, so isAllowed throws until a later change yields a value.
    if (allowedStr == null) {
      _logger.error("failed to get allowed providers");
      _allowed = null;
      return;
    }

    _logger.debug("allowed providers are: " + allowedStr);
    // Splitting on commas with surrounding whitespace turns "gps, network" into {"gps",
    // "network"}.
    _allowed = new HashSet<String>(Arrays.asList(allowedStr.split("\\s*,\\s*")));
  }

  private final Logger _logger = Logger.getLogger(LocationProviderSettingsImpl.class);
  private final Context _context;
  private final ContentObserver _contentObserver;
  private Set<String> _allowed;
}
