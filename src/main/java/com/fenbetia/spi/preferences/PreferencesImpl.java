/*
 * Android-backed Preferences that keeps string values in one private SharedPreferences file shared
 * by every realm, separating realms by prefixing each key with the realm name. open must succeed
 * before read or write; until then, and again after close, both log an error and return null or
 * false.
 */
package com.fenbetia.spi.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;

/**
 * Manages configuration data that we want to persist from run to run of the program.
 */
final class PreferencesImpl extends Preferences {
  @Override
  public String description() {
    return "androidNative:PreferencesImpl";
  }

  @Override
  public String toString() {
    return description();
  }

  @Override
  protected Preferences clone(Environment environment) {
    return new PreferencesImpl(environment);
  }

  /**
   * Arguments are checked before the file is touched, and the realm is stored only after
   * getSharedPreferences succeeds, so a failed open changes no state.
   */
  public boolean open(String realm) {
    if (realm == null) throw new NullPointerException("realm must not be null");
    if (realm.length() == 0) throw new IllegalArgumentException("realm must not be empty");
    try {
      _preferences = _context.getSharedPreferences("skyhook", Context.MODE_PRIVATE);
    } catch (RuntimeException e) {
      _logger.error("getSharedPreferences(skyhook) failed", e);
      return false;
    }
    _realm = realm;

    return true;
  }

  public void close() {
    _preferences = null;
    _realm = null;
  }

  public String read(String key) {
    // The open check comes before key validation, so a null key on closed preferences yields null
    // instead of throwing.
    if (_preferences == null) {
      _logger.error("not open");
      return null;
    }

    if (key == null) throw new NullPointerException("key must not be null");
    if (key.length() == 0) throw new IllegalArgumentException("key must not be empty");

    // For realm "wps" and key "token" the stored key becomes "wps:token".
    key = _realm + ":" + key;

    try {
      return _preferences.getString(key, null);
    } catch (ClassCastException e) {
      _logger.error("failed to read preference: " + key, e);
      return null;
    }
  }

  public boolean write(String key, String value) {
    if (_preferences == null) {
      _logger.error("not open");
      return false;
    }

    if (key == null) throw new NullPointerException("key must not be null");
    if (key.length() == 0) throw new IllegalArgumentException("key must not be empty");

    key = _realm + ":" + key;

    SharedPreferences.Editor editor = _preferences.edit();

    if (_logger.isDebugEnabled()) {
      _logger.debug("writing preference[" + key + "]: " + value);
    }

    editor.putString(key, value);
    // commit writes synchronously and reports whether the value reached storage.
    boolean result = editor.commit();
    if (! result) {
      _logger.error("failed to write preference");
    }
    return result;
  }

  public PreferencesImpl(Environment environment) {
    // The environment must be an AndroidEnvironment, or this cast throws.
    _context = ((AndroidEnvironment) environment).getContext();
  }

  private final Logger  _logger = Logger.getLogger(PreferencesImpl.class);
  private final Context _context;
  private String        _realm;
  private SharedPreferences _preferences;
}
