/*
 * Read-only preferences loaded from "<name>.properties" at the root of external storage. `open`
 * loads the file into an in-memory `Properties`, `read` looks keys up there, and `close` clears
 * them. `write` never stores anything and always returns false.
 */
package com.fenbetia.accelerator;

import com.fenbetia.spi.Environment;
import com.fenbetia.spi.preferences.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * this implementation of preferences is used to read preferences from the
 * SD card
 */
public class PreferencesImpl extends Preferences {
  private final Properties _properties = new Properties();

  public PreferencesImpl() {
  }

  protected Preferences clone(Environment environment) {
    return new PreferencesImpl();
  }

  public void close() {
    _properties.clear();
  }

  public String description() {
    return "Accelerator Preferences";
  }

  /**
   * Returns false when the file is missing or unreadable. Values loaded by an earlier `open` stay
   * until `close`, because `load` adds to the existing entries.
   */
  public boolean open(String name) {
    try (FileInputStream in = new FileInputStream(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
          + File.separator + name + ".properties")) {
      _properties.load(in);
      return true;
    } catch (IOException e) {
      // no readable preferences file
    }

    return false;
  }

  public String read(String key) {
    return _properties.getProperty(key);
  }

  public boolean write(String k, String v) {
    return false;
  }
}
