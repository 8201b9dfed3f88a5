/*
 * Declares a location request answered through a periodic callback, with three accuracy presets.
 */
package com.fenbetia.wps;

public interface IXPS {
  int CITY_ACCURACY = 3000;
  int BLOCK_ACCURACY = 250;
  int EXACT_ACCURACY = 50;

  void getXPSLocation(WPSAuthentication auth, int desiredAccuracy, int timeBudget, WPSPeriodicLocationCallback callback);
}
