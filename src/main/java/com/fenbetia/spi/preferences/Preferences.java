package com.fenbetia.spi.preferences;

import com.fenbetia.spi.Environment;

/**
 * Manages configuration data that we want to persist from run to run of the program.
 */
public abstract class Preferences {
  /**
   * Returns a description of the implementation.
   */
  public abstract String description();

  /**
   * Opens the preferences to allow reading and writing
   * 
   * @param realm
   *        The common name of the consuming module or project. Must not be empty or null.
   * @return true if success, false if unable to open for any reason.
   */
  public abstract boolean open(String realm);

  /**
   * Closes the preferences safely.
   */
  public abstract void close();

  /**
   * Reads the preference for the associated key
   * 
   * @param key
   *        The key to use for reading the preference. Must not be empty or null.
   * @return Null if the preference does not exist or the preference if it does
   */
  public abstract String read(String key);

  /**
   * Writes the preference for the associated key.
   * 
   * @param key
   *        The key to use for writing the preference. Must not be empty or null.
   * @param value
   *        The value to set for the preference.
   * @return true if success, false otherwise.
   */
  public abstract boolean write(String key, String value);

  /**
   * @param environment
   *        local environment, such as Android or JavaSE
   * @return A Preferences object that is equivalent to the current object, but with the given
   *         environment
   */
  protected abstract Preferences clone(Environment environment);

  /**
   * Gets a Preferences instance copied from _prototype, or a default implementation.
   * 
   * @param environment
   *        local environment, such as Android or JavaSE
   * @return a Preferences instance that can be used to read and write data
   */
  public static Preferences getPreferences(Environment environment) {
    // No prototype means a new Android-backed instance on every call. Otherwise the prototype is
    // cloned, so callers never share the prototype object itself.
    return (_prototype == null) ? new PreferencesImpl(environment) : _prototype.clone(environment);
  }

  /**
   * Overrides the preferences implementation returned by getPreferences().
   * 
   * @param prototype
   *        if not null, prototype is returned by getPreferences().
   */
  public static void setPrototype(Preferences prototype) {
    // Passing null restores the default PreferencesImpl for later getPreferences() calls.
    // Instances already handed out keep their implementation.
    _prototype = prototype;
  }

  /**
   * Shared by every caller in the process. null selects the built-in implementation.
   */
  private static Preferences _prototype = null;
}
