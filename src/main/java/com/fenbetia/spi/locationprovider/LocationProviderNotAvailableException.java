/*
 * Checked exception thrown when a location provider cannot be created: unknown name, missing
 * permission, or no location service.
 */
package com.fenbetia.spi.locationprovider;

@SuppressWarnings("serial")
public class LocationProviderNotAvailableException extends Exception {
  public LocationProviderNotAvailableException(final String message) {
    super(message);
  }

  public LocationProviderNotAvailableException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
