/*
 * Checked exception thrown when the wifi manager system service is unavailable, optionally
 * wrapping a cause.
 */
package com.fenbetia.spi.wifi;

public class WifiNotAvailableException extends Exception {
  public WifiNotAvailableException(String m) {
    super(m);
  }

  public WifiNotAvailableException(String m, Throwable e) {
    super(m, e);
  }
}
